/*
 * Defines the seven rows of the support menu, each with a title string, left and right drawables,
 * and an optional Highlightable. The declaration order is the on-screen order, since the adapter
 * receives values(). AssistSupportActivity switches on these constants to decide what a tap does,
 * and SimpleMenuListAdapter uses the getters to draw them.
 */
package com.britetix.assist.ui.assistsupport;

import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

enum SupportItems implements MenuItem {
    APP_SETTINGS(R.string.assist_support_app_settings_title, R.drawable.tile_settings_app, R.drawable.next, null),
    SUPPORTED_DEVICES(R.string.asssit_support_supported_devices, R.drawable.tile_app_devices_supported, R.drawable.next, null),
    ABOUT_APP(R.string.assist_support_about_britetix_assist, R.drawable.tile_app_about, R.drawable.next, null),
    /**
     * This is the only row that can highlight. While the "app_rated" preference is off, it shows
     * support_feedback_rate_app on yellow; once it is enabled, the row shows its normal title on
     * white.
     */
    RATE_APP(R.string.support_feedback_rate_app_again, R.drawable.tile_rate_app, R.drawable.cue_navigation_external, new Highlightable() {
        @Override
        public boolean shouldHighlight() {
            return !Preferences.isEnabled("app_rated");
        }

        @Override
        public int highlightedTextResourceId() {
            return R.string.support_feedback_rate_app;
        }
    }),
    BRITETIX_ONLINE_STORE(R.string.assist_support_store, R.drawable.tile_britetix_store, R.drawable.cue_navigation_external, null),
    BRITETIX_SUPPORT(R.string.assist_support_faq, R.drawable.tile_app_faq, R.drawable.cue_navigation_external, null),
    DEACTIVATE_BRITETIX(R.string.assist_support_deactivate, R.drawable.tile_app_deactivate, R.drawable.tile_battery_time_standby, null);

    private int title;
    private int leftImageResourceId;
    private int rightImageResourceId;
    private Highlightable highlightable;

    /**
     * The Highlightable is null for every row except RATE_APP, and the adapter treats a null as
     * never highlighted.
     */
    SupportItems(int title, int leftImageResourceId, int rightImageResourceId, Highlightable highlightable) {
        this.title = title;
        this.leftImageResourceId = leftImageResourceId;
        this.rightImageResourceId = rightImageResourceId;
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

    @Override
    public Highlightable getHighlightable() {
        return highlightable;
    }
}
