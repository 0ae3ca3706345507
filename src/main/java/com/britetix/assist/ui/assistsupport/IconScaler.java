/*
 * Carries a dp width that SimpleMenuListAdapter applies to each left icon.
 */
package com.britetix.assist.ui.assistsupport;

public class IconScaler {
    final int widthDp;

    public IconScaler(int widthDp) {
        this.widthDp = widthDp;
    }
}
