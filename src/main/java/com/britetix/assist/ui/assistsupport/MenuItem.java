package com.britetix.assist.ui.assistsupport;

/**
 * Row data for SimpleMenuListAdapter. The getters return Android resource ids.
 */
public interface MenuItem {
    int getTitle();
    int getLeftImageResourceId();
    int getRightImageResourceId();

    /*
    * Should this menu item be highlighted
    */
    Highlightable getHighlightable();
}
