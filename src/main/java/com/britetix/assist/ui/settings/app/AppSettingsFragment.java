/*
 * Builds the app settings list and wires up its actions. Location options always load; battery
 * options load only when the last known headset maps to a valid device with a battery level.
 * Clicking the clear-locations entry empties the stored map pins. Turning on automatic firmware
 * checks goes through a disclaimer dialog before the box is ticked.
 */
package com.britetix.assist.ui.settings.app;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.features.AboutAppFeature;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;
import com.lanvobex.lib.utils.DialogBuilder;

public class AppSettingsFragment extends PreferenceFragment {

	// ////////////////////////////////////////////////////////////////////////////////////////
	// /// CONSTANTS
	// ///

	@SuppressWarnings("unused")
	private static final String TAG = "AppSettingsFragment";

	// ///
	// /// CONSTANTS
	// ////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////////
	// /// MEMBER FUNCTIONS
	// ///
	
	public static PreferenceFragment instance() {
		return new AppSettingsFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// TYPE_HEADSET_ID is the data id of the last known Britetix product id
		final BritetixDevices lastFallbackDevice = BritetixDevices.tryObtainFromNumericId(
            HeadsetStatus.getInstance().getLastData(ServiceModule.TYPE_HEADSET_ID)
        );
		
		addPreferencesFromResource(R.xml.app_settings_location);
		// Writes the XML defaults into the default shared preferences; false skips rereading the
		// XML when defaults were set before.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.app_settings_location, false);
		
		// isValid is checked before hasBatteryLevel is called on the device; if either fails, the
		// battery entries are simply absent.
		if (BritetixDevices.isValid(lastFallbackDevice) && lastFallbackDevice.hasBatteryLevel()) {
			addPreferencesFromResource(R.xml.app_settings_battery);
			PreferenceManager.setDefaultValues(getActivity(), R.xml.app_settings_battery, false);
		}
		
		Preference clearLocationPreference = findPreference(getString(R.string.app_settings_clear_auto_saved_locations));
		// Each lookup is null-checked because an entry may be absent from the loaded XML.
		if (clearLocationPreference != null) {
			clearLocationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					clearLocationData();
					Toast.makeText(getActivity(),
							R.string.settings_app_locations_cleared, Toast.LENGTH_SHORT).show();
					// Returning true marks the click as handled.
					return true;
				}
			});
		}
		
		Preference restrictedDownloadPreference = findPreference(getString(R.string.app_settings_restricted_download_to_wifi));
		if (restrictedDownloadPreference != null) {
			restrictedDownloadPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Accepts every new value unchanged.
					return true;
				}
			});
		}
		
		final CheckBoxPreference automaticFirmwareCheckPreference = (CheckBoxPreference) findPreference(
				getString(R.string.app_settings_automatic_firmware_check));
		if (automaticFirmwareCheckPreference != null) {
			automaticFirmwareCheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Only switching on needs the disclaimer; switching off falls through to
					// return true and is stored at once.
					if ((Boolean)newValue) {
						TextView firmwareDisclaimer = new TextView(getActivity());
						// Padding is 5 dp converted to pixels, with four times that on the sides.
						// At 10 px per 5 dp, that is 40 px left and right and 10 px top and
						// bottom.
						int paddingSize = (int)ViewUtils.dpToPixels(5.0F, getActivity());
						firmwareDisclaimer.setPadding(paddingSize*4,
								paddingSize, paddingSize*4, paddingSize);
						
						// The anchor is built from the link and its title string and passed into
						// the dialog body format; LinkMovementMethod makes it tappable.
						String htmlLink = "<a href='" + getString(R.string.fw_disclaimer_link) + "'>" + 
								getString(R.string.fw_disclaimer_link_title_a) + "</a>";
						
						firmwareDisclaimer.setText(Html.fromHtml(getString(
								R.string.fw_auto_disclaimer_dialog_body_a,
								htmlLink)));
						firmwareDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
						DialogBuilder.showOkCancelDialog(getActivity(),
								getString(R.string.fw_disclaimer_dialog_title),
								firmwareDisclaimer,
								getString(R.string.fw_disclaimer_dialog_ok),
								getString(R.string.fw_disclaimer_dialog_cancel),
								new Runnable() {
						
							@Override
							public void run() {
								// This Runnable stores the setting and ticks the box itself, since
								// the change listener returned false and rejected the original
								// click.
								Preferences.setEnabled(getString(R.string.app_settings_automatic_firmware_check),
										true);
								automaticFirmwareCheckPreference.setChecked(true);
							}
						}, new Maybe<Runnable>(null));
						// the preference is only checked once the user confirms the dialog
						return false;
					}
					return true;
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void clearLocationData() {
		// Deletes every record from the map pin store inside one transaction.
		DataStore db = DataStore.getDB("db_map_pins");
		db.startTransaction();
		for (DataRecord record : db.getRecords()) {
			db.deleteRecord(record);
		}
		db.endTransaction(true);
	}
	// ///
	// /// END OF MEMBER FUNCTIONS
	// ////////////////////////////////////////////////////////////////////////////////////////

	private static final AboutAppFeature featureAboutApp = new AboutAppFeature();

}
