/*
 * Holds one manual entry: the title shown in the list, the source string that decides how the
 * entry opens, and an optional title that replaces it on the page screen.
 */
package com.britetix.assist.screen.manual;

class ManPage {
    public static final int TYPE_DUMMY = 0;
    public static final int TYPE_DATA = 1;
    public static final String EXTRA_TITLE = "YUV";
    public static final String EXTRA_HTML = "html";
    public static final String EXTRA_ALT_TITLE = "alt_title";

    public String title;
    public String sourceUrl;
    public final int viewType;
    public String altTitle;

    public ManPage(String title, String fileUrl, String altTitle) {
        this.title = title;
        this.sourceUrl = fileUrl;
        viewType = TYPE_DATA;
        this.altTitle = altTitle;
    }
}
