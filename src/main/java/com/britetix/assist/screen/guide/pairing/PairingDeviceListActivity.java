/*
 * Lists fixed headset models and starts a help flow for the tapped one: a manual page for four
 * speakerphones, otherwise PairingActivity under request code 1. The tapped device is kept, by
 * resource id across recreation, so a pairing result of LAUNCH_NFC_PAIRING or
 * LAUNCH_BLUETOOTH_PAIRING can relaunch pairing for it.
 */
package com.britetix.assist.screen.guide.pairing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.screen.MasterActivity;
import com.britetix.assist.screen.manual.ManPageActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.DeviceHelper;
import com.lanvobex.jabraassist.utils.FontSetter;
import com.lanvobex.jabraassist.utils.MultiClickPrevent;

import java.util.ArrayList;

public class PairingDeviceListActivity extends MasterActivity {

	public static final String CLASS_NAME = "PairingMenuActivity";

	/**
	 * Result codes a pairing screen returns to ask this list to relaunch PairingActivity;
	 * PairingFragment's retry sends the NFC one.
	 */
	public static final int LAUNCH_NFC_PAIRING = 20130;
	public static final int LAUNCH_BLUETOOTH_PAIRING = 20132;

	/**
	 * Row model whose id is the device name's string resource id, used both for display and as the
	 * guide id passed on.
	 */
	private class Device {
		public String title;
		public int id;

		Device(int id) {
			this.title = getString(id);
			this.id = id;
		}
	}

	private ArrayList<Device> deviceList = new ArrayList<Device>();

	/**
	 * Set on tap and restored from saved state; onActivityResult reads it to relaunch pairing.
	 */
	private Device selectedDevice;

	public static void start(Context context) {
		context.startActivity(new Intent(context, PairingDeviceListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		suppressSettingsMenu();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_menu_activity);
		getSupportActionBar().setTitle(R.string.pairing_connect_to);
		ListView listView = (ListView) findViewById(R.id.manual_listview);
		listView.setAdapter(listAdapter);
		initDeviceList();
		if (savedInstanceState != null) {
			// Android resource ids are never 0, so a missing key leaves selectedDevice null.
			int selectedId = savedInstanceState.getInt("selectedDeviceId", 0);
			for (Device device : deviceList) {
				if (device.id == selectedId) {
					selectedDevice = device;
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedDevice != null) {
			outState.putInt("selectedDeviceId", selectedDevice.id);
		}
	}

	private void initDeviceList() {
		// The order added here is the order shown in the list.
		deviceList.add(new Device(R.string.headset_helena));
		deviceList.add(new Device(R.string.headset_charlie));
		deviceList.add(new Device(R.string.headset_classic));
		deviceList.add(new Device(R.string.headset_mini));
		deviceList.add(new Device(R.string.headset_stealth));
		deviceList.add(new Device(R.string.headset_storm));
		deviceList.add(new Device(R.string.headset_style));
		deviceList.add(new Device(R.string.headset_drive));
		deviceList.add(new Device(R.string.headset_freeway));
		deviceList.add(new Device(R.string.headset_streamer));
		deviceList.add(new Device(R.string.headset_tour));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logg.d("Pairing", "PairingDeviceListActivity.onActivityResult("+requestCode + ", " + resultCode + ", data)");

		switch (requestCode) {
		case 1:
			switch (resultCode) {
			// Result code 1 closes this list as well; the two LAUNCH codes start pairing again for
			// selectedDevice.
			case 1:
				finish();
				break;
			case LAUNCH_BLUETOOTH_PAIRING:
			case LAUNCH_NFC_PAIRING:
				// Only LAUNCH_NFC_PAIRING asks for NFC; the Bluetooth code passes false.
				boolean nfcEnabled = resultCode == LAUNCH_NFC_PAIRING;
				PairingActivity.startForResult(this, selectedDevice.id, nfcEnabled);
				break;
			}
			break;
		}
	}

	private void startPairing(Device device) {
		// Four speakerphone models map by fixed index into a string array of manual page links;
		// for example headset_drive takes element 1 and opens that page instead of the pairing
		// guide.
		String[] speakerphoneLinks = getResources().getStringArray(com.baidu.navisdk.R.array.nsdk_rg_space_catalog_id);
		String url = "";

		switch (device.id) {
		case R.string.headset_tour:
			url = speakerphoneLinks[0];
			break;
		case R.string.headset_drive:
			url = speakerphoneLinks[1];
			break;
		case R.string.headset_freeway:
			url = speakerphoneLinks[2];
			break;
		case R.string.headset_streamer:
			url =speakerphoneLinks[3];
			break;
		}

		if (TextUtils.isEmpty(url)) {
			// Every other model keeps an empty url and starts PairingActivity with NFC requested,
			// which still applies only for a Helena on an NFC phone.
			PairingActivity.startForResult(this, device.id, true);
		} else {
			ManPageActivity.start(this, url, device.title, null, false);
		}
	}

	private class PairingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int i) {
			return deviceList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches a holder only for new rows; recycled views reuse their holder
			// from the tag.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.manual_listitem, null);
				holder = new ViewHolder();
				holder.deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
				holder.title = (TextView) view.findViewById(R.id.manual_man_page_title);
				holder.data = view.findViewById(R.id.manual_man_page_data);
				view.setTag(holder);
				FontSetter.setRobotoLight(view);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Device device = (Device) getItem(position);
			if (device != null) {
				holder.title.setText(device.title);
				holder.deviceIcon.setImageDrawable(getResources().getDrawable(DeviceHelper.getDeviceIcon(device.id)));
				// Replaced on every bind, so a recycled row's click picks the device now shown.
				holder.device = device;
				holder.data.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Taps that MultiClickPrevent.clickTest rejects are ignored.
						if (MultiClickPrevent.clickTest()) {
							selectedDevice = holder.device;
							if (selectedDevice != null) {
								startPairing(selectedDevice);
							}
						}
					}
				});
			}
			return view;
		}

		private class ViewHolder {
			View data;
			ImageView deviceIcon;
			TextView title;
			Device device;
		}
	}

	/**
	 * Created with the activity object, so it exists before onCreate sets it on the list.
	 */
	private PairingAdapter listAdapter = new PairingAdapter();
}
