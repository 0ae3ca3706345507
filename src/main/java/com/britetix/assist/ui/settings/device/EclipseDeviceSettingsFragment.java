/*
 * Shows one headset's settings as a preference screen and keeps it in step with the device in both
 * directions. While resumed, it listens for device-state reports, headset connection changes,
 * network changes and the list of firmware languages, and it asks for that list. Device reports
 * are written into the matching preferences, and settings the device marks as not supported are
 * disabled. User edits go through onPreferenceChange to BritetixDeviceState update calls. Call
 * handling and language changes can ask for confirmation first. Everything registered in onResume
 * is released in onPause, so the two must stay paired.
 */
package com.britetix.assist.ui.settings.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.fwu.FirmwareService;
import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.IO;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.TypedObserver;
import com.britetix.assist.util.ValuePair;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareLanguages;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.utils.DialogBuilder;

/**
 * Serves as the listener for device state, headset status and every preference it wires, so every
 * callback lands in this one instance.
 */
public class EclipseDeviceSettingsFragment
		extends PreferenceFragment
		implements BritetixDeviceState.OnBritetixDeviceState, Preference.OnPreferenceChangeListener, HeadsetStatus.HeadsetStatusListener
{
	/**
	 * Its entries and values come from the firmware language list at run time, and it is enabled
	 * or disabled by network connectivity.
	 */
	private ListPreference voiceLanguage;
	private ListPreference soundProfile;
	private ListPreference callHandling;
	private CheckBoxPreference voiceGuidance;
	private CheckBoxPreference volumeControl;
	private CheckBoxPreference tapToMute;
	private CheckBoxPreference muteReminder;
	private CheckBoxPreference messageReadout;
	private CheckBoxPreference voiceAssistant;

	/**
	 * Created once with the fragment, registered in onResume and unregistered in onPause; that
	 * pairing needs the same instance.
	 */
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

	/**
	 * Built in onCreate so the exact object registered in onResume is the one unregistered in
	 * onPause.
	 */
	private TypedObserver<AvailableFirmwareLanguages> firmwareLanguagesObserver;

	private class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignores the intent's contents and checks connectivity again, so each connectivity
			// broadcast simply sets the language list to enabled or disabled.
			boolean isConnected = IO.isConnectedToInternet(getActivity());
			voiceLanguage.setEnabled(isConnected);
		}
	}

	/**
	 * Puts the product id in the arguments bundle under "device_id" so it survives fragment
	 * re-creation.
	 */
	public static PreferenceFragment instance(int productID)
	{
		EclipseDeviceSettingsFragment fragment = new EclipseDeviceSettingsFragment();

		Bundle argument = new Bundle();
		argument.putInt("device_id", productID);
		fragment.setArguments(argument);
		return fragment;
	}

	@Override
	public void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);

		addPreferencesFromResource(R.xml.device_settings_preferences);

		// With readAgain false, defaults from the XML are written only for keys that have not been
		// set yet, so values already stored are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.device_settings_preferences, false);

		// Preferences are looked up by the string resources used as their keys; a key not found
		// gives null, which the init and set helpers below check for.
		voiceLanguage = (ListPreference) findPreference(getString(R.string.device_settings_voice_language));
		soundProfile = (ListPreference) findPreference(getString(R.string.device_settings_sound_profile));

		callHandling = (ListPreference) findPreference(getString(R.string.device_settings_call_handling));

		voiceGuidance = (CheckBoxPreference) findPreference(getString(R.string.device_settings_voice_guidance));

		volumeControl = (CheckBoxPreference) findPreference(getString(R.string.device_settings_automatic_volume));
		tapToMute = (CheckBoxPreference) findPreference(getString(R.string.device_settings_tap_to_mute));
		muteReminder = (CheckBoxPreference) findPreference(getString(R.string.device_settings_mute_reminder));

		messageReadout = (CheckBoxPreference) findPreference(getString(R.string.device_settings_message_readouts));
		voiceAssistant = (CheckBoxPreference) findPreference(getString(R.string.device_settings_voice_assistant));

		voiceGuidance.setSummary(R.string.device_settings_voice_guidance_footer_i);
		voiceAssistant.setSummary(R.string.Assist_Helena_207);

		// Only creates the observer; it starts receiving language lists once onResume registers
		// it.
		firmwareLanguagesObserver = createFirmwareLanguagesObserver();
	}

	public void onResume()
	{
		super.onResume();

		registerBroadcastReceiver();

		BritetixDeviceState.getInstance().registerListener(this);

		HeadsetStatus.getInstance().registerListener(this);

		// The observer is registered before the request is sent, so it is already in place when
		// the module publishes the language list.
		FirmwareModule.instance().registerFirmwareLanguagesObserver(firmwareLanguagesObserver);
		FirmwareService.requestFirmwareLanguages(getActivity(), BritetixDevices.ECLIPSE);

		// Sound profile shows no summary, while call handling shows its selected entry as its
		// summary.
		initListPreference(
				soundProfile,
				R.array.sound_profile_values,
				R.array.sound_profile_entries,
				false);

		initListPreference(
				callHandling,
				R.array.call_handling_values,
				R.array.call_handling_entries,
				true);

		// Checkboxes only get the change listener here; their checked and enabled state arrives
		// later through onBritetixDeviceState.
		initSwitchPreference(voiceGuidance);
		initSwitchPreference(volumeControl);
		initSwitchPreference(tapToMute);
		initSwitchPreference(muteReminder);

		initSwitchPreference(messageReadout);
		initSwitchPreference(voiceAssistant);
	}

	public void onPause()
	{
		super.onPause();

		BritetixDeviceState.getInstance().unregisterListener(this);

		HeadsetStatus.getInstance().unregisterListener(this);

		getActivity().unregisterReceiver(connectivityReceiver);

		FirmwareModule.instance().unregisterFirmwareLanguagesObserver(firmwareLanguagesObserver);
	}

	//Updating UI with existing device settings
	public void onBritetixDeviceState(int type, int value, String data)
	{
		// Each state type drives one preference: the checked state is whether value equals that
		// setting's ON code, and a NOT_SUPPORTED value disables the preference without changing
		// it. For example, a voice-prompt report of NOT_SUPPORTED leaves the checkbox as it was,
		// but greyed out.
		switch (type)
		{
			case BritetixDeviceState.DEVICE_STATE_VOICE_PROMPTS:
				setBooleanValue(voiceGuidance, value == BritetixDeviceState.DEVICE_STATE_VOICE_PROMPTS_ON, value != BritetixDeviceState.DEVICE_STATE_VOICE_PROMPTS_NOT_SUPPORTED);
				break;
			case BritetixDeviceState.DEVICE_STATE_SOUND_MODE:
				setListValue(soundProfile, value, value != BritetixDeviceState.DEVICE_STATE_SOUND_MODE_NOT_SUPPORTED, false);
				break;
			case BritetixDeviceState.DEVICE_STATE_NDAVC:
				setBooleanValue(volumeControl, value == BritetixDeviceState.DEVICE_STATE_NDAVC_ON, value != BritetixDeviceState.DEVICE_STATE_NDAVC_NOT_SUPPORTED);
				break;
			case BritetixDeviceState.DEVICE_STATE_MUTE:
				setBooleanValue(tapToMute, value == BritetixDeviceState.DEVICE_STATE_MUTE_ON, value != BritetixDeviceState.DEVICE_STATE_MUTE_NOT_SUPPORTED);
				break;
			case BritetixDeviceState.DEVICE_STATE_MUTE_REMINDER:
				setBooleanValue(muteReminder, value == BritetixDeviceState.DEVICE_STATE_MUTE_REMINDER_ON, value != BritetixDeviceState.DEVICE_STATE_MUTE_REMINDER_NOT_SUPPORTED);
				break;
			case BritetixDeviceState.DEVICE_STATE_BUTTON_SWAP_FUNCTION:
				setListValue(callHandling, value, value != BritetixDeviceState.DEVICE_STATE_BUTTON_SWAP_FUNCTION_NOT_SUPPORTED, true);
				break;
			case BritetixDeviceState.DEVICE_STATE_VOICE_DIAL:
				setBooleanValue(voiceAssistant, value == BritetixDeviceState.DEVICE_STATE_VOICE_DIAL_ON, value != BritetixDeviceState.DEVICE_STATE_VOICE_DIAL_NOT_SUPPORTED);
				break;
			case BritetixDeviceState.DEVICE_STATE_LANGUAGE:
				// The device reports a numeric culture code, but the list holds hex strings, so
				// the code is converted. It is selected only if that hex value is among the
				// entries currently loaded; otherwise the list keeps its previous value. The label
				// switch below runs in both cases.
				FirmwareLanguage fwLang = FirmwareLanguage.fromCultureCode(value);
				boolean isFarsi = "0x0429".equalsIgnoreCase(fwLang.cultureCodeAsHex());
				if (voiceLanguage != null && voiceLanguage.findIndexOfValue(fwLang.cultureCodeAsHex()) != -1)
				{
					voiceLanguage.setValue(fwLang.cultureCodeAsHex());

				}
				setVoiceGuidanceAndControlLabel(isFarsi);
				break;
		}
	}

	@Override
	public void onReceive(final int type, final String data)
	{
		// The callback can arrive off the main thread, so the work is posted to the UI thread; any
		// primary-connection status other than "connected" closes the activity.
		Activity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (type == ServiceModule.TYPE_CONNECTION_PRIMARY && !"connected".equals(data))
						getActivity().finish();
				}
			});
	}

	//When the headset UI is changed, the corresponding device settings on the headset are updated.
	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		// Returning true lets the preference store the new value. A handler returning false
		// rejects it, and the stored value then changes only when a confirmation callback sets it
		// or the device reports it back.
		String key = preference.getKey();
		// process ListPreferences here
		if (preference instanceof ListPreference)
		{
			String strValue = value.toString();

			if (compare(key, R.string.device_settings_sound_profile))
			{
				// Sound profile values are integer strings and are sent to the device as a mode
				// number.
				int mode = Integer.valueOf(strValue);
				BritetixDeviceState.getInstance().updateSoundMode(mode);
			}
			else if (compare(key, R.string.device_settings_call_handling))
			{
				return onCallHandling(strValue);
			}
			else if (compare(key, R.string.device_settings_voice_language))
			{
				return onUpdateLanguage(strValue);
			}

		}
		else if (preference instanceof CheckBoxPreference)
		{
			boolean checked = (Boolean) value;
			if (compare(key, R.string.device_settings_voice_guidance))
			{
				// Checked sends type+1 and unchecked sends type+2. These are the same codes
				// onBritetixDeviceState reads back for this setting.
				int status = checked ? BritetixDeviceState.DEVICE_STATE_VOICE_PROMPTS_ON : BritetixDeviceState.DEVICE_STATE_VOICE_PROMPTS_OFF;
				BritetixDeviceState.getInstance().updateVoicePrompts(status);
			}
			else if (compare(key, R.string.device_settings_automatic_volume))
			{
				int status = checked ? BritetixDeviceState.DEVICE_STATE_NDAVC_ON : BritetixDeviceState.DEVICE_STATE_NDAVC_OFF;
				BritetixDeviceState.getInstance().updateNDAVC(status);
			}
			else if (compare(key, R.string.device_settings_mute_reminder))
			{
				int status = checked ? BritetixDeviceState.DEVICE_STATE_MUTE_REMINDER_ON : BritetixDeviceState.DEVICE_STATE_MUTE_REMINDER_OFF;
				BritetixDeviceState.getInstance().updateMuteReminder(status);
			}
			else if (compare(key, R.string.device_settings_tap_to_mute))
			{
				int status = checked ? BritetixDeviceState.DEVICE_STATE_MUTE_ON : BritetixDeviceState.DEVICE_STATE_MUTE_OFF;
				BritetixDeviceState.getInstance().updateMute(status);
			}
			else if (compare(key, R.string.device_settings_voice_assistant))
			{
				int status = checked ? BritetixDeviceState.DEVICE_STATE_VOICE_DIAL_ON : BritetixDeviceState.DEVICE_STATE_VOICE_DIAL_OFF;
				BritetixDeviceState.getInstance().updateVoiceDial(status);
			}
		}

		return true;
	}

	/**
	 * Picking the current language again returns true without any dialog. A different language
	 * opens a confirmation dialog and then a disclaimer dialog with a link. Confirming the
	 * disclaimer starts the firmware language change for the device whose id is stored under
	 * "connected_device_id", with -1 when none is stored. Cancelling does nothing.
	 */
	private boolean onUpdateLanguage(final String value)
	{
		if (!compare(voiceLanguage.getValue(), value))
		{
			DialogBuilder.showOkCancelNoTitleDialog(
					getActivity(),
					getString(R.string.Assist_Helena_91),
					new Runnable()
					{
						@Override
						public void run()
						{
							TextView bodyView = new TextView(getActivity());
							// Converts 5 dp to pixels for the current density, so the body gets 20
							// dp of horizontal and 5 dp of vertical padding.
							int padding = (int) ViewUtils.dpToPixels(5.0f, getActivity());
							bodyView.setPadding(4 * padding, padding, 4 * padding, padding);

							// The link is built as an HTML anchor, placed into the body text's
							// format argument and rendered by Html.fromHtml.
							String disclaimerLink = "<a href='" + getString(R.string.fw_disclaimer_link) + "'>" +
									getString(R.string.fw_disclaimer_link_title_a) + "</a>";
							bodyView.setText(Html.fromHtml(getString(R.string.fw_disclaimer_dialog_body_a, disclaimerLink)));

							// set link click listener which launches browser
							bodyView.setMovementMethod(LinkMovementMethod.getInstance());
							DialogBuilder.showOkCancelDialog(
									getActivity(),
									getString(R.string.fw_disclaimer_dialog_title),
									bodyView,
									getString(R.string.fw_disclaimer_dialog_ok),
									getString(R.string.fw_disclaimer_dialog_cancel),
									new Runnable()
									{
										@Override
										public void run()
										{
											BritetixDevices device = BritetixDevices
													.tryObtainFromNumericId(Preferences.getInt("connected_device_id", -1));

											FirmwareLanguage targetLanguage = FirmwareLanguage.fromCultureCodeAsHex(value);
											FirmwareUpdateActivity.startLanguageChange(getActivity(), device, targetLanguage);
										}
									},
									new Maybe<Runnable>(null));
						}
					});

			// Rejecting the change keeps the old language shown; the list is only updated when the
			// device reports its language.
			return false;
		}

		return true;
	}

	/**
	 * When tap-to-mute is checked, the change waits for a confirmation whose message depends on
	 * whether the new status is the ON code. Confirming writes the value and summary itself,
	 * because the rejected change was never stored.
	 */
	private boolean onCallHandling(String value)
	{
		if (!compare(callHandling.getValue(), value))
		{
			final int status = Integer.valueOf(value);
			if (tapToMute.isChecked())
			{
				DialogBuilder.showOkCancelNoTitleDialog(
						getActivity(),
						getString(status == BritetixDeviceState.DEVICE_STATE_BUTTON_SWAP_FUNCTION_ON ? R.string.Assist_Helena_169 : R.string.Assist_Helena_113),
						new Runnable()
						{
							@Override
							public void run()
							{
								setListValue(callHandling, status, true, true);
								BritetixDeviceState.getInstance().updateButtonSwapFunction(status);
							}
						});

				return false;
			}
			else
			{
				// The preference value has not been stored yet while this listener runs, so
				// getEntry would still give the old entry; the summary is looked up from the new
				// value instead.
				updateSummary(callHandling, value);
				BritetixDeviceState.getInstance().updateButtonSwapFunction(status);
			}
		}

		return true;
	}

	private void registerBroadcastReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(connectivityReceiver, filter);
	}

	/**
	 * Builds two parallel arrays in list order, so display name and hex culture code share an
	 * index; an empty list leaves the preference with no choices.
	 */
	private void initAvailableLanguages(AvailableFirmwareLanguages firmwareLanguages)
	{
		String[] entries = new String[firmwareLanguages.availableLanguages().size()];
		String[] entryValues = new String[firmwareLanguages.availableLanguages().size()];
		int i = 0;
		for (ValuePair<FirmwareLanguage, String> firmwareLanguage : firmwareLanguages.availableLanguages())
		{
			entries[i] = firmwareLanguage.second();
			entryValues[i] = firmwareLanguage.first().cultureCodeAsHex();
			i++;
		}
		voiceLanguage.setEntries(entries);
		voiceLanguage.setEntryValues(entryValues);
		// The change listener for the language list is attached here, so language edits are
		// handled only after a language list has arrived.
		voiceLanguage.setOnPreferenceChangeListener(this);
	}

	/**
	 * values and titles are array resource ids; getEntry returns the entry matching the current
	 * value, or null when none matches.
	 */
	private void initListPreference(ListPreference preference, int values, int titles, boolean setSummary)
	{
		if (preference != null)
		{
			preference.setEntryValues(values);
			preference.setEntries(titles);
			preference.setOnPreferenceChangeListener(this);

			if (setSummary)
				preference.setSummary(preference.getEntry());
		}
	}

	private void initSwitchPreference(CheckBoxPreference preference)
	{
		if (preference != null)
			preference.setOnPreferenceChangeListener(this);
	}

	/**
	 * Writes state as a decimal string, so that list's entry values must be decimal integers. When
	 * disabled, the current value is left as it is.
	 */
	private void setListValue(ListPreference preference, int state, boolean enabled, boolean updateSummary)
	{
		if (preference != null)
		{
			if (enabled)
			{
				preference.setValue(Integer.toString(state));
				if (updateSummary)
				{
					preference.setSummary(preference.getEntry());
				}
			}

			preference.setEnabled(enabled);
		}
	}

	/**
	 * When disabled, the checked state is left as it is and only the enabled flag changes.
	 */
	private void setBooleanValue(CheckBoxPreference preference, boolean checked, boolean enabled)
	{
		if (preference != null)
		{
			if (enabled)
			{
				preference.setChecked(checked);
			}

			preference.setEnabled(enabled);
		}
	}

	private void updateSummary(ListPreference preference, String value)
	{
		// Finds the entry title at the same index as value in the entry values.
		int idx = preference.findIndexOfValue(value);
		preference.setSummary(preference.getEntries()[idx]);
	}

	private boolean compare(String value1, int stringId)
	{
		return compare(value1, getString(stringId));
	}

	private boolean compare(String value1, String value2)
	{
		// TextUtils.equals treats two nulls as equal and compares non-null strings by content.
		return TextUtils.equals(value1, value2);
	}

	/**
	 * true picks the without-control title and footer; false restores the default title and the
	 * footer also set in onCreate.
	 */
	private void setVoiceGuidanceAndControlLabel(boolean withoutControl)
	{
		if (withoutControl)
		{
			voiceGuidance.setTitle(getResources().getString(R.string.device_settings_voice_guidance_without_control_header));
			voiceGuidance.setSummary(getResources().getString(R.string.device_settings_voice_guidance_without_control_footer));
		}
		else
		{
			voiceGuidance.setTitle(getResources().getString(R.string.Assist_Helena_72));
			voiceGuidance.setSummary(getResources().getString(R.string.device_settings_voice_guidance_footer_i));
		}
	}

	private TypedObserver<AvailableFirmwareLanguages> createFirmwareLanguagesObserver()
	{
		return new TypedObserver<AvailableFirmwareLanguages>()
		{
			@Override
			public void update(Maybe<AvailableFirmwareLanguages> maybe)
			{
				// An empty result is ignored, so the list keeps whatever entries it had before.
				if (maybe.hasValue())
				{
					initAvailableLanguages(maybe.value());
				}
			}
		};
	}

}
