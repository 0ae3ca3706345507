/*
 * Hub screen for one connected device, showing its image and name, a firmware update entry and
 * links to usage help, settings, the manual, the about screen and a reset prompt. currentState is
 * set to 10001 when a downloaded update exists. Otherwise it is 10004 when the automatic firmware
 * check preference is on and 10002 when it is off, and it is handed to FirmwareUpdateActivity. The
 * firmware listener lives from onCreate to onDestroy, while the headset listener and the
 * connectivity receiver live from onResume to onPause. Firmware changes and connectivity
 * broadcasts refresh the update area on the main thread, and a headset disconnect closes the
 * screen.
 */
package com.britetix.assist.screen.device.details;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.screen.MasterActivity;
import com.britetix.assist.screen.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.screen.manual.ManualMenuActivity;
import com.britetix.assist.screen.settings.SettingsActivity;
import com.britetix.assist.util.IO;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.DeviceHelper;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.utils.DialogBuilder;

public class DeviceDetailsActivity extends MasterActivity implements HeadsetStatus.HeadsetStatusListener, BritetixFirmware.OnChangeListener
{
	private int currentState;
	/**
	 * Id of the device on screen. It starts at 0, so a first id of 0 counts as already shown in
	 * updateDeviceDetails and the title and image keep their layout values.
	 */
	private int currentDevice;
	
	/**
	 * One instance is kept so the object registered in onResume is the same one unregistered in
	 * onPause.
	 */
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	
	public static void startForResult(Activity activity, int id)
	{
		Intent intent = new Intent(activity, DeviceDetailsActivity.class);
		intent.putExtra("device_id", id);
		activity.startActivityForResult(intent, 10011);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.device_details_activity);
		
		// Registered here and removed in onDestroy, so firmware changes still refresh the screen
		// while it is paused.
		BritetixFirmware.getInstance().registerListener(this);
		
		if (getIntent() != null)
		{
			int id = getIntent().getIntExtra("device_id", -1);
			updateDeviceDetails(id);
		}
		
		updateFirmwareDetails();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		HeadsetStatus.getInstance().unregisterListener(this);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this relies on registerBroadcastReceiver having run in the matching
		// onResume.
		unregisterReceiver(connectivityReceiver);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A downloaded update (10001) is kept. Otherwise the preference is read again on each
		// resume, so a change made while away takes effect.
		if (currentState != 10001)
		{
			if (Preferences.isEnabled(R.string.app_settings_automatic_firmware_check, false))
			{
				currentState = 10004;
			}
			else
			{
				currentState = 10002;
			}
		}
		
		HeadsetStatus.getInstance().registerListener(this);
		registerBroadcastReceiver();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		BritetixFirmware.getInstance().unregisterListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code. A 10011 result from a child screen is
		// passed to this screen's caller, and this screen closes too, so one close unwinds the
		// chain. 200015 gets its own message, the listed codes get a general error, and any other
		// code is ignored.
		switch (resultCode)
		{
			case 10011:
				setResult(10011);
				finish();
				break;
			
			case 200015:
				Toast.makeText(this, getString(R.string.Assist_Helena_58), Toast.LENGTH_LONG).show();
				break;
			
			case 200011:
			case 200012:
			case 200013:
			case 200014:
			case 200016:
			case 200017:
			case 200018:
			case 200019:
				String errorString = getResources().getString(R.string.firmware_update_error_general);
				Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
				break;
		}
	}
	
	@Override
	public void onReceive(final int messageType, final String message)
	{
		// Can be called from a non-UI thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch (messageType)
				{
					case 1000:
						// If there's no headset connection available, close this screen
						if (!"connected".equals(message))
						{
							finish();
						}
						break;
				}
			}
		});
	}
	
	@Override
	public void onBritetixFirmwareChange()
	{
		// Can be called from a non-UI thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateFirmwareDetails();
			}
		});
	}
	
	public void onFirmwareUpdate(View v)
	{
		FirmwareUpdateActivity.startForResult(this, currentState, currentDevice, null);
	}
	
	public void openHowToUse(View v)
	{
		HowToUseActivity.start(this);
	}
	
	public void openDeviceDetails(View v)
	{
		SettingsActivity.startForResult(this, 10001, currentDevice);
	}
	
	public void openDeviceManual(View v)
	{
		int device = currentDevice;
		ManualMenuActivity.startWithSpecifiedDevice(this, DeviceHelper.getManualResource(device));
	}
	
	public void openAboutDevice(View v)
	{
		AboutDeviceActivity.start(this, currentDevice);
	}
	
	public void onResetDevice(View v)
	{
		// The toast is shown and the OK/Cancel dialog opens at once; pressing OK only shows a
		// notification dialog.
		Toast.makeText(this, "Not available yet", Toast.LENGTH_LONG).show();
		
		final String deviceName = Devices.getDeviceName(this, currentDevice, true);
		DialogBuilder.showOkCancelDialog(
				this,
				getString(R.string.Assist_Helena_68, deviceName),
				getString(com.baidu.navisdk.R.id.pickpoint_title_layout),
				new Runnable()
				{
					public void run()
					{
						DialogBuilder.showNotificationDialog(
								DeviceDetailsActivity.this,
								getString(R.string.Assist_Helena_68, deviceName),
								getString(com.baidu.navisdk.R.id.nsdk_rg_space_search_layout_resume_nav, deviceName));
					}
				});
	}
	
	private void updateDeviceDetails(int pId)
	{
		if (currentDevice != pId)
		{
			String deviceName = Devices.getDeviceName(this, pId, false);
			// Without a name, the title and texts keep their previous values, but the image and
			// currentDevice are still updated.
			if (!TextUtils.isEmpty(deviceName))
			{
				getSupportActionBar().setTitle(deviceName);
				
				((TextView) findViewById(R.id.about_device_text)).setText(getString(R.string.Assist_Helena_67, deviceName));
				((TextView) findViewById(R.id.reset_device)).setText(getString(R.string.Assist_Helena_68, deviceName));
			}
			
			ImageView deviceImage = (ImageView) findViewById(R.id.connected_device_image);
			deviceImage.setImageResource(DeviceHelper.getDeviceResource(pId));
			currentDevice = pId;
		}
	}
	
	private void updateFirmwareDetails()
	{
		// Firmware update available UI
		boolean newUpdate = BritetixFirmware.getInstance().isUpdateDownloaded();
		
		if (newUpdate)
		{
			currentState = 10001;
		}
		else if (Preferences.isEnabled(R.string.app_settings_automatic_firmware_check, false))
		{
			currentState = 10004;
		}
		else
		{
			currentState = 10002;
		}
		
		TextView updateAvailable = (TextView) findViewById(R.id.firmware_update_available);
		updateAvailable.setText(newUpdate ? getString(R.string.Assist_Helena_57) : getString(R.string.Assist_Helena_63));
		updateAvailable.setTextColor(getResources().getColor(newUpdate ? R.color.red : R.color.light_grey));
		
		Drawable drawable = getResources().getDrawable(newUpdate ? com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_front_s : com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_front);
		
		ImageView imageView = (ImageView) findViewById(R.id.firmware_update_image);
		imageView.setImageDrawable(drawable);
		
		// A downloaded update can be offered without a network, so 10001 keeps the area active
		// offline. For example, offline with nothing downloaded gives enabled false, so the area
		// is not clickable and has alpha 0.5.
		boolean enabled = IO.isConnectedToInternet(this) || currentState == 10001;
		View updateHolder = findViewById(R.id.firmware_update_area);
		updateHolder.setClickable(enabled);
		updateHolder.setAlpha(enabled ? 1.0f : 0.5f);
	}
	
	private void registerBroadcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);
	}
	
	private class ConnectivityReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					// Each connectivity broadcast reruns the full refresh, so the update area's
					// enabled state follows the network.
					updateFirmwareDetails();
				}
			});
			
		}
	}
}
