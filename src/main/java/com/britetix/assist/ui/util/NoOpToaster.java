/*
 * A Toaster whose two methods ignore their text, so no toast appears.
 */
package com.britetix.assist.ui.util;

public final class NoOpToaster implements Toaster {
    @Override
    public void makeShortToast(String text) {
        // Doing nothing
    }

    @Override
    public void makeLongToast(String text) {
        // Doing nothing
    }
}
