package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.analytics.AnalyticsEvents;
import com.britetix.assist.tts.notifications.service.TtsItem;

/**
 * One controller per supported app. It decides which notifications it takes, builds their TtsItem,
 * and describes its settings entry.
 */
public interface ITtsServiceController {

    /**
     * Called per notification. The shown items read the extras in their constructors.
     */
    TtsItem createTtsItem(final Context context, final StatusBarNotification notification);

    PreferenceUI getPreferenceUI();

    /**
     * Text string name for this service in logs.
     *
     * @return the name
     */
    String getServiceLogName();

    AnalyticsEvents getAnalyticsEvent();

    Category getServiceCategory();

    /**
     * Returns whether this ServiceController should consume the given notification.
     * <p>
     * This matters for QQMail, which uses the same package name for mail and calendar
     * notifications.
     *
     * @param s notification to check
     * @return if this ServiceController can consume the given notification
     */
    boolean canConsumeNotification(final StatusBarNotification s);

    /**
     * The shown base classes compare this with StatusBarNotification.getPackageName().
     */
    String getPackageName();

    /**
     * Data class for UI related properties
     */
    class PreferenceUI {
        /**
         * All fields are resource IDs: the preference key, the title, and the on, off and
         * not-supported descriptions.
         */
        public final int preference_key;
        public final int title;
        public final int description_on;
        public final int description_off;
        public final int description_not_supported;

        public PreferenceUI(final int pref_key, final int title, final int desc,
                     final int descOff, final int descNotSupported) {
            this.preference_key = pref_key;
            this.title = title;
            this.description_on = desc;
            this.description_off = descOff;
            this.description_not_supported = descNotSupported;
        }
    }

    /**
     * The shown base classes return one of these from a final getServiceCategory.
     */
    enum Category {
        EMAIL,
        CALENDAR,
        SOCIAL
    }
}
