/*
 * Sends the app's analytics events to the Flurry SDK and repeats each one in the debug log and,
 * when the diagnostics preference allows, as a long toast. The constructor configures the static
 * FlurryAgent and then initializes it, so an instance must exist before any track call can reach
 * Flurry. Each public track method builds a string-to-string parameter map, usually leaving out
 * null arguments and turning booleans into "Yes"/"No". Every one of them then ends in the private
 * trackEvent(String, Map), which sends to Flurry, then logs through Logg, then maybe toasts. The
 * only mutable field is the last tracked screen, which trackPageView reads and writes under the
 * instance lock to drop repeated page views.
 */
package com.britetix.assist.analytics.flurry;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.britetix.assist.analytics.AnalyticsEvents;
import com.britetix.assist.analytics.AnalyticsService;
import com.britetix.assist.app.AppInfo;
import com.britetix.assist.app.ScreenId;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.util.Toaster;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the Context and Toaster for its lifetime, while all Flurry state lives in the static
 * FlurryAgent, so building a second instance repeats every agent setting and the init call.
 */
public final class FlurryAnalyticsService implements AnalyticsService {

    private static final String TAG = "FlurryAnalyticsService";

    /**
     * Gives TTS pitch and rate exactly one decimal digit: 1.5f becomes "1.5", 2f becomes "2.0",
     * and 0.75f becomes "0.8" under DecimalFormat's default half-even rounding. The pattern-only
     * constructor takes its symbols from the default locale when the class loads, so the separator
     * can be a comma. One static instance serves every caller.
     */
    private static final DecimalFormat ttsNumericValueFormat = new DecimalFormat("0.0");

    /**
     * Passed to FlurryAgent.init and shown in the initialization toast when diagnostics toasts are
     * on.
     */
    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    private final Context context;
    private final Toaster toaster;

    /**
     * Starts as ScreenId.UNKNOWN, so a first trackPageView(ScreenId.UNKNOWN) sends nothing. It
     * becomes null after trackPageView(null).
     */
    private ScreenId lastTrackedScreenId = ScreenId.UNKNOWN;

    /**
     * Both fields are assigned before the agent is configured, because the session listener
     * reaches context and toaster through newSessionToastIfEnabled once a session starts.
     */
    public FlurryAnalyticsService(Context context, Toaster toaster) {
        this.context = context;
        this.toaster = toaster;

        //------------------------------------------------------------------------
        // Flurry Initialization Calls
        //
        // All *SET* calls are done before calling init().
        //
        //------------------------------------------------------------------------
        // Debug/Dev mode - Enable extra logging
        //------------------------------------------------------------------------
        if(AppInfo.isDevBuild()) {
            Logg.d(TAG, "Enabling DEBUG logging for Flurry Analytics");
            FlurryAgent.setLogEnabled(true);        // enable debug mode
            FlurryAgent.setLogLevel(Log.DEBUG);     // Show in logs, Logcat
            // The listener is registered only in dev builds, so the "New Flurry Session" toast
            // cannot appear in other builds whatever the diagnostics preference says.
            FlurryAgent.setFlurryAgentListener(new FlurryAgentListener() {
                @Override
                public void onSessionStarted() {
                    Logg.d(TAG, "New Flurry Session initiated");
                    newSessionToastIfEnabled();
                }
            });
        }

        //------------------------------------------------------------------------
        // Log Events
        //------------------------------------------------------------------------
        FlurryAgent.setLogEvents(true);

        //------------------------------------------------------------------------
        // Location
        //
        // - If enabled, the device's location will be logged along with each
        //   event.
        //------------------------------------------------------------------------
        FlurryAgent.setReportLocation(true);


        //------------------------------------------------------------------------
        // Exception Reporting - Captures uncaught exceptions
        //------------------------------------------------------------------------
        FlurryAgent.setCaptureUncaughtExceptions(true);

        //------------------------------------------------------------------------
        // Session continuation timeout
        //
        // Sets the number of milliseconds that the app must be inactive before
        // a session will be ended.
        //------------------------------------------------------------------------
        FlurryAgent.setContinueSessionMillis(300_000); // 5 minutes


        //------------------------------------------------------------------------
        // Now init Flurry
        //------------------------------------------------------------------------
        FlurryAgent.init(context, FLURRY_KEY);


        //------------------------------------------------------------------------
        // Let the developer know that Flurry has been Initialized with the key
        //------------------------------------------------------------------------
        if(DiagnosticsPreferences.Libs.Analytics.doToasts(context)) {
            // The preference is read here only for this toast; each later event and session toast
            // reads it again, so switching it takes effect without a new instance.
            toaster.makeLongToast("Flurry Analytics initialized with" + " key: " + FLURRY_KEY);
        }
    }

    //------------------
    // Page Views
    //------------------
    @Override
    public synchronized void trackPageView(ScreenId screenId) {
        // Only track this screenId again if it is different from the current screenId.
        if (screenId != lastTrackedScreenId) {
            // The field is compared with != on references, and it is updated before the event is
            // sent. Two calls in a row with the same screen therefore produce one event, while A,
            // B, A produces three.
            lastTrackedScreenId = screenId;
            Map<String, String> parameters = new HashMap<>();
            // Trace of a null screen: with last = UNKNOWN, trackPageView(null) sends PAGE_VIEW
            // with an empty map and sets last to null, and a second trackPageView(null) is then
            // dropped.
            if(screenId != null) parameters.put("screen", screenId.analyticsId());
            this.trackEvent(AnalyticsEvents.PAGE_VIEW, parameters);
        }
    }

    @Override
    public void trackCarrier() {
        // getSystemService can return null, and in that case the method only logs and no CARRIER
        // event is sent.
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            Logg.d(TAG, "Flurry: Could not track carrier. Not a mobile phone?");
            return;
        }
        String operatorName = telephonyManager.getSimOperatorName();
        // The event is sent only when the SIM reports a non-empty operator name. That name becomes
        // the single "carrier" parameter.
        if ((operatorName == null) || (operatorName.isEmpty())) {
            Logg.d(TAG, "Flurry: Could not track carrier. Sim-card not inserted?");
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        if(operatorName != null) parameters.put("carrier", operatorName);

        this.trackEvent(AnalyticsEvents.CARRIER, parameters);
    }

    @Override
    public void trackConnected(String headset, String firmware, String languageId, String address) {
        // Null arguments leave their key out instead of sending an empty value. The address
        // argument goes under the key "btname".
        Map<String, String> parameters = new HashMap<>();
        if(headset != null) parameters.put("headset", headset);
        if(firmware != null) parameters.put("firmware", firmware);
        if(languageId != null) parameters.put("languageId", languageId);
        if(address != null) parameters.put("btname", address);

        this.trackEvent(AnalyticsEvents.CONNECTED, parameters);
    }

    @Override
    public void trackDisconnected(String headset, String firmware, String languageId, String address) {
        // Uses the same four keys as trackConnected, so connect and disconnect events carry
        // matching parameters.
        Map<String, String> parameters = new HashMap<>();
        if(headset != null) parameters.put("headset", headset);
        if(firmware != null) parameters.put("firmware", firmware);
        if(languageId != null) parameters.put("languageId", languageId);
        if(address != null) parameters.put("btname", address);

        this.trackEvent(AnalyticsEvents.DISCONNECTED, parameters);
    }

    @Override
    public void trackFirmware(@NonNull String eventId, @Nullable String firmware, @Nullable String languageId) {
        // The eventId is used as given, with no enum lookup, so the caller picks the
        // firmware-related event name.
        Map<String, String> parameters = new HashMap<>();
        if(firmware != null) parameters.put("firmware", firmware);
        if(languageId != null) parameters.put("languageId", languageId);

        // Unlike the other track methods, this one sends nothing at all when both firmware and
        // languageId are null. With only one of them set, the event goes out with a single
        // parameter.
        if(firmware != null || languageId != null) {
            this.trackEvent(eventId, parameters);
        }
    }

    @Override
    public void trackVoiceGuidance(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        // Boolean settings always send the "enabled" key, so the map is never empty here.
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.VOICE_GUIDANCE, parameters);
    }

    @Override
    public void trackVibra(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.VIBRA, parameters);
    }

    @Override
    public void trackTapToMute(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.TAP_TO_MUTE, parameters);
    }

    @Override
    public void trackMuteReminder(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));
        this.trackEvent(AnalyticsEvents.MUTE_REMINDER, parameters);
    }

    @Override
    public void trackDoubleTap(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.DOUBLE_TAP, parameters);
    }

    @Override
    public void trackMobileAssistant(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.MOBILE_ASSISTANT, parameters);
    }

    @Override
    public void trackSoundProfile(String profile) {
        Map<String, String> parameters = new HashMap<>();
        // A null profile still sends SOUND_PROFILE, just with an empty parameter map.
        if(profile != null) parameters.put("profile", profile);

        this.trackEvent(AnalyticsEvents.SOUND_PROFILE, parameters);
    }

    @Override
    public void trackAutomaticVolume(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.AUTOMATIC_VOLUME, parameters);
    }

    @Override
    public void trackDeviceTips(BritetixDevices device) {
        Map<String, String> parameters = new HashMap<>();
        // The headset name is only added when BritetixDevices.isValid accepts the device. Otherwise
        // the event is sent with no parameters.
        if(BritetixDevices.isValid(device)) parameters.put("headset", device.getDeviceName());

        this.trackEvent(AnalyticsEvents.DEVICE_TIPS, parameters);
    }

    @Override
    public void trackDeviceManual(String manual) {
        Map<String, String> parameters = new HashMap<>();
        if(manual != null) parameters.put("manual", manual);

        this.trackEvent(AnalyticsEvents.DEVICE_MANUAL, parameters);
    }

    @Override
    public void trackUpdateFirmware(String oldVersion, String newVersion, String oldLanguageId, String newLanguageId, String device) {
        Map<String, String> parameters = new HashMap<>();
        // The old/new pairs map to "currentFirmware"/"newFirmware" and
        // "fromLanguageId"/"toLanguageId". Each is added on its own, so a partly known update
        // still reports what is known.
        if(oldVersion != null) parameters.put("currentFirmware", oldVersion);
        if(newVersion != null) parameters.put("newFirmware", newVersion);
        if(oldLanguageId != null) parameters.put("fromLanguageId", oldLanguageId);
        if(newLanguageId != null) parameters.put("toLanguageId", newLanguageId);
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.UPDATE_FIRMWARE, parameters);
    }

    @Override
    public void trackUpdateFirmwareFailure(String oldVersion, String newVersion, String oldLanguageId, String newLanguageId, String device) {
        Map<String, String> parameters = new HashMap<>();
        // Same keys as trackUpdateFirmware, so success and failure events can be compared field by
        // field.
        if(oldVersion != null) parameters.put("currentFirmware", oldVersion);
        if(newVersion != null) parameters.put("newFirmware", newVersion);
        if(oldLanguageId != null) parameters.put("fromLanguageId", oldLanguageId);
        if(newLanguageId != null) parameters.put("toLanguageId", newLanguageId);
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.UPDATE_FIRMWARE_FAILURE, parameters);
    }

    @Override
    public void trackFindMyBritetix(String device) {
        Map<String, String> parameters = new HashMap<>();
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.FIND_MY_BRITETIX, parameters);
    }

    @Override
    public void trackFindMyBritetixEvent(String device) {
        Map<String, String> parameters = new HashMap<>();
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.FIND_MY_BRITETIX_EVENT, parameters);
    }

    @Override
    public void trackFindMyCar(String device) {
        Map<String, String> parameters = new HashMap<>();
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.FIND_MY_CAR, parameters);
    }

    @Override
    public void trackFindMyCarEvent(String device) {
        Map<String, String> parameters = new HashMap<>();
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.FIND_MY_CAR_EVENT, parameters);
    }

    @Override
    public void trackBeacon(String device) {
        Map<String, String> parameters = new HashMap<>();
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.BEACON, parameters);
    }

    @Override
    public void trackSaveLocation(boolean includeText, boolean includePhoto) {
        Map<String, String> parameters = new HashMap<>();
        // Both keys are always present, e.g. text but no photo gives includingText = "Yes" and
        // includingPhoto = "No".
        parameters.put("includingText", toYesNo(includeText));
        parameters.put("includingPhoto", toYesNo(includePhoto));

        this.trackEvent(AnalyticsEvents.SAVE_LOCATION, parameters);
    }

    @Override
    public void trackDeleteLocation(String device) {
        Map<String, String> parameters = new HashMap<>();
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.DELETE_LOCATION, parameters);
    }

    @Override
    public void trackRoute(String device) {
        Map<String, String> parameters = new HashMap<>();
        if(device != null) parameters.put("headset", device);

        this.trackEvent(AnalyticsEvents.ROUTE, parameters);
    }

    @Override
    public void trackWifiUpdateOnly(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.WIFI_UPDATE_ONLY, parameters);
    }

    @Override
    public void trackAutomaticUpdate(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.AUTOMATIC_UPDATE, parameters);
    }

    @Override
    public void trackAutoSaveLocation(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.AUTO_SAVE_LOCATION, parameters);
    }

    @Override
    public void trackLowBatteryAlert(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.LOW_BATTERY_ALERT, parameters);
    }

    @Override
    public void trackClearLocations() {
        // A null map is passed instead of an empty one. logTracking and eventToastIfEnabled both
        // accept null and treat it as no parameters.
        this.trackEvent(AnalyticsEvents.CLEAR_LOCATIONS, null);
    }

    @Override
    public void trackAppDeactivated() {
        this.trackEvent(AnalyticsEvents.APP_DEACTIVATE, null);
    }

    @Override
    public void trackTtsMessageReadout(boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));

        this.trackEvent(AnalyticsEvents.TTS_MESSAGE_READOUT, parameters);
    }

    @Override
    public void trackTtsEngine(String engine) {
        Map<String, String> parameters = new HashMap<>();
        if(engine != null) parameters.put("engine", engine);

        this.trackEvent(AnalyticsEvents.TTS_ENGINE, parameters);
    }

    @Override
    public void trackTtsLanguage(Locale ttsLocale) {
        // Two parameters are included:
        //       - 'language' = language code (e.g. 'en')
        //       - 'locale'   = language_COUNTRY (e.g. 'en_US')
        Map<String, String> parameters = new HashMap<>();
        // A null locale still sends TTS_LANGUAGE with an empty map. Both keys come from the same
        // non-null locale, so they are either both present or both absent.
        if(ttsLocale != null) parameters.put("language", ttsLocale.getLanguage());
        if(ttsLocale != null) parameters.put("locale", ttsLocale.toString());
        this.trackEvent(AnalyticsEvents.TTS_LANGUAGE, parameters);
    }

    @Override
    public void trackTtsPitch(float pitch) {
        Map<String, String> parameters = new HashMap<>();
        // The float is widened to double for formatting, so values such as 1.1f may show float
        // rounding before the one-digit pattern is applied.
        parameters.put("pitch", ttsNumericValueFormat.format(pitch));
        this.trackEvent(AnalyticsEvents.TTS_PITCH, parameters);
    }

    @Override
    public void trackTtsRate(float rate) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("rate", ttsNumericValueFormat.format(rate));
        this.trackEvent(AnalyticsEvents.TTS_RATE, parameters);
    }

    @Override
    public void trackTtsServiceSwitch(AnalyticsEvents ttsSwitchEvent, boolean enabled) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("enabled", toYesNo(enabled));
        // The caller supplies the event constant. A null ttsSwitchEvent throws
        // NullPointerException inside trackEvent when eventId() is called, before anything reaches
        // Flurry.
        this.trackEvent(ttsSwitchEvent, parameters);
    }

    @Override
    public void trackChangeLanguage(String headset, String currentFirmware, String languageFrom, String languageTo) {
        // Reuses the connect-event keys: headset under "headset", currentFirmware under
        // "firmware", languageFrom under "languageId" and languageTo under "btname".
        Map<String, String> parameters = new HashMap<>();
        if(headset != null) parameters.put("headset", headset);
        if(currentFirmware != null) parameters.put("firmware", currentFirmware);
        if(languageFrom != null) parameters.put("languageId", languageFrom);
        if(languageTo != null) parameters.put("btname", languageTo);

        this.trackEvent(AnalyticsEvents.CHANGE_LANGUAGE, parameters);
    }

    @Override
    public void trackLegalDisclaimer() {
        this.trackEvent(AnalyticsEvents.LEGAL_DISCLAIMER, null);
    }

    @Override
    public void trackPrivacyPolicy() {
        this.trackEvent(AnalyticsEvents.PRIVACY_POLICY, null);
    }

    @Override
    public void trackLicenses() {
        this.trackEvent(AnalyticsEvents.LICENSES, null);
    }

    @Override
    public void trackBatteryGraph(boolean rechargePrediction) {
        Map<String, String> parameters = new HashMap<>();
        // The flag is sent under "rechargePrediction" as "Yes" or "No"; there is no "enabled" key.
        parameters.put("rechargePrediction", toYesNo(rechargePrediction));

        this.trackEvent(AnalyticsEvents.BATTERY_GRAPH, parameters);
    }

    //--------------------------------------------------------------
    // Private Helper
    //--------------------------------------------------------------

    private void trackEvent(AnalyticsEvents analyticsEvent, Map<String, String> parameters) {
        // Turns the enum into its string id, so every enum-based track call and the String-based
        // trackFirmware end in the same sending path.
        this.trackEvent(analyticsEvent.eventId(), parameters);
    }

    private void trackEvent(String eventId, Map<String, String> parameters) {
        // Flurry gets the event first; logging and the toast only mirror what was already handed
        // to the agent.
        FlurryAgent.logEvent(eventId, parameters);

        logTracking(eventId, parameters); // Log the event and parameters
        eventToastIfEnabled(eventId, parameters);
    }

    private void logTracking(String eventId, Map<String, String> parameters) {
        Logg.d(TAG, "Flurry tracking...");
        Logg.d(TAG, "...event '" + eventId +"'");
        // A null map and an empty map both print "(no value)". Otherwise there is one line per
        // entry, in HashMap iteration order, which is unspecified.
        if(parameters == null || parameters.size() == 0) {
            Logg.d(TAG, "......(no value)");
            return;
        } else {
            for(Map.Entry<String, String> e : parameters.entrySet()) {
                Logg.d(TAG, "......value '" + e.getKey() + "':'" + e.getValue() + "'"); }
        }
    }

    private void eventToastIfEnabled(String eventId, Map<String, String> parameters) {
        if(DiagnosticsPreferences.Libs.Analytics.doToasts(context)) {
            // With the preference on, a VOICE_GUIDANCE call with enabled = true becomes "Flurry
            // Event: " plus the event id, then " {", a line "   enabled = 'Yes'" and a closing "
            // }". A null map gives just the braces.
            StringBuilder s = new StringBuilder(eventId);
            s.append(" {\n");
            if(parameters != null) {
                for(Map.Entry<String, String> e : parameters.entrySet()) {
                    s.append("   ").append(e.getKey()).append(" = '").append(e.getValue()).append("'\n");
                }
            }
            s.append(" }");
            toaster.makeLongToast("Flurry Event: " + s.toString());
        }
    }

    private void newSessionToastIfEnabled() {
        // This runs only through the dev-build session listener, and it reads the preference each
        // time a session starts.
        if(DiagnosticsPreferences.Libs.Analytics.doToasts(context)) {
            toaster.makeLongToast("New Flurry Session");
        }
    }

    private String toYesNo(boolean state) {
        // Every boolean parameter goes through here, so Flurry always sees "Yes" or "No", never
        // "true" or "false".
        return state ? "Yes" : "No";
    }
}
