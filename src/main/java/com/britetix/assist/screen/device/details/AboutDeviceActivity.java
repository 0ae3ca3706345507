/*
 * Shows a device's name, firmware version and Bluetooth address. The heading and labels come from
 * the device id in the launch intent, and the version comes from BritetixFirmware whenever it
 * reports a change. The address comes from BritetixDeviceState, which answers the
 * checkStatus(-1000) request made on every resume through onBritetixDeviceState. Both listeners
 * are registered in onResume and removed in onPause, so updates reach the screen only while it is
 * in the foreground.
 */
package com.britetix.assist.screen.device.details;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.screen.MasterActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.Devices;

public class AboutDeviceActivity extends MasterActivity implements BritetixFirmware.OnChangeListener, BritetixDeviceState.OnBritetixDeviceState
{
	private TextView deviceName;
	private TextView deviceVersion;
	private TextView deviceAddress;
	
	public static void start(Context context, int id)
	{
		Intent intent = new Intent(context, AboutDeviceActivity.class);
		intent.putExtra("device_id", id);
		context.startActivity(intent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		suppressSettingsMenu();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_activity);
		initUI();
		if (getIntent() != null)
		{
			// A missing extra yields -1, which is still passed on to Devices.getDeviceName.
			int id = getIntent().getIntExtra("device_id", -1);
			updateDeviceName(id);
		}
		
		// Fills in whatever version BritetixFirmware already holds; later changes arrive through
		// onBritetixFirmwareChange.
		updateVersionText();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		BritetixFirmware.getInstance().registerListener(this);
		BritetixDeviceState.getInstance().registerListener(this);
		// Requests the value that comes back in onBritetixDeviceState with type -1000.
		BritetixDeviceState.getInstance().checkStatus(-1000);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		BritetixFirmware.getInstance().unregisterListener(this);
		BritetixDeviceState.getInstance().unregisterListener(this);
	}
	
	@Override
	public void onBritetixFirmwareChange()
	{
		updateVersionText();
	}
	
	@Override
	public void onBritetixDeviceState(int type, int value, String strVal)
	{
		switch (type)
		{
			// Only the reply to the -1000 request is handled, and its string is used as a
			// Bluetooth address; any other type is ignored.
			case -1000:
				updateDeviceName(strVal);
				break;
			default:
		}
	}
	
	private void initUI()
	{
		deviceName = (TextView) findViewById(R.id.about_device_name_info);
		deviceVersion = (TextView) findViewById(R.id.about_device_version_info);
		deviceAddress = (TextView) findViewById(R.id.about_device_address_info);
	}
	
	private void updateDeviceName(int id)
	{
		// Heading
		String deviceName = Devices.getDeviceName(this, id, false);
		// The device name is formatted into the heading string; this overload only sets the
		// heading and labels, not the value fields.
		getSupportActionBar().setTitle(getString(R.string.Assist_Helena_67, deviceName));
		// Labels
		((TextView) findViewById(R.id.about_device_name)).setText(getString(com.baidu.navisdk.R.id.nsdk_rg_space_search_service_area_btn, deviceName));
		((TextView) findViewById(R.id.about_device_address)).setText(getString(com.baidu.navisdk.R.id.nsdk_rg_space_search_layout_service_area, deviceName));
		((TextView) findViewById(R.id.about_device_version)).setText(getString(com.baidu.navisdk.R.id.nsdk_rg_space_search_service_area_tv, deviceName));
	}
	
	private void updateVersionText()
	{
		// Can be called from a non-UI thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String version = BritetixFirmware.getInstance().getOldVersion();
				// A null or empty version leaves the text from the layout unchanged.
				if (!TextUtils.isEmpty(version))
				{
					deviceVersion.setText(version);
				}
			}
		});
	}
	
	private void updateDeviceName(final String deviceNameVal)
	{
		// Can be called from a non-UI thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				deviceAddress.setText(deviceNameVal);
				// Get the BluetoothDevice object
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				// getRemoteDevice expects a hardware address such as "00:11:22:AA:BB:CC" and
				// throws IllegalArgumentException for anything else, so the type -1000 string must
				// have that form.
				BluetoothDevice btDevice = btAdapter.getRemoteDevice(deviceNameVal);
				deviceName.setText(btDevice.getName());
			}
		});
	}
}
