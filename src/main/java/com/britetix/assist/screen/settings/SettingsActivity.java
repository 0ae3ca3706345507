/*
 * Hosts one of three preference screens, chosen by an int extra, and sets the action bar title to
 * match. start launches the app or responsible-driving screen normally. startForResult also passes
 * a device id and uses DEVICE_SETTINGS as the request code. onCreate swaps the chosen fragment
 * into the content frame. onActivityResult passes close code 10011 back to its own caller, and
 * shows a toast for the firmware-failure codes.
 */
package com.britetix.assist.screen.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.britetix.assist.screen.MasterActivity;
import com.lanvobex.jabraassist.R;

/**
 * Settings activity to represent application settings and device settings.
 * 
 * To load settings activity:
 *  - load application settings (default behavior). startActivity(...)
 *  - load device settings.  startActivityForResult(...)
 */
public class SettingsActivity extends MasterActivity {

	/**
	 * These values are the SETTINGS_STATE extra that picks the fragment; DEVICE_SETTINGS also
	 * serves as the request code in startForResult.
	 */
	public static final int APP_SETTINGS = 10002;
	public static final int DEVICE_SETTINGS = 10001;
	public static final int RD_SETTINGS = 10003;
	
	private static final String SETTINGS_STATE = "settings_state";
	
	private String title;	
	private PreferenceFragment fragment;
	
	public static void start(Context context, int settingsState) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(SETTINGS_STATE, settingsState);
		context.startActivity(intent);
	}
	
	public static void startForResult(Activity context, int settingsState, int deviceId) {
		Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra(SETTINGS_STATE, settingsState);
		intent.putExtra("device_id", deviceId);
		context.startActivityForResult(intent, DEVICE_SETTINGS);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		suppressSettingsMenu();
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.app_settings_activity);
		
		// A missing extra falls back to APP_SETTINGS, so a plain start without a state shows the
		// application settings.
		int settings = getIntent().getIntExtra(SETTINGS_STATE, APP_SETTINGS); 
		switch (settings) {
			case DEVICE_SETTINGS:
				// If "device_id" is absent, the fragment gets -1.
				fragment = DeviceSettingsFragment.instance(getIntent().getIntExtra("device_id", -1));
		        title = getResources().getString(R.string.device_settings_page_title_i);
				break;

			case APP_SETTINGS:
				fragment = AppSettingsFragment.instance();
				title = getResources().getString(R.string.menu_settings);
				break;
				
			case RD_SETTINGS:
				fragment = ResponsibleDrivingSettingsFragment.instance();
				title = getResources().getString(R.string.panel_guide_opt_rd);
				break;
		}
			
		FragmentManager fm = getFragmentManager();
		FragmentTransaction tr = fm.beginTransaction();
		// commitAllowingStateLoss does not throw if the state was already saved, but the
		// replacement can be lost if the activity is later restored.
		tr.replace(R.id.upp_settings_content_frame, fragment).commitAllowingStateLoss();
		getSupportActionBar().setTitle(title);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode, not requestCode, so any child activity returning these
		// codes triggers the same handling.
		switch(resultCode) {
			case 10011:{
				// Closing device settings and return back.
				setResult(10011);
				finish(); 
				break;
			}

			// Both codes fall through to one shared error toast.
			case 10013:
			case 200012:
				// Firmware update failed. Display an error message.
				Toast.makeText(this, getResources().getString(R.string.firmware_update_error_general), Toast.LENGTH_LONG).show();
				break;
		}
	}
}
