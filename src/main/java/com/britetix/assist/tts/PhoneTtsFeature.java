/*
 * Answers two questions about text-to-speech. Whether the phone has usable engines comes from a
 * wrapped platform TextToSpeech instance. Whether message readouts should be active comes from
 * static checks over stored preferences, the connected device and the A2DP route.
 * textToSpeechSupportState combines five conditions, plus an earbuds test for devices that report
 * whether their earbuds are joined. isGeneralTextToSpeechSupportEnabled reduces the resulting
 * state to a yes or no.
 */
package com.britetix.assist.tts;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

public final class PhoneTtsFeature implements TtsFeature {

    private static final String TAG = "PhoneTtsFeature";

    private final Maybe<TextToSpeech> tts;

    public PhoneTtsFeature(Context context) {
        this.tts = new Maybe<>(new TextToSpeech(context, null));
    }

    /** Whether the phone has at least one TTS engine installed. */
    @Override
    public boolean doesPhoneHaveTts() {
        return tts.hasValue() && !tts.value().getEngines().isEmpty();
    }

    @Override
    public boolean isTtsEnabled() {
        // A default engine that is null or empty counts as disabled.
        return tts.hasValue() && !TextUtils.isEmpty(tts.value().getDefaultEngine());
    }

    @Override
    public void shutdown() {
        if (tts.hasValue()) {
            tts.value().shutdown();
        }
    }

    public enum State {
        ON,
        OFF,

        // All conditions for readouts hold, but the earbuds are currently joined
        TEMPORARILY_DISABLED
    }

    public static boolean isGeneralTextToSpeechSupportEnabled(Context context) {
        State state = textToSpeechSupportState(context);
        // TEMPORARILY_DISABLED counts as enabled here, so callers carry on while the earbuds are
        // joined.
        return state == State.TEMPORARILY_DISABLED || state == State.ON;
    }

    public static State textToSpeechSupportState(Context context) {
        // With no stored device id, -1 is looked up as the string "-1"; a null result from the
        // lookup means OFF.
        BritetixDevices connectedBritetixDevice =
                BritetixDevices.tryObtainFromNumericId(
                        Integer.toString(Preferences.getInt("connected_device_id", -1)));

        if (connectedBritetixDevice == null) {
            return State.OFF;
        }

        boolean ttsAlertsEnabled = Preferences.isEnabled(R.string.device_settings_message_readouts, false);
        boolean isDeviceConnected = Preferences.isEnabled("device_connected");
        boolean isDeviceValid = BritetixDevices.isValid(connectedBritetixDevice);
        boolean doesDeviceSupportTTS = connectedBritetixDevice.ttsSupported();
        boolean isA2DPon = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).isBluetoothA2dpOn();

        // All five conditions must hold; if any one is false the result is OFF.
        boolean phonesOkButEarbudsAndDeviceStateIsUnknown = ttsAlertsEnabled && isDeviceConnected &&
                isDeviceValid && doesDeviceSupportTTS && isA2DPon;

        boolean isTtsEnabled = false;
        // Example: if all five conditions hold and earbuds_joined is true, the result is
        // TEMPORARILY_DISABLED. If earbuds_joined is false, it returns ON before logging. If any
        // of the five fails, both branches fall through to the log and OFF.
        if (connectedBritetixDevice.hasEarbudsJoinedStateCapability()) {
            boolean areEarbudsSeparated = !Preferences.isEnabled("earbuds_joined");
            isTtsEnabled = phonesOkButEarbudsAndDeviceStateIsUnknown && areEarbudsSeparated;

            // The user COULD still receive message readouts but needs to separate the earbuds first
            if (phonesOkButEarbudsAndDeviceStateIsUnknown && !areEarbudsSeparated) {
                return State.TEMPORARILY_DISABLED;
            }
            if (isTtsEnabled) {
                return State.ON;
            }
        } else {
            isTtsEnabled = phonesOkButEarbudsAndDeviceStateIsUnknown;
        }

        // Every call for a device without the earbuds capability reaches this log. For a capable
        // device it is reached only when one of the five conditions fails.
        Logg.d(TAG,
                "isGeneralTextToSpeechSupportEnabled: " + isTtsEnabled
                        + " (ttsEnabled: " + ttsAlertsEnabled
                        + ", isA2DPon: " + isA2DPon
                        + ", isDeviceConnected: " + isDeviceConnected
                        + ", isDeviceValid: " + isDeviceValid
                        + ", doesDeviceSupportTTS: " + doesDeviceSupportTTS
                        + ")");
        return isTtsEnabled ? State.ON : State.OFF;
    }
}
