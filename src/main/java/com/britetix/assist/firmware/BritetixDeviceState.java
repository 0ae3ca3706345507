/*
 * Keeps a headset's settings in step with a firmware service. It sends numbered get and set
 * requests through BritetixServiceUtils. The replies arrive as local broadcasts and are turned
 * into DEVICE_STATE_ codes for registered listeners. The single instance registers its broadcast
 * receiver once, in its constructor. Each reply bundle is unpacked and passed to
 * handleIncomingDeviceState, which maps the message code to a state and a value and fans them out
 * with reportToListeners. The first listener registered subscribes this object to HeadsetStatus
 * and the last one removed unsubscribes it; a new listener and a primary "connected" status both
 * trigger checkSettings.
 */
package com.britetix.assist.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.diagnostics.Logg;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements HeadsetStatusListener so it can react to connection changes while at least one
 * listener is registered.
 */
public class BritetixDeviceState implements HeadsetStatus.HeadsetStatusListener {

  /**
   * Value written to the headset when the mute reminder is switched on; off is written as 0.
   */
  private static final int MUTE_REMINDER_ON = 20;

  // Singleton
  private List<OnBritetixDeviceState> registeredListeners = new ArrayList<OnBritetixDeviceState>();

  /**
   * Created lazily by getInstance and never cleared here, so the receiver registered in the
   * constructor belongs to this one object.
   */
  private static BritetixDeviceState instance;

  /**
   * Every call after the first returns the same object, so the constructor and its receiver
   * registration run once.
   */
  public static BritetixDeviceState getInstance() {
    if (instance == null) {
      instance = new BritetixDeviceState();
    }

    return instance;
  }

  private BritetixDeviceState() {
    // Goes through LocalBroadcastManager with the application context, so only broadcasts sent
    // inside this app with exactly this action string reach DeviceStateReceiver.
    LocalBroadcastManager.getInstance(AssistApp.instance().getApplicationContext()).registerReceiver(new DeviceStateReceiver(), new IntentFilter("INTENT_FILTER_BROADCAST_DEVICE_STATE"));

    Logg.v("Assist", "BritetixDeviceState registered a listener to INTENT_FILTER_BROADCAST_DEVICE_STATE broadcasts. It will never be unregistered.");
  }

  // Britetix Intent listener
  @Override
  public void onReceive(int type, String data) {
    // Only this exact type and "connected" pair triggers a full settings query. Every other
    // status is ignored.
    if (type == ServiceModule.TYPE_CONNECTION_PRIMARY && "connected".equals(data)) {
      // Update settings on headset connect
      checkSettings();
    }
  }

  // This class receives device state bundles and parses them.
  private class DeviceStateReceiver extends BroadcastReceiver {

    /**
     * Runs for each device state broadcast. A bundle without "what" is logged and dropped, while a
     * missing arg1 or arg2 defaults to 0. handleIncomingDeviceState reads an arg2 of 0 as a
     * supported state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Gets information from the service
      final Bundle b = intent.getExtras();
      if (b.containsKey("what")) {
        int what = b.getInt("what");
        int arg1 = b.getInt("arg1", 0);
        int arg2 = b.getInt("arg2", 0);
        // If the bundle has no headset this is null, and most states are then reported as not
        // supported.
        Headset headset = (Headset) b.getSerializable("headset");
        handleIncomingDeviceState(what, arg1, arg2, headset);
      } else {
        Logg.w("Assist", "BritetixDeviceState->DeviceStateReceiver received unknown device state bundle. Ignoring it.");
      }
    }
  }

  // Integers for BritetixService
  public static final int DEVICE_STATE_VOICE_PROMPTS = 1000;
  /**
   * Each feature has a base code ending in 000, ON and OFF codes at +1 and +2, and NOT_SUPPORTED
   * at +99. Listeners receive the base code as the state and one of the others as the value.
   */
  public static final int DEVICE_STATE_VOICE_PROMPTS_ON = 1001;
  public static final int DEVICE_STATE_VOICE_PROMPTS_OFF = 1002;
  public static final int DEVICE_STATE_VOICE_PROMPTS_NOT_SUPPORTED = 1099;

  public static final int DEVICE_STATE_SOUND_MODE = 2000;
  /**
   * These are the raw soundMode values stored in Headset, distinct from the
   * DEVICE_STATE_SOUND_MODE_ codes 2001 to 2003 that callers pass and receive. updateSoundMode and
   * handleIncomingDeviceState translate between the two.
   */
  public static final int SOUND_MODE_NORMAL_AKA_BALANCED = 0;
  public static final int SOUND_MODE_CALLS = 1;
  public static final int SOUND_MODE_MUSIC = 2;
  public static final int DEVICE_STATE_SOUND_MODE_NORMAL_AKA_BALANCED = 2001;
  public static final int DEVICE_STATE_SOUND_MODE_CALLS = 2002;
  public static final int DEVICE_STATE_SOUND_MODE_MUSIC = 2003;
  public static final int DEVICE_STATE_SOUND_MODE_NOT_SUPPORTED = 2099;

  public static final int DEVICE_STATE_NDAVC = 3000;
  public static final int DEVICE_STATE_NDAVC_ON = 3001;
  public static final int DEVICE_STATE_NDAVC_OFF = 3002;
  public static final int DEVICE_STATE_NDAVC_NOT_SUPPORTED = 3099;

  public static final int DEVICE_STATE_MUTE = 4000;
  public static final int DEVICE_STATE_MUTE_ON = 4001;
  public static final int DEVICE_STATE_MUTE_OFF = 4002;
  public static final int DEVICE_STATE_MUTE_NOT_SUPPORTED = 4099;

  public static final int DEVICE_STATE_MUTE_REMINDER = 5000;
  public static final int DEVICE_STATE_MUTE_REMINDER_ON = 5001;
  public static final int DEVICE_STATE_MUTE_REMINDER_OFF = 5002;
  public static final int DEVICE_STATE_MUTE_REMINDER_NOT_SUPPORTED = 5099;

  public static final int DEVICE_STATE_BUTTON_SWAP_FUNCTION = 6000;
  public static final int DEVICE_STATE_BUTTON_SWAP_FUNCTION_ON = 6001;
  public static final int DEVICE_STATE_BUTTON_SWAP_FUNCTION_OFF = 6002;
  public static final int DEVICE_STATE_BUTTON_SWAP_FUNCTION_NOT_SUPPORTED = 6099;

  public static final int DEVICE_STATE_VOICE_DIAL = 7000;
  public static final int DEVICE_STATE_VOICE_DIAL_ON = 7001;
  public static final int DEVICE_STATE_VOICE_DIAL_OFF = 7002;
  public static final int DEVICE_STATE_VOICE_DIAL_NOT_SUPPORTED = 7099;

  public static final int DEVICE_STATE_VIBRA = 8000;
  public static final int DEVICE_STATE_VIBRA_ON = 8001;
  public static final int DEVICE_STATE_VIBRA_OFF = 8002;
  public static final int DEVICE_STATE_VIBRA_NOT_SUPPORTED = 8099;

  /**
   * Language and battery use negative codes and have no ON/OFF pair. Their reported value is the
   * raw number from the headset, or the NOT_SUPPORTED code when no headset arrives.
   */
  public static final int DEVICE_STATE_LANGUAGE = -2000;
  public static final int DEVICE_STATE_LANGUAGE_NOT_SUPPORTED = -2099;

  public static final int DEVICE_STATE_BATTERY_PERCENT = -1000;
  public static final int DEVICE_STATE_BATTERY_PERCENT_NOT_SUPPORTED = -1099;

  /**
   * Sends Britetix Intents to the Britetix firmware service to get data regarding states.
   *
   * @param string See the DEVICE_STATE_ definitions in this class
   */
  public void checkStatus(int string) {
    // Any code not listed, including the ON/OFF value codes, falls through without sending
    // anything. Each reply is matched in handleIncomingDeviceState under a code one higher; for
    // example, battery is requested with 112 and its reply is handled as 113.
    switch (string) {
      case DEVICE_STATE_LANGUAGE:
        BritetixServiceUtils.get(116);
        break;
      case DEVICE_STATE_BATTERY_PERCENT:
        BritetixServiceUtils.get(112);
        break;
      case DEVICE_STATE_VOICE_PROMPTS:
        BritetixServiceUtils.get(122);
        break;
      case DEVICE_STATE_SOUND_MODE:
        BritetixServiceUtils.get(102);
        break;
      case DEVICE_STATE_NDAVC:
        BritetixServiceUtils.get(152);
        break;
      case DEVICE_STATE_MUTE:
        BritetixServiceUtils.get(142);
        break;
      case DEVICE_STATE_MUTE_REMINDER:
        BritetixServiceUtils.get(106);
        break;
      case DEVICE_STATE_BUTTON_SWAP_FUNCTION:
        BritetixServiceUtils.get(150);
        break;
      case DEVICE_STATE_VOICE_DIAL:
        BritetixServiceUtils.get(148);
        break;
      case DEVICE_STATE_VIBRA:
        BritetixServiceUtils.get(144);
        break;
    }
  }

  // Send state commands

  public void updateVoicePrompts(int voicePrompts) {
    final int value;
    // Accepts only the ON or OFF code and sends 1 or 0. Passing the base code or NOT_SUPPORTED
    // throws before anything is sent; the voice dial, vibra, NDAVC, mute and button swap setters
    // follow the same pattern.
    switch (voicePrompts) {
      case DEVICE_STATE_VOICE_PROMPTS_ON:
        value = 1;
        break;
      case DEVICE_STATE_VOICE_PROMPTS_OFF:
        value = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid value.");
    }
    BritetixServiceUtils.set(212, value);
  }

  public void updateVoiceDial(int voiceDial) {
    final int value;
    switch (voiceDial) {
      case DEVICE_STATE_VOICE_DIAL_ON:
        value = 1;
        break;
      case DEVICE_STATE_VOICE_DIAL_OFF:
        value = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid value.");
    }
    BritetixServiceUtils.set(248, value);
  }

  public void updateVibra(int vibra) {
    final int value;
    switch (vibra) {
      case DEVICE_STATE_VIBRA_ON:
        value = 1;
        break;
      case DEVICE_STATE_VIBRA_OFF:
        value = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid value:" + vibra);
    }
    BritetixServiceUtils.set(244, value);
  }

  public void updateSoundMode(int soundMode) {
    // Starts from the last Headset received so that its other fields are sent back along with the
    // new mode; if no reply has been seen yet, a fresh Headset is used. The stored object itself
    // is changed, so storedHeadset holds the new mode until the next broadcast replaces it.
    Headset object = storedHeadset;
    if (object == null) {
      object = new Headset();
    }

    switch (soundMode) {
      case DEVICE_STATE_SOUND_MODE_CALLS:
        object.soundMode = SOUND_MODE_CALLS;
        break;
      case DEVICE_STATE_SOUND_MODE_MUSIC:
        object.soundMode = SOUND_MODE_MUSIC;
        break;
      case DEVICE_STATE_SOUND_MODE_NORMAL_AKA_BALANCED:
        object.soundMode = SOUND_MODE_NORMAL_AKA_BALANCED;
        break;
      default:
        throw new IllegalArgumentException("Invalid value.");
    }
    // Unlike the other setters, this sends the whole Headset object rather than a single int.
    BritetixServiceUtils.set(200, object);
  }

  public void updateNDAVC(int ndavc) {
    final int value;
    switch (ndavc) {
      case DEVICE_STATE_NDAVC_ON:
        value = 1;
        break;
      case DEVICE_STATE_NDAVC_OFF:
        value = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid value.");
    }
    BritetixServiceUtils.set(252, value);
  }

  public void updateMute(int mute) {
    final int value;
    switch (mute) {
      case DEVICE_STATE_MUTE_ON:
        value = 1;
        break;
      case DEVICE_STATE_MUTE_OFF:
        value = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid value.");
    }
    BritetixServiceUtils.set(242, value);
  }

  public void updateMuteReminder(int muteReminder) {
    final int value;
    switch (muteReminder) {
      case DEVICE_STATE_MUTE_REMINDER_ON:
        // Reading the state back treats any non-zero muteReminder as on, so the 20 sent here is
        // reported as DEVICE_STATE_MUTE_REMINDER_ON.
        value = MUTE_REMINDER_ON;
        break;
      case DEVICE_STATE_MUTE_REMINDER_OFF:
        value = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid value.");
    }
    BritetixServiceUtils.set(204, value);
  }

  public void updateButtonSwapFunction(int buttonSwapFunction) {
    final int value;
    switch (buttonSwapFunction) {
      case DEVICE_STATE_BUTTON_SWAP_FUNCTION_ON:
        value = 1;
        break;
      case DEVICE_STATE_BUTTON_SWAP_FUNCTION_OFF:
        value = 0;
        break;
      default:
        throw new IllegalArgumentException("Invalid value.");
    }
    BritetixServiceUtils.set(250, value);
  }

  // Add and remove listeners
  public void registerListener(OnBritetixDeviceState listener) {
    // Null is refused up front so that reportToListeners never calls through a null entry.
    if (listener == null) {
      throw new IllegalArgumentException("Invalid listener.");
    }

    // Subscribing only when the list goes from empty to one entry keeps this object registered
    // with HeadsetStatus once, however many listeners it has.
    if (registeredListeners.isEmpty()) {
      HeadsetStatus.getInstance().registerListener(this);
    }

    Logg.v("Assist", "Registered listener in BritetixDeviceState");
    // Adding the same listener twice stores it twice, so it gets every report twice and needs two
    // unregister calls. Every registration, not only the first, then requests all settings, so
    // existing listeners also get a fresh round of reports.
    registeredListeners.add(listener);

    // Check settings on sign up
    checkSettings();
  }

  /**
   * Removing a listener that is not in the list changes nothing, but the emptiness check still
   * runs and may ask HeadsetStatus to unregister this object.
   */
  public void unregisterListener(OnBritetixDeviceState listener) {
    Logg.v("Assist", "Unregistered listener in BritetixDeviceState");
    registeredListeners.remove(listener);

    if (registeredListeners.isEmpty()) {
      HeadsetStatus.getInstance().unregisterListener(this);
    }
  }

  // Get current settings

  private void checkSettings() {
    // Issues nine requests, one for every base code except battery percent. Each reply reaches
    // listeners through its own callback, so listeners see the settings one at a time rather than
    // as a set.
    checkStatus(DEVICE_STATE_VOICE_PROMPTS);
    checkStatus(DEVICE_STATE_SOUND_MODE);
    checkStatus(DEVICE_STATE_NDAVC);
    checkStatus(DEVICE_STATE_MUTE);
    checkStatus(DEVICE_STATE_MUTE_REMINDER);
    checkStatus(DEVICE_STATE_BUTTON_SWAP_FUNCTION);
    checkStatus(DEVICE_STATE_LANGUAGE);
    checkStatus(DEVICE_STATE_VOICE_DIAL);
    checkStatus(DEVICE_STATE_VIBRA);
  }

  /**
   * Called for every decoded reply. state is a base code such as DEVICE_STATE_MUTE, and value is
   * the matching ON/OFF/NOT_SUPPORTED code, or a raw number for language and battery.
   * bluetoothAddress is empty when no headset came with the reply.
   */
  public static abstract interface OnBritetixDeviceState {
    public abstract void onBritetixDeviceState(int state, int value, String bluetoothAddress);
  }

  /**
   * Calls listeners in registration order, iterating the list directly, so a listener should not
   * register or unregister from inside its callback.
   */
  private void reportToListeners(final int state, final int value, final String bluetoothAddress) {
    for (OnBritetixDeviceState listener : registeredListeners) {
      listener.onBritetixDeviceState(state, value, bluetoothAddress);
    }
  }

  /**
   * Overwritten by every incoming state, including with null when a reply carries no headset; it
   * is read only by updateSoundMode.
   */
  private Headset storedHeadset;

  // A non-zero updateMode (arg2) means the state is reported as not supported.
  private void handleIncomingDeviceState(int messageCode, int value, int updateMode, Headset incomingHeadset) {
    this.storedHeadset = incomingHeadset;
    // The -1 values are only starting values: every handled case assigns both, and the default
    // case returns before they are used.
    int state = -1;
    int reportedValue = -1;

    switch (messageCode) {
      // Language and battery replies ignore updateMode and check only for a headset, so a non-zero
      // arg2 still reports the raw value.
      case 117: {
        state = DEVICE_STATE_LANGUAGE;
        if (incomingHeadset == null) {
          reportedValue = DEVICE_STATE_LANGUAGE_NOT_SUPPORTED;
        } else {
          reportedValue = incomingHeadset.availableLanguages;
        }
        break;
      }
      case 113: {
        state = DEVICE_STATE_BATTERY_PERCENT;
        if (incomingHeadset == null) {
          reportedValue = DEVICE_STATE_BATTERY_PERCENT_NOT_SUPPORTED;
        } else {
          reportedValue = incomingHeadset.batteryPercent;
        }
        break;
      }
      case 123: {
        state = DEVICE_STATE_VOICE_PROMPTS;
        // Example: with arg2 = 0 and voiceprompts = 3, the result is DEVICE_STATE_VOICE_PROMPTS_ON
        // (1001). With arg2 = 1, the result is 1099 whatever the headset holds.
        if (updateMode != 0 || incomingHeadset == null) {
          reportedValue = DEVICE_STATE_VOICE_PROMPTS_NOT_SUPPORTED;
        } else {
          if (incomingHeadset.voiceprompts != 0) {
            reportedValue = DEVICE_STATE_VOICE_PROMPTS_ON;
          } else {
            reportedValue = DEVICE_STATE_VOICE_PROMPTS_OFF;
          }
        }
        break;
      }
      case 103: {
        state = DEVICE_STATE_SOUND_MODE;
        if (incomingHeadset == null) {
          reportedValue = DEVICE_STATE_SOUND_MODE_NOT_SUPPORTED;
        } else {
          // Sound mode ignores updateMode; instead, soundMode is read only when
          // soundModeNumberParam is exactly 1. Example: soundModeNumberParam 1 with soundMode 2
          // gives DEVICE_STATE_SOUND_MODE_MUSIC (2003), while soundModeNumberParam 0 gives 2099.
          if (incomingHeadset.soundModeNumberParam == 1) {
            switch (incomingHeadset.soundMode) {
              case SOUND_MODE_CALLS:
                reportedValue = DEVICE_STATE_SOUND_MODE_CALLS;
                break;
              case SOUND_MODE_NORMAL_AKA_BALANCED:
                reportedValue = DEVICE_STATE_SOUND_MODE_NORMAL_AKA_BALANCED;
                break;
              case SOUND_MODE_MUSIC:
                reportedValue = DEVICE_STATE_SOUND_MODE_MUSIC;
                break;
              // A soundMode outside 0 to 2 is reported as not supported rather than dropped.
              default:
                reportedValue = DEVICE_STATE_SOUND_MODE_NOT_SUPPORTED;
                break;
            }

          } else { // soundMode == not supported
            reportedValue = DEVICE_STATE_SOUND_MODE_NOT_SUPPORTED;
          }
        }
        break;
      }
      case 153: {
        state = DEVICE_STATE_NDAVC;
        if (updateMode != 0 || incomingHeadset == null) {
          reportedValue = DEVICE_STATE_NDAVC_NOT_SUPPORTED;
        } else {
          if (incomingHeadset.ndavc != 0) {
            reportedValue = DEVICE_STATE_NDAVC_ON;
          } else {
            reportedValue = DEVICE_STATE_NDAVC_OFF;
          }
        }
        break;
      }
      case 143: {
        state = DEVICE_STATE_MUTE;
        if (updateMode != 0 || incomingHeadset == null) {
          reportedValue = DEVICE_STATE_MUTE_NOT_SUPPORTED;
        } else {
          if (incomingHeadset.mute != 0) {
            reportedValue = DEVICE_STATE_MUTE_ON;
          } else {
            reportedValue = DEVICE_STATE_MUTE_OFF;
          }
        }
        break;
      }
      case 107: {
        state = DEVICE_STATE_MUTE_REMINDER;
        if (updateMode != 0 || incomingHeadset == null) {
          reportedValue = DEVICE_STATE_MUTE_REMINDER_NOT_SUPPORTED;
        } else {
          if (incomingHeadset.muteReminder != 0) {
            reportedValue = DEVICE_STATE_MUTE_REMINDER_ON;
          } else {
            reportedValue = DEVICE_STATE_MUTE_REMINDER_OFF;
          }
        }
        break;
      }
      case 151: {
        state = DEVICE_STATE_BUTTON_SWAP_FUNCTION;
        if (updateMode != 0 || incomingHeadset == null) {
          reportedValue = DEVICE_STATE_BUTTON_SWAP_FUNCTION_NOT_SUPPORTED;
        } else {
          if (incomingHeadset.buttonSwapFunction != 0) {
            reportedValue = DEVICE_STATE_BUTTON_SWAP_FUNCTION_ON;
          } else {
            reportedValue = DEVICE_STATE_BUTTON_SWAP_FUNCTION_OFF;
          }
        }
        break;
      }
      case 149: {
        state = DEVICE_STATE_VOICE_DIAL;
        if (updateMode != 0 || incomingHeadset == null) {
          reportedValue = DEVICE_STATE_VOICE_DIAL_NOT_SUPPORTED;
        } else {
          if (incomingHeadset.voiceDial != 0) {
            reportedValue = DEVICE_STATE_VOICE_DIAL_ON;
          } else {
            reportedValue = DEVICE_STATE_VOICE_DIAL_OFF;
          }
        }
        break;
      }
      case 145: {
        state = DEVICE_STATE_VIBRA;
        if (updateMode != 0 || incomingHeadset == null) {
          reportedValue = DEVICE_STATE_VIBRA_NOT_SUPPORTED;
        } else {
          if (incomingHeadset.vibra != 0) {
            reportedValue = DEVICE_STATE_VIBRA_ON;
          } else {
            reportedValue = DEVICE_STATE_VIBRA_OFF;
          }
        }
        break;
      }
      // Any code other than the ten reply codes above, including the request codes themselves,
      // ends here without a listener callback.
      default: {
        Logg.w("Assist", "Unknown BritetixServiceConstant received in BritetixDeviceState.handleIncomingDeviceState() '" + messageCode + "'. Not reporting it to listeners.");
        return; // Don't continue reporting to listeners; we have received an unknown state type.
      }
    }

    // With no headset in the reply, listeners are passed an empty address.
    reportToListeners(state, reportedValue, incomingHeadset == null ? "" : incomingHeadset.bluetoothAddress);
  }
}
