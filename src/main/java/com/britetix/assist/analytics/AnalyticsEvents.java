/*
 * Enumerates the analytics events the app reports, each bound to a fixed event id string, and maps
 * an incoming id back to its constant. The id is not derived from the constant name:
 * TTS_READOUT_SMS carries "ttsServiceSms" and BATTERY_GRAPH carries "batteryGraphShown", so
 * lookups must go through the id.
 */
package com.britetix.assist.analytics;

/**
 * Analytics tracked events, looked up by event id.
 */
public enum AnalyticsEvents
{
    /**
     * Fallback that fromEventId returns for any id matching no other constant. Its own id "?" also
     * resolves here, because this constant is checked first.
     */
    UNKNOWN("?"),
    PAGE_VIEW("pageView"),
    CARRIER("carrier"),
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    VOICE_GUIDANCE("voiceGuidance"),
    VIBRA("vibra"),
    TAP_TO_MUTE("tapToMute"),
    MUTE_REMINDER("muteReminder"),
    DOUBLE_TAP("doubleTap"),
    MOBILE_ASSISTANT("mobileAssistant"),
    SOUND_PROFILE("soundProfile"),
    AUTOMATIC_VOLUME("automaticVolume"),
    DEVICE_TIPS("deviceTips"),
    DEVICE_MANUAL("deviceManual"),
    UPDATE_FIRMWARE("updateFirmware"),
    UPDATE_FIRMWARE_FAILURE("updateFirmwareFailure"),
    FIND_MY_BRITETIX("findMyBritetix"),
    FIND_MY_BRITETIX_EVENT("findMyBritetixEvent"),
    FIND_MY_CAR("findMyCar"),
    FIND_MY_CAR_EVENT("findMyCarEvent"),
    BEACON("beacon"),
    SAVE_LOCATION("saveLocation"),
    DELETE_LOCATION("deleteLocation"),
    ROUTE("route"),
    WIFI_UPDATE_ONLY("wifiUpdateOnly"),
    AUTOMATIC_UPDATE("automaticUpdate"),
    AUTO_SAVE_LOCATION("autoSaveLocation"),
    LOW_BATTERY_ALERT("lowBatteryAlert"),
    CLEAR_LOCATIONS("clearLocations"),
    APP_DEACTIVATE("appDeactivate"),
    TTS_MESSAGE_READOUT("ttsMessageReadOut"),
    TTS_ENGINE("ttsEngine"),
    TTS_LANGUAGE("ttsLanguage"),
    TTS_PITCH("ttsPitch"),
    TTS_RATE("ttsRate"),
    CHANGE_LANGUAGE("changeLanguage"),
    LEGAL_DISCLAIMER("legalDisclaimer"),
    PRIVACY_POLICY("privacyPolicy"),
    LICENSES("licenses"),
    TTS_READOUT_SMS("ttsServiceSms"),
    TTS_READOUT_CALENDAR("ttsServiceCalendar"),
    TTS_READOUT_EMAIL("ttsServiceEmail"),
    TTS_READOUT_SOCIAL_FACEBOOK_MESSENGER("ttsServiceSocialFacebookMessenger"),
    TTS_READOUT_SOCIAL_WHATSAPP_MESSENGER("ttsServiceSocialWhatsAppMessenger"),
    TTS_READOUT_SOCIAL_WE_CHAT_APP("ttsServiceSocialWeChatApp"),
    TTS_READOUT_SOCIAL_GOOGLE_HANGOUTS("ttsServiceSocialGoogleHangouts"),
    BATTERY_GRAPH("batteryGraphShown");

    // ------------------------------ FIELDS ------------------------------

    private final String eventId;

    // ------------------------------ CONSTRUCTORS ------------------------------

    private AnalyticsEvents(String eventId)
    {
        this.eventId = eventId;
    }


    // -------------------------- PUBLIC STATIC METHODS --------------------------

    public static AnalyticsEvents fromEventId(final String eventId)
    {
        // Linear scan in declaration order with a case-sensitive equals, so "PageView" does not
        // match PAGE_VIEW. A null argument matches nothing, because equals(null) is false, and
        // falls through to UNKNOWN.
        for(AnalyticsEvents e : values()) {
            if(e.eventId().equals(eventId)) {
                return e;
            }
        }

        // Callers never get null back; a misspelled id yields UNKNOWN.
        return UNKNOWN;
    }

    // -------------------------- PUBLIC METHODS --------------------------

    public String eventId()
    {
        return eventId;
    }
}
