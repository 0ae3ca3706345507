/*
 * Connects one messaging app to the notification readout settings by returning its package
 * identifier, a preference description built once from five string resources, its analytics event
 * and a log label. It also wraps each status-bar notification from that app in a dedicated speech
 * item. Nothing here changes after construction.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.analytics.AnalyticsEvents;
import com.britetix.assist.tts.notifications.service.TtsItem;
import com.britetix.assist.tts.notifications.service.TtsWhatsAppItem;
import com.lanvobex.jabraassist.R;

class TtsServiceWhatsAppMessenger extends AbstractSocialTtsServiceController {
    private final static String WHATSAPP_APP = "com.whatsapp";

    /**
     * One shared instance, returned unchanged by getPreferenceUI.
     */
    private final PreferenceUI ui = new PreferenceUI(
            R.string.tts_services_social_whatsappmessenger, // title for group
            R.string.tts_settings_services_social_whatsappmessenger_item,   // title for item
            R.string.tts_settings_services_social_whatsappmessenger_description_on, //desc on
            R.string.tts_settings_services_social_whatsappmessenger_description_off, // desc off
            R.string.tts_settings_services_social_whatsappmessenger_description_not_supported); // not supported on device


    @Override
    public com.britetix.assist.tts.notifications.service.TtsItem createTtsItem(Context context, StatusBarNotification statusBarNotification) {
        // Builds a new item on every call, using the context and notification as given.
        return new TtsWhatsAppItem(context, statusBarNotification);
    }

    @Override
    public ITtsServiceController.PreferenceUI getPreferenceUI() {
        return ui;
    }

    @Override
    public AnalyticsEvents getAnalyticsEvent() {
        return AnalyticsEvents.TTS_READOUT_SOCIAL_WHATSAPP_MESSENGER;
    }


    @Override
    public String getPackageName() {
        return WHATSAPP_APP;
    }

    @Override
    public String getServiceLogName() {
        // A plain label for logs, separate from the package identifier used for matching.
        return "Whats App Messenger";
    }
}
