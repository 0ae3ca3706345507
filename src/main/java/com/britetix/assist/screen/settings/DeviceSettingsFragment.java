/*
 * Keeps the headset's settings and the preference controls in step in both directions. onCreate
 * inflates the screen and caches each preference, and onResume registers with three shared
 * singletons and attaches this fragment as the change listener; onPause unregisters, so device
 * updates reach the screen only while it is resumed. Incoming status codes are written into the
 * controls, and codes ending in 99 disable them. The user's changes are sent back as codes.
 * Changes with side effects (language, call handling with tap to mute on, message readouts) return
 * false and take effect only through dialogs.
 */
package com.britetix.assist.screen.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.britetix.assist.app.AppVariant;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.screen.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.tts.PhoneTtsFeature;
import com.britetix.assist.ui.Router;
import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.AssistApp;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.utils.DialogBuilder;

import java.util.List;
import java.util.Set;

/**
 * {@link PreferenceFragment} for device settings.
 */
public class DeviceSettingsFragment
        extends PreferenceFragment
        implements BritetixDeviceState.OnBritetixDeviceState,
        BritetixFirmware.OnChangeListener, Preference.OnPreferenceChangeListener, HeadsetStatus.HeadsetStatusListener {

    /**
     * Each cached preference is set in onCreate and may be null if its key is missing, so most
     * uses check for null first.
     */
    private ListPreference callHandling;
    /* Headset device ID */
    private int deviceId;
    private CheckBoxPreference messageReadout;
    private CheckBoxPreference muteReminder;
    private ListPreference soundProfile;
    private CheckBoxPreference tapToMute;
    /**
     * Created in onCreate and shut down in onDestroy; onMessageReadouts asks it whether the phone
     * has TTS and whether TTS is enabled.
     */
    private PhoneTtsFeature ttsFeature;
    private CheckBoxPreference voiceAssistant;
    private CheckBoxPreference voiceGuidance;
    private ListPreference voiceLanguage;
    private CheckBoxPreference volumeControl;

    /**
     * The id is stored under "device_id", which onCreate reads back. A fragment made without these
     * arguments would fail there, because getArguments would be null.
     */
    public static PreferenceFragment instance(final int deviceId) {
        final DeviceSettingsFragment f = new DeviceSettingsFragment();

        final Bundle args = new Bundle();
        args.putInt("device_id", deviceId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceId = getArguments().getInt("device_id");
        // Devices.getName gives a string resource id. The resolved name is used in the voice
        // guidance and voice assistant summaries.
        final String deviceName = getResources().getString(Devices.getName(deviceId));

        addPreferencesFromResource(com.lanvobex.jabraassist.R.xml.device_settings_preferences);
        PreferenceManager.setDefaultValues(getActivity(), com.lanvobex.jabraassist.R.xml.device_settings_preferences, false);

        voiceLanguage = (ListPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_voice_language));
        soundProfile = (ListPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_sound_profile));
        callHandling = (ListPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_call_handling));

        // The casts require each key to belong to a CheckBoxPreference. voiceGuidance and
        // voiceAssistant are used below without a null check, so their keys must be present.
        voiceGuidance = (CheckBoxPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_voice_guidance));
        volumeControl = (CheckBoxPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_automatic_volume));
        tapToMute = (CheckBoxPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_tap_to_mute));
        muteReminder = (CheckBoxPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_mute_reminder));
        messageReadout = (CheckBoxPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_message_readouts));
        voiceAssistant = (CheckBoxPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.device_settings_voice_assistant));

        voiceGuidance.setSummary(getResources().getString(com.lanvobex.jabraassist.R.string.device_settings_voice_guidance_footer_i, deviceName));
        voiceAssistant.setSummary(getResources().getString(com.lanvobex.jabraassist.R.string.Assist_Helena_207, deviceName));
        // Created after the preferences are set up; onDestroy relies on it being non-null.
        ttsFeature = new PhoneTtsFeature(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are registered before the init calls. That way a language fetch started by
        // initAvailableLanguages cannot finish before onBritetixFirmwareChange is able to receive
        // it.
        BritetixDeviceState.getInstance().registerListener(this);
        BritetixFirmware.getInstance().registerListener(this);
        HeadsetStatus.getInstance().registerListener(this);

        initAvailableLanguages();
        // Only call handling shows its current entry as the summary; sound profile keeps the
        // summary from the resource.
        initListPreference(soundProfile, com.lanvobex.jabraassist.R.array.sound_profile_values, com.lanvobex.jabraassist.R.array.sound_profile_entries, false);
        initListPreference(callHandling, com.lanvobex.jabraassist.R.array.call_handling_values, com.lanvobex.jabraassist.R.array.call_handling_entries, true);

        // Attaching the listeners in onResume is safe to repeat, since each call replaces the
        // previous listener with this same fragment.
        initSwitchPreference(voiceGuidance);
        initSwitchPreference(volumeControl);
        initSwitchPreference(tapToMute);
        initSwitchPreference(muteReminder);
        initSwitchPreference(messageReadout);
        initSwitchPreference(voiceAssistant);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means state changes reported while paused are not applied. onResume
        // builds the lists again but does not read back the device values.
        BritetixDeviceState.getInstance().unregisterListener(this);
        BritetixFirmware.getInstance().unregisterListener(this);
        HeadsetStatus.getInstance().unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        // The TTS helper is released before the superclass tears the fragment down.
        ttsFeature.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBritetixDeviceState(final int code, final int status, final String data) {
        switch (code) {
            case -2000:
                // Language values are hex strings padded to four digits
                final String hexString = Integer.toHexString(status);
                // For example, status 0x409 gives "409", three digits, which becomes "0x0409".
                // Integer.toHexString yields lowercase digits, so the entry values must use the
                // same case. The value is applied only if it matches an entry.
                final String value = hexString.length() == 3 ? "0x0" + hexString : "0x" + hexString;
                if (voiceLanguage != null && voiceLanguage.findIndexOfValue(value) != -1) {
                    voiceLanguage.setValue(value);
                }
                break;
            case 2000:
                // For example, status 2002 selects the entry whose value is "2002", while 2099
                // leaves the value and disables the list. setValue and setChecked do not call the
                // change listener, so a value the device reports is not sent back to it.
                setListValue(soundProfile, status, status != 2099, false);
                break;
            case 1000:
                // For example, 1001 checks the box, 1002 unchecks it, and 1099 leaves the check as
                // it is and disables the box.
                setBooleanValue(voiceGuidance, status == 1001, status != 1099);
                break;
            case 3000:
                setBooleanValue(volumeControl, status == 3001, status != 3099);
                break;
            case 4000:
                setBooleanValue(tapToMute, status == 4001, status != 4099);
                break;
            case 5000:
                setBooleanValue(muteReminder, status == 5001, status != 5099);
                break;
            case 6000:
                setListValue(callHandling, status, status != 6099, true);
                break;
            case 7000:
                setBooleanValue(voiceAssistant, status == 7001, status != 7099);
                break;
        }
    }

    @Override
    public void onBritetixFirmwareChange() {
        // Called when the firmware's language data changes; the language list is rebuilt from it.
        initAvailableLanguages();
    }

    @Override
    public void onReceive(final int code, final String json) {
        // The callback may arrive off the main thread, so the check runs through runOnUiThread,
        // and only while an activity is attached.
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case 1000:
                            // For code 1000, any payload other than "connected" closes the hosting
                            // activity, so the screen does not stay open for a headset that has
                            // dropped.
                            if (!"connected".equals(json)) {
                                getActivity().finish();
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning true lets the preference store newValue; false keeps the old value. The
        // dialogs below depend on this to hold a change until it is confirmed.
        boolean result = true;
        final String key = preference.getKey();

        if (preference instanceof ListPreference) {
            final String value = newValue.toString();
            if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_sound_profile)) {

                // Sound profile entry values are numeric strings such as "2001". They are sent to
                // the device as they are and mapped for analytics by onTrackSoundProfile.
                final int status = Integer.valueOf(value);
                BritetixDeviceState.getInstance().updateSoundMode(status);
                onTrackSoundProfile(status);
            } else if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_call_handling)) {
                result = onCallHandling(value);
            } else if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_voice_language)) {
                result = onUpdateLanguage(value);
            }
        } else if (preference instanceof CheckBoxPreference) {
            final boolean enabled = (Boolean) newValue;

            if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_voice_guidance)) {
                // Each checkbox is sent as base+1 when on and base+2 when off. For example, voice
                // guidance sends 1001 or 1002, the same codes onBritetixDeviceState reads back.
                BritetixDeviceState.getInstance().updateVoicePrompts(enabled
                        ? 1001 : 1002);
                AssistApp.analytics().trackVoiceGuidance(enabled);

            } else if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_automatic_volume)) {
                BritetixDeviceState.getInstance().updateNDAVC(enabled
                        ? 3001 : 3002);
                AssistApp.analytics().trackAutomaticVolume(enabled);

            } else if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_message_readouts)) {
                result = onMessageReadouts(enabled);

            } else if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_mute_reminder)) {
                BritetixDeviceState.getInstance().updateMuteReminder(enabled
                        ? 5001 : 5002);
                AssistApp.analytics().trackMuteReminder(enabled);

            } else if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_tap_to_mute)) {
                BritetixDeviceState.getInstance().updateMute(enabled
                        ? 4001 : 4002);
                AssistApp.analytics().trackTapToMute(enabled);

            } else if (compare(key, com.lanvobex.jabraassist.R.string.device_settings_voice_assistant)) {
                BritetixDeviceState.getInstance().updateVoiceDial(enabled
                        ? 7001 : 7002);
                AssistApp.analytics().trackMobileAssistant(enabled);
            }
        }

        return result;
    }

    /**
     * Returns true only when the phone has a TTS engine and it is enabled. In every other case it
     * shows a dialog and returns false, so the checkbox does not change.
     */
    private boolean onMessageReadouts(final boolean enabled) {
        boolean result = false;

        if (ttsFeature.doesPhoneHaveTts()) {
            if (ttsFeature.isTtsEnabled()) {
                AssistApp.analytics().trackTtsMessageReadout(enabled);
                result = true;
            } else {
                DialogBuilder.showNotificationDialog(getActivity(),
                        getString(com.lanvobex.jabraassist.R.string.device_settings_page_tts_title),
                        getString(com.lanvobex.jabraassist.R.string.device_settings_enable_tts_to_use_feature));
            }
        } else {
            // The international variant's OK action searches the app market for "tts"; the other
            // variant shows only an OK dialog whose Runnable does nothing.
            if (AppVariant.isInternational()) {
                DialogBuilder.showOkCancelDialog(getActivity(),
                        getString(com.lanvobex.jabraassist.R.string.device_settings_page_tts_title),
                        getString(com.lanvobex.jabraassist.R.string.device_settings_install_tts_to_use_feature) + " " + getString(com.lanvobex.jabraassist.R.string.device_settings_install_tts_to_use_feature_search),
                        new Runnable() {
                            @Override
                            public void run() {
                                Router.searchForMarketEntry(getActivity(), "tts");
                            }
                        });
            } else {
                DialogBuilder.showOkDialog(getActivity(),
                        com.lanvobex.jabraassist.R.string.device_settings_page_tts_title,
                        com.lanvobex.jabraassist.R.string.device_settings_install_tts_to_use_feature,
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
            }
        }

        return result;
    }

    /**
     * Maps statuses 2001, 2002 and 2003 to "0", "1" and "2" for analytics; any other status is not
     * tracked.
     */
    private void onTrackSoundProfile(int status) {
        switch (status) {
            case 2001:
                AssistApp.analytics().trackSoundProfile(Integer.toString(0));
                break;
            case 2002:
                AssistApp.analytics().trackSoundProfile(Integer.toString(1));
                break;
            case 2003:
                AssistApp.analytics().trackSoundProfile(Integer.toString(2));
                break;
        }
    }

    /**
     * Choosing the current value returns true and does nothing else. A different value returns
     * false, and two dialogs follow: a confirmation, then the firmware disclaimer. Accepting both
     * starts FirmwareUpdateActivity with request code 10003, the device id and the chosen value.
     * The list itself changes only when the device later reports code -2000.
     */
    private boolean onUpdateLanguage(final String value) {
        boolean result = true;

        if (!compare(voiceLanguage.getValue(), value)) {
            result = false;
            DialogBuilder.showOkCancelNoTitleDialog(getActivity(),
                    getString(com.lanvobex.jabraassist.R.string.Assist_Helena_91),
                    new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = new TextView(getActivity());
                            int paddingInPX = (int) ViewUtils.dpToPixels(5, getActivity());

                            tv.setPadding(paddingInPX * 4, paddingInPX, paddingInPX * 4, paddingInPX);

                            String href = getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_link);
                            String title = getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_link_title);
                            String link = "<a href='" + href + "'>" + title + "</a>";
                            Spanned text = Html.fromHtml(getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_body_auto, link));

                            tv.setText(text);
                            tv.setMovementMethod(LinkMovementMethod.getInstance());

                            DialogBuilder.showOkCancelDialog(getActivity(),
                                    getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_title), tv,
                                    getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_ok), getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_cancel),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Falls back to -1 when no connected device id is
                                            // stored.
                                            final int headsetId = Preferences.getInt("connected_device_id", -1);
                                            final String deviceName = Devices.getDeviceName(AssistApp.instance(), headsetId, false);
                                            AssistApp.analytics().trackChangeLanguage(
                                                    deviceName, "", "", "");
                                            FirmwareUpdateActivity.startForResult(getActivity(),
                                                    10003, deviceId, value);
                                        }
                                    });
                        }
                    });
        }

        return result;
    }

    private boolean onCallHandling(final String value) {
        boolean result = true;

        // An unchanged selection returns true and sends nothing.
        if (!compare(callHandling.getValue(), value)) {
            final int status = Integer.valueOf(value);
            // With tap to mute on, the change is held back (false) behind a confirmation. Its
            // message depends on whether status is 6001, and on OK setListValue applies the value
            // and summary without calling this listener again.
            if (tapToMute.isChecked()) {
                result = false;
                DialogBuilder.showOkCancelNoTitleDialog(getActivity(),
                        getString(status == 6001
                                ? com.lanvobex.jabraassist.R.string.Assist_Helena_169 : com.lanvobex.jabraassist.R.string.Assist_Helena_113),
                        new Runnable() {
                            @Override
                            public void run() {
                                setListValue(callHandling, status, true, true);
                                BritetixDeviceState.getInstance().updateButtonSwapFunction(status);
                                AssistApp.analytics().trackDoubleTap(status != 6001);
                            }
                        });
            } else {
                // After returning true the preference stores the value, but getEntry would still
                // give the old entry at this point, so the summary is taken from the new value.
                updateSummary(callHandling, value);
                BritetixDeviceState.getInstance().updateButtonSwapFunction(status);
                // A status other than 6001 is reported as true.
                AssistApp.analytics().trackDoubleTap(status != 6001);
            }
        }

        return result;
    }

    /**
     * An empty list starts a fetch. When the fetch completes, onBritetixFirmwareChange calls this
     * again to fill the entries.
     */
    private void initAvailableLanguages() {
        // Each Pair's first item becomes the displayed entry and its second the stored value, so
        // both arrays have the same order and length.
        final List<Pair<String, String>> data = BritetixFirmware.getInstance().getAvailableLanguages();

        if (data.isEmpty()) {
            BritetixFirmware.getInstance().checkAvailableLanguages();
        } else if (voiceLanguage != null) {
            String[] entries = new String[data.size()];
            String[] entryValues = new String[data.size()];

            int index = 0;
            for (Pair<String, String> pair : data) {
                entries[index] = pair.first;
                entryValues[index] = pair.second;
                index++;
            }

            voiceLanguage.setEntries(entries);
            voiceLanguage.setEntryValues(entryValues);
            // The change listener is attached only once the entries are filled, so an empty
            // language list never reaches onPreferenceChange.
            voiceLanguage.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Sets both arrays from resources and makes this fragment the listener. The summary, when
     * asked for, shows the entry matching the stored value.
     */
    private void initListPreference(final ListPreference listPreference, final int entryValuesId,
                                    final int entriesId, final boolean updateSummary) {
        if (listPreference != null) {
            listPreference.setEntryValues(entryValuesId);
            listPreference.setEntries(entriesId);
            listPreference.setOnPreferenceChangeListener(this);
            if (updateSummary) {
                listPreference.setSummary(listPreference.getEntry());
            }
        }
    }

    private void initSwitchPreference(final CheckBoxPreference switchPreference) {
        if (switchPreference != null) {
            switchPreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * When isConnected is false the current value is left alone and the list is only disabled.
     * When it is true the value is applied and the list enabled.
     */
    private void setListValue(final ListPreference listPreference,
                              final int status, final boolean isConnected, final boolean updateSummary) {
        if (listPreference != null) {
            if (isConnected) {
                listPreference.setValue(Integer.toString(status));
                if (updateSummary) {
                    listPreference.setSummary(listPreference.getEntry());
                }
            }
            listPreference.setEnabled(isConnected);
        }
    }

    /**
     * Same rule as setListValue: a disconnected status only disables the box and leaves its check
     * state as it was.
     */
    private void setBooleanValue(final CheckBoxPreference checkBoxPreference,
                                 final boolean isSet, final boolean isConnected) {
        if (checkBoxPreference != null) {
            if (isConnected) {
                checkBoxPreference.setChecked(isSet);
            }
            checkBoxPreference.setEnabled(isConnected);
        }
    }

    /**
     * findIndexOfValue returns -1 when the value is not an entry value, so value must be one of
     * the entry values.
     */
    private void updateSummary(final ListPreference listPreference, final String value) {
        final int index = listPreference.findIndexOfValue(value);
        listPreference.setSummary(listPreference.getEntries()[index]);
    }

    /**
     * Resolves the string resource before comparing. TextUtils.equals is null-safe and treats two
     * nulls as equal.
     */
    private boolean compare(final String key, final int resId) {
        return compare(key, getString(resId));
    }

    private boolean compare(final String first, final String second) {
        return TextUtils.equals(first, second);
    }

    /**
     * Removes every key starting with "device_" from this screen's SharedPreferences. commit runs
     * in finally, so removals queued before an exception are still written.
     */
    private void clear() {
        final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        final Set<String> keys = sharedPreferences.getAll().keySet();
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        try {
            for (final String key : keys) {
                if (key.startsWith("device_")) {
                    // Remove one
                    edit.remove(key);
                }
            }
        } finally {
            // Save anyway
            edit.commit();
        }
    }
}
