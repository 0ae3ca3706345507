/*
 * Declares the tracking calls the app makes into analytics, one per user action or setting change,
 * grouped by feature: page views, device connection, headset settings, firmware update, location
 * finding, text-to-speech and legal screens. Boolean parameters carry the new state of a toggle,
 * and string parameters carry device, firmware or reason details. The interface fixes only what
 * each call receives; implementations decide how it is reported.
 */
package com.britetix.assist.analytics;

import com.britetix.assist.app.ScreenId;
import com.britetix.assist.devices.BritetixDevices;

import java.util.Locale;

public interface AnalyticsService
{
    void trackPageView(ScreenId screen);
    void trackCarrier();

    void trackConnected(String deviceName, String productId, String serialNumber, String firmwareName);
    void trackDisconnected(String deviceName, String productId, String serialNumber, String firmwareName);

    void trackVoiceGuidance(boolean enable);
    void trackVibra(boolean enable);
    void trackTapToMute(boolean enable);
    void trackMuteReminder(boolean enable);
    void trackDoubleTap(boolean doubleTap);
    void trackMobileAssistant(boolean enable);
    void trackSoundProfile(String soundProfileName);
    void trackAutomaticVolume(boolean enable);

    void trackDeviceTips(BritetixDevices device);
    void trackDeviceManual(String deviceName);

    void trackUpdateFirmware(String deviceName, String productId, String firmwareName, String currentVersion, String targetVersion);
    void trackUpdateFirmwareFailure(String deviceName, String productId, String firmwareName, String currentVersion, String targetVersion);

    void trackFindMyBritetix(String reason);
    void trackFindMyBritetixEvent(String reason);
    void trackFindMyCar(String reason);
    void trackFindMyCarEvent(String reason);
    void trackBeacon(String reason);
    void trackSaveLocation(boolean autoSave, boolean automatic);
    void trackDeleteLocation(String reason);
    void trackRoute(String reason);
    void trackWifiUpdateOnly(boolean enable);
    void trackAutomaticUpdate(boolean enable);
    void trackAutoSaveLocation(boolean enable);
    void trackLowBatteryAlert(boolean enable);
    void trackClearLocations();
    void trackAppDeactivated();
    void trackTtsMessageReadout(boolean enable);
    void trackTtsEngine(String ttsEngine);
    void trackTtsLanguage(Locale ttsLanguage);
    void trackTtsPitch(float ttsPitch);
    void trackTtsRate(float ttsRate);
    /**
     * Carries both the current and the new language and country, so a change can be reported as a
     * from-to pair.
     */
    void trackChangeLanguage(String language, String country, String newLanguage, String newCountry);
    void trackLegalDisclaimer();
    void trackPrivacyPolicy();
    void trackLicenses();

    /**
     * Single entry point for the per-service readout toggles. The caller passes the event itself,
     * such as TTS_READOUT_SMS or TTS_READOUT_EMAIL, instead of each service having its own method.
     */
    void trackTtsServiceSwitch(AnalyticsEvents event, boolean enable);

    void trackBatteryGraph(boolean enable);
}
