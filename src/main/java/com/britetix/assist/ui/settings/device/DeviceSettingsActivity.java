/*
 * Device settings screen for one device, whose id travels in the "device_id" intent extra into the
 * fragment. It also relays firmware update outcomes from activities it launches. Failures show a
 * toast, and a completed upgrade is passed back to its own caller before the activity closes.
 */
package com.britetix.assist.ui.settings.device;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.ui.settings.SettingsActivity;
import com.lanvobex.jabraassist.R;

public final class DeviceSettingsActivity extends SettingsActivity {
	public static void startForResult(final Activity context,
			final int requestCode, final int deviceId) {
		Intent intent = new Intent(context, DeviceSettingsActivity.class);
		intent.putExtra("device_id", deviceId);
		context.startActivityForResult(intent, requestCode);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// //// PROTECTED METHODS IMPLEMENTATION - START
	// ///

	@Override
	protected String title() {
		return this.getResources().getString(
				R.string.device_settings_page_title_i);
	}
	
	@Override
	protected PreferenceFragment fragment() {
		// -1 is the fallback id when the extra is missing, for example when the activity was
		// launched without startForResult.
		return EclipseDeviceSettingsFragment.instance(getIntent()
				.getIntExtra("device_id", -1));
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code alone, whatever the request code.
		switch (resultCode) {
		case BritetixFirmware.FIRMWARE_ERROR_DOWNLOAD_FAILED:
		case FirmwareUpdateActivity.FIRMWARE_UPGRADE_FAILED:
			// firmware update failed
			Toast.makeText(this,
					getResources().getString(R.string.firmware_update_error_general),
					Toast.LENGTH_LONG).show();
			break;
		case FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED:
			// pass the result on to the caller
			setResult(FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED);
			finish();
			break;
		default:
			break;
		}
	}

}
