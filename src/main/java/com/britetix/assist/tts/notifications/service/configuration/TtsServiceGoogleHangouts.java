/*
 * Social controller for notifications from the HANGOUTS_APP package. Matching comes from the
 * social base's package check, and each matched notification becomes a TtsGoogleHangoutsItem. The
 * social base defines no UI or event, so this class supplies its own PreferenceUI resources and
 * the TTS_READOUT_SOCIAL_GOOGLE_HANGOUTS event.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.analytics.AnalyticsEvents;
import com.britetix.assist.tts.notifications.service.TtsGoogleHangoutsItem;
import com.britetix.assist.tts.notifications.service.TtsItem;
import com.lanvobex.jabraassist.R;

class TtsServiceGoogleHangouts extends AbstractSocialTtsServiceController {

    private static final String HANGOUTS_APP = "com.google.android.talk";

    /**
     * Built once per controller instance; getPreferenceUI returns this same object every time.
     */
    private final ITtsServiceController.PreferenceUI ui = new ITtsServiceController.PreferenceUI(R.string.tts_services_social_hangouts,
            R.string.tts_settings_services_social_hangouts_item,
            R.string.tts_settings_services_social_hangouts_description_on,
            R.string.tts_settings_services_social_hangouts_description_off,
            R.string.tts_settings_services_social_hangouts_description_not_supported);

    @Override
    public TtsItem createTtsItem(final Context context, final StatusBarNotification notification) {
        // A new item is built per call, with the context and notification passed through
        // unchanged.
        return new TtsGoogleHangoutsItem(context, notification);
    }

    @Override
    public PreferenceUI getPreferenceUI() {
        return ui;
    }

    @Override
    public AnalyticsEvents getAnalyticsEvent() {
        return AnalyticsEvents.TTS_READOUT_SOCIAL_GOOGLE_HANGOUTS;
    }

    @Override
    public String getPackageName() {
        return HANGOUTS_APP;
    }

    @Override
    public String getServiceLogName() {
        return "Google Hangouts";
    }
}
