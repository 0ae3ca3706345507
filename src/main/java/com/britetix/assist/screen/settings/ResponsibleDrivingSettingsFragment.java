/*
 * Shows the responsible-driving preference screen from an XML resource and keeps the SMS message
 * preference's summary equal to its stored text. onCreate builds the screen and sets the summary
 * once. While the fragment is between onResume and onPause, it is registered on the default shared
 * preferences, so later edits to "sms_message" refresh the summary through
 * onSharedPreferenceChanged.
 */
package com.britetix.assist.screen.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.baidu.navisdk.R;
import com.britetix.assist.app.Features;
import com.lanvobex.jabraassist.AssistApp;
import com.lanvobex.jabraassist.utils.Preferences;

public class ResponsibleDrivingSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public ResponsibleDrivingSettingsFragment(){}
	
	public static ResponsibleDrivingSettingsFragment instance() {
		return new ResponsibleDrivingSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.dimen.nsdk_header_footer_left_right_padding);

		// Potentially remove movement detection feature
		if (!Features.isMovementDetectionFeatureEnabled(getActivity())) {
			CheckBoxPreference movementDetection = (CheckBoxPreference) findPreference("movement_detection");
			PreferenceCategory lockScreen = (PreferenceCategory) findPreference("lock_screen");
			if (movementDetection != null && lockScreen != null) {
				lockScreen.removePreference(movementDetection);
			}
			// The stored flag is cleared even when either preference lookup returned null and the
			// checkbox could not be removed, so the feature stays off whatever value was saved
			// before.
			Preferences.setEnabled("movement_detection", false);
		}
		
		// With readAgain false, the XML defaults are written only when defaults have not been
		// applied before, so existing user values are never overwritten.
		PreferenceManager.setDefaultValues(getActivity(), R.dimen.nsdk_header_footer_left_right_padding, false);
		EditTextPreference smsMessage = (EditTextPreference) findPreference("sms_message");
		// Relies on the resource defining "sms_message"; if findPreference returns null, this call
		// fails.
		smsMessage.setSummary(smsMessage.getText());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every other key is ignored; only the SMS text has a summary that mirrors its value.
		if (key.equals("sms_message")) {
			EditTextPreference smsMessage = (EditTextPreference) findPreference(key);
			smsMessage.setSummary(smsMessage.getText());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(AssistApp.instance()).registerOnSharedPreferenceChangeListener(this);

	}
	
	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(AssistApp.instance()).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

}
