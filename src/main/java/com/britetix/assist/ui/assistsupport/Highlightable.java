/*
 * Lets a menu row swap in alternate title text and a highlight colour.
 */
package com.britetix.assist.ui.assistsupport;

public interface Highlightable {
    boolean shouldHighlight();
    int highlightedTextResourceId();
}
