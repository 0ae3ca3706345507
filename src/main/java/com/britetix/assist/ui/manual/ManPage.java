/*
 * Intent extra keys that ManPageActivity.start writes and onCreate reads back.
 */
package com.britetix.assist.ui.manual;

class ManPage {
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ALT_TITLE = "alt_title";

}
