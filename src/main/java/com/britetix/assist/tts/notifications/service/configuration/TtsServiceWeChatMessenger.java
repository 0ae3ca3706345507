/*
 * Supplies one messaging app's text-to-speech readout settings: its package identifier, a
 * preference layout built from string resources, an analytics event, a log label, and a factory
 * that wraps each status-bar notification in an item for speech. Every override returns either a
 * constant or a new item, so an instance holds no state that changes after construction.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.analytics.AnalyticsEvents;
import com.britetix.assist.tts.notifications.service.TtsItem;
import com.britetix.assist.tts.notifications.service.TtsWeChatAppItem;
import com.lanvobex.jabraassist.R;

class TtsServiceWeChatMessenger extends AbstractSocialTtsServiceController {
    private final static String WE_CHAT_APP = "com.tencent.mm";

    /**
     * Built once per controller, and every getPreferenceUI call returns this same instance rather
     * than a new one.
     */
    private final PreferenceUI ui = new PreferenceUI(
            R.string.tts_services_social_wechatapp,                         // title for group
            R.string.tts_settings_services_social_wechatapp_item,           // title
            R.string.tts_settings_services_social_wechatapp_description_on, // desc on
            R.string.tts_settings_services_social_wechatapp_description_off,// desc off
            R.string.tts_settings_services_social_wechatapp_description_not_supported); // desc not supported


    @Override
    public TtsItem createTtsItem(Context context, StatusBarNotification statusBarNotification) {
        // A new item for each notification; nothing is cached between calls.
        return new TtsWeChatAppItem(context, statusBarNotification);
    }

    @Override
    public com.britetix.assist.tts.notifications.service.configuration.ITtsServiceController.PreferenceUI getPreferenceUI() {
        return ui;
    }

    @Override
    public AnalyticsEvents getAnalyticsEvent() {
        return AnalyticsEvents.TTS_READOUT_SOCIAL_WE_CHAT_APP;
    }

    @Override
    public String getPackageName() {
        return WE_CHAT_APP;
    }

    @Override
    public String getServiceLogName() {
        return "WeChat Messenger";
    }
}
