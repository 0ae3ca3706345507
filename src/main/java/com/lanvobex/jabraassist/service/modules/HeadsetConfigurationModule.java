/*
 * Reacts to headset events by restoring settings on the headset and by pausing or resuming
 * text-to-speech readouts. A new headset id triggers, after fixed delays on the calling thread's
 * looper, a firmware query for models that support updates and a restore of the saved vibra
 * setting for models that have one. Earbud joined and split events are stored in Preferences; only
 * when the state changes do they halt readouts at once or resume them after five seconds. The
 * receiver registered in the constructor calls becomingNoisy, which also halts readouts.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.tts.service.TextToSpeechService;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.BritetixServiceConnector;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.Serializable;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Based on Headset connection and other Headset notifications, executes Headset configuration
 * commands.
 */
public class HeadsetConfigurationModule extends Observable implements ServiceModule, NoisyListener {

    // Delay before a stored configuration is sent to the headset
    private static final long CONFIG_SET_DELAY_INTERVAL = 4000L;

    private static final String TAG = "HeadsetConfigurationModule";

    private final BritetixServiceConnector britetixServiceConnector;

    private String headsetId = null;
    private String firmwareVersion = null;
    private String firmwareLanguage = null;

    public HeadsetConfigurationModule(BritetixServiceConnector britetixServiceConnector) {
        super();
        this.britetixServiceConnector = britetixServiceConnector;
        // Registers one receiver per module instance, with this module as the listener that gets
        // becomingNoisy.
        NoisyBroadcastReceiver receiver = NoisyBroadcastReceiver.createAndRegister(britetixServiceConnector);
        receiver.setNoisyListener(this);
    }

    @Override
    public void onEvent(Context context, int eventID, String extraString, boolean extraBoolean, Serializable extraObject) {
        switch (eventID) {
            case TYPE_HEADSET_ID:
                processHeadsetId(context, extraString);
                break;

            case TYPE_FIRMWARE_LANGUAGE:
                processFirmwareLanguage(context, extraString);
                break;

            case TYPE_FIRMWARE_VERSION:
                processFirmwareVersion(context, extraString);
                break;

            case TYPE_EARBUDS_JOINED_STATE:
                processEarbudsJoined(context, extraString);
                break;

            default:
                break;
        }
    }

    /**
     * Null until the first earbuds event, so that first event always counts as a change.
     */
    private Boolean lastJoinedState = null;

    /**
     * A shared handler, so stopMessageReadouts can cancel a pending resume.
     */
    private final Handler ttsHandler = new Handler();

    private Runnable resumeTTSdelayed = new Runnable() {
        @Override
        public void run() {
            TextToSpeechService.Companion.resume(AssistApp.instance().getApplicationContext());
        }
    };

    private void processHeadsetId(Context context, String headsetIdString) {
        // The NONE id is ignored and leaves the previous headsetId in place.
        if (BritetixDevices.NONE.numericIdString().equals(headsetIdString)) {
            return;
        }
        headsetId = headsetIdString;

        BritetixDevices currentDevice = BritetixDevices.tryObtainFromNumericId(headsetId);
        Logg.d(TAG, "Processing Device Configuration for: " + currentDevice);

        if (currentDevice.firmwareUpdateSupported()) {
            Logg.d(TAG, "Asking Firmware Version and Language for: " + currentDevice);

            // Runs one second later. The firmware fields are cleared first, which discards values
            // received before this point, and then service messages 100 and 116 are sent with zero
            // parameters and no bundle.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // reset firmware version and language before querying new data
                    firmwareVersion = null;
                    firmwareLanguage = null;

                    sendServiceMessage(100);
                    sendServiceMessage(116);
                }
            }, 1000L);
        }

        if (currentDevice.hasVibraSettings()) {
            // The preference, which defaults to true, is read now but applied four seconds later,
            // so a change made in between is not picked up.
            final boolean vibra = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.device_settings_vibra), true);

            Logg.d(TAG, "Restoring Vibra State (" + vibra + ") for: " + currentDevice);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int state = vibra ? BritetixDeviceState.DEVICE_STATE_VIBRA_ON : BritetixDeviceState.DEVICE_STATE_VIBRA_OFF;
                    BritetixDeviceState.getInstance().updateVibra(state);
                }
            }, CONFIG_SET_DELAY_INTERVAL);
        }
    }

    private void processEarbudsJoined(Context context, String extraString) {
        boolean joined = Boolean.parseBoolean(extraString);
        // Stored on every event, repeats included, while the readout logic below acts only on
        // changes.
        storeEarbudsJoinedState(joined);

        if (differentThanLastState(joined)) {
            // For the sequence false then true within five seconds, the split schedules a resume
            // and the join cancels it before halting, so nothing is resumed.
            if (joined) {
                this.stopMessageReadouts();
            } else {
                this.speakQueuedAfterDelay();
            }
        }
    }

    private boolean differentThanLastState(boolean joined) {
        if (lastJoinedState == null) {
            lastJoinedState = joined;
            return true;
        }

        if (joined != lastJoinedState) {
            lastJoinedState = joined;
            return true;
        } else {
            return false;
        }
    }

    private void stopMessageReadouts() {
        ttsHandler.removeCallbacks(resumeTTSdelayed);
        TextToSpeechService.Companion.halt(AssistApp.instance().getApplicationContext());
    }

    private void speakQueuedAfterDelay() {
        // Not deduplicated here; differentThanLastState ensures that two splits in a row do not
        // queue two resumes.
        ttsHandler.postDelayed(resumeTTSdelayed, TimeUnit.SECONDS.toMillis(5));
    }

    private void processFirmwareVersion(Context context, String versionString) {
        firmwareVersion = versionString;
    }

    private void processFirmwareLanguage(Context context, String languageString) {
        firmwareLanguage = languageString;
    }

    public static void storeEarbudsJoinedState(boolean state) {
        Preferences.setEnabled("earbuds_joined", state);
    }

    private void sendServiceMessage(int message) {
        this.sendServiceMessage(message, 0, null);
    }

    private void sendServiceMessage(int message, int param, Bundle data) {
        britetixServiceConnector.sendServiceMessage(message, param, 0, data);
    }

    @Override
    public void becomingNoisy() {
        stopMessageReadouts();
    }
}
