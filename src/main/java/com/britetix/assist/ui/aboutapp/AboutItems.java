/*
 * Fixes the three rows of the about screen in declaration order. Each row carries a title string,
 * left and right drawables, an optional link string resource and an optional analytics event.
 * AboutAppActivity reads the title and link to open an entry, and SimpleMenuListAdapter reads the
 * title and images to draw it.
 */
package com.britetix.assist.ui.aboutapp;

import com.britetix.assist.analytics.AnalyticsEvents;
import com.britetix.assist.ui.assistsupport.Highlightable;
import com.britetix.assist.ui.assistsupport.MenuItem;
import com.lanvobex.jabraassist.R;

public enum AboutItems implements MenuItem {
    PRIVACY_POLICY(R.string.Assist_2014_25, R.drawable.tile_app_privacy_policy, R.drawable.next, R.string.Assist_2014_9, AnalyticsEvents.PRIVACY_POLICY, null),
    LEGAL_DISCLAIMER(R.string.manual_legal_disclaimer, R.drawable.tile_app_privacy_policy, R.drawable.next, R.string.manual_legal_disclaimer_link, AnalyticsEvents.LEGAL_DISCLAIMER, null),
    /**
     * LICENSES passes 0 as its link, which getLink turns into null. Like the other rows it passes
     * no Highlightable, so no about row is ever highlighted.
     */
    LICENSES(R.string.manual_licenses, R.drawable.tile_app_licences, R.drawable.next, 0, null, null);

    private int title;
    private int leftImageResourceId;
    private int rightImageResourceId;
    private int link;
    private AnalyticsEvents analyticsEvent;
    private Highlightable highlightable;

    AboutItems(int title, int leftImageResourceId, int rightImageResourceId, int link,  AnalyticsEvents event, Highlightable highlightable) {
        this.title = title;
        this.leftImageResourceId = leftImageResourceId;
        this.rightImageResourceId = rightImageResourceId;
        this.link = link;
        this.analyticsEvent = event;
        this.highlightable = highlightable;
    }

    @Override
    public int getTitle() {
        return title;
    }

    @Override
    public int getLeftImageResourceId() {
        return leftImageResourceId;
    }

    @Override
    public int getRightImageResourceId() {
        return rightImageResourceId;
    }

    /**
     * Returns a boxed Integer so that 0, meaning no link, becomes null; callers must null-check it
     * before passing it to getString.
     */
    public Integer getLink() {
        return link != 0 ? link : null;
    }

    public AnalyticsEvents getAnalyticsEvent() {
        return analyticsEvent;
    }

    @Override
    public Highlightable getHighlightable() {
        return highlightable;
    }

}
