/*
 * Contract for showing text as either a short or a long toast.
 */
package com.britetix.assist.ui.util;

public interface Toaster {

    void makeShortToast(String text);

    void makeLongToast(String text);
}
