/*
 * Main screen that switches between connected and disconnected views, showing the device name, a
 * firmware-update image and feature tiles. HeadsetStatus and firmware listeners live from onCreate
 * to onDestroy, and the device-state listener from onResume to onPause. Type 1000 events update
 * the views, log analytics on changes and schedule a battery poll. Type 9002 events store the
 * device kind and id in Preferences, where the tile, name and Helena checks read them. Launched
 * with the stop extra, it disables the service and closes instead.
 */
package com.britetix.assist.screen.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.assist.app.AppVariant;
import com.britetix.assist.app.OnlineEndpoints;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.screen.GooglePlayServicesTestActivity;
import com.britetix.assist.screen.MasterActivity;
import com.britetix.assist.screen.device.details.DeviceDetailsActivity;
import com.britetix.assist.screen.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.britetix.assist.screen.guide.pairing.PairingDeviceListActivity;
import com.britetix.assist.screen.manual.ManualMenuActivity;
import com.britetix.assist.screen.settings.SettingsActivity;
import com.britetix.assist.ui.Router;
import com.lanvobex.jabraassist.AssistApp;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.MultiClickPrevent;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.jabraassist.utils.VersionChecker;
import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.lib.utils.DialogBuilder;

public class MainActivity extends MasterActivity implements HeadsetStatus.HeadsetStatusListener, BritetixFirmware.OnChangeListener, BritetixDeviceState.OnBritetixDeviceState {

	/**
	 * Extra parameter to API that instructs API to finish application.
	 */
	private static final String STOP_APPLICATION = "stop_application";

	private ConnectedView connectedView;
	private View disconnectedView;
	private boolean connected = false;
	/**
	 * Starting equal to connected (false) means an initial disconnected event logs nothing, and
	 * the first connect does.
	 */
	private boolean connectedAnalyticsFilter = connected;
	private Devices.Device device;
	private GoToMarket goToMarket = new GoToMarket();
	private DoNotGoToMarket doNotGoToMarket = new DoNotGoToMarket();

	public static void start(Context context) {
		context.startActivity(getStartIntent(context));
	}

	public static Intent getStartIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	/**
	 * Clears the task and relaunches this activity with STOP_APPLICATION, so onCreate disables the
	 * service and finishes.
	 */
	public static void finish(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(STOP_APPLICATION, true);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		suppressHomeButton();
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(STOP_APPLICATION, false)) {
			AppLog.msg("Finishing application");
			BritetixServiceUtils.disableService(this);
			// In this branch no layout is set and no listeners are registered; calling finish in
			// onCreate sends the activity to onDestroy without onResume.
			finish();
		} else {
			verifyBritetixServiceVersion();
			setContentView(R.layout.main_activity);

			disconnectedView = findViewById(R.id.disconnected_device_view);
			connectedView = (ConnectedView) findViewById(R.id.connected_device_view);

			HeadsetStatus.getInstance().registerListener(this);
			BritetixFirmware.getInstance().registerListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HeadsetStatus.getInstance().unregisterListener(this);
		BritetixFirmware.getInstance().unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the cached status instead of the connected field, which only type 1000 callbacks
		// set; checkBatteryLevel still uses the field.
		updateConnectedStatus(isConnected());
		BritetixDeviceState.getInstance().registerListener(this);
		checkBatteryLevel();
		updateTiles();
	}

	private boolean isConnected() {
		String connStatus = HeadsetStatus.getInstance().getLastData(1000);
		// TextUtils.equals handles null, so a missing status counts as disconnected.
		boolean status = TextUtils.equals("connected", connStatus);
		return status;
	}

	@Override
	protected void onPause() {
		super.onPause();
		BritetixDeviceState.getInstance().unregisterListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10011 is the code SettingsActivity passes back when device settings close.
		switch (resultCode) {
			case 10011 :
				DialogBuilder.showNotificationDialog(MainActivity.this, getString(R.string.Assist_Helena_63), getString(R.string.Assist_Helena_54));
				break;
		}
	}

	@Override
	public void onReceive(final int type, final String data) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (type) {
					case 1000 :
						connected = TextUtils.equals("connected", data);
						// Only the view updates are skipped while finishing; analytics and the
						// battery poll still run.
						if (!isFinishing()) {
							updateConnectedStatus(connected);
							updateFirmwareInfo();
						}

						// Connect and disconnect are tracked only on a change; repeated identical
						// events are filtered.
						if (connected != connectedAnalyticsFilter) {
							connectedAnalyticsFilter = connected;
							String headset = Devices.getDeviceName(AssistApp.instance(), getConnectedDeviceId(), false);
							String firmware = BritetixFirmware.getInstance().getOldVersion();
							if (connected) {
								AssistApp.analytics().trackConnected(headset, firmware, "", "");
							} else {
								AssistApp.analytics().trackDisconnected(headset, firmware, "", "");
							}
						}

						checkBatteryLevel();
						break;

					case 9002 :
						// Unknown ids give null and store nothing; a known device means data is
						// treated as a numeric id.
						device = Devices.getDevice(data);
						if (device != null) {
							Preferences.setEnabled("connected_device_is_headset", device.headset);
							Preferences.setInt("connected_device_id", Integer.parseInt(data));
							// These flags are set to 1 and never reset here, so the tiles that
							// depend on them stay after a disconnect.
							Preferences.setInt(device.headset ? "HEADSET_WAS_CONNECTED" : "SPEAKERPHONE_WAS_CONNECTED", 1);
							updateTiles();
						}
						break;
				}

			}
		});

	}

	@Override
	public void onBritetixDeviceState(int type, int value, String bluetoothAddress) {
		switch (type) {
			// -1000 is the same type checkBatteryLevel requests; -1099 is skipped, and the null
			// check covers the stop path where no layout exists.
			case -1000 :
				if (connectedView != null && value != -1099) {
					connectedView.updateBatteryLevel(value);
				}
				break;
		}
	}

	@Override
	public void onBritetixFirmwareChange() {
		updateFirmwareInfo();
	}

	/**
	 * Click handler for "Connected device" premise.
	 */
	public void onConnection(View v) {

		// When connected, only a Helena device opens details and other devices ignore the tap.
		// When disconnected, MultiClickPrevent blocks rapid repeat taps.
		if (connected) {
			if (isHelena()) {
				DeviceDetailsActivity.startForResult(this, getConnectedDeviceId());
			}
		} else if (MultiClickPrevent.clickTest()) {
			PairingDeviceListActivity.start(this);
		}
	}

	/**
	 * Click handler for "Find my Britetix" tile.
	 */
	public void findMyBritetix(View v) {
		// The first tap always shows the guide and sets the flag; later taps open the FMJ check
		// only once a headset has been recorded.
		if (hasHeadsetConnected() && Preferences.isEnabled("guide_fmj_shown")) {
			GooglePlayServicesTestActivity.start(this, "FMJ");
		} else {
			GuideFragmentActivity.start(this, "guide_fmj");
			Preferences.setEnabled("guide_fmj_shown", true);
		}
	}

	/**
	 * Click handler for "Find my car" tile.
	 */
	public void findMyCar(View v) {
		if (hasSpeakerPhoneConnected() && Preferences.isEnabled("guide_fmc_shown")) {
			GooglePlayServicesTestActivity.start(this, "FMC");
		} else {
			GuideFragmentActivity.start(this, "guide_fmc");
			Preferences.setEnabled("guide_fmc_shown", true);
		}
	}

	/**
	 * Click handler for "Manuals" tile.
	 */
	public void viewManuals(View v) {
		ManualMenuActivity.start(this);
	}

	/**
	 * Click handler for "Responsible driving" tile.
	 */
	public void onResponsiveDriving(View v) {
		if (hasSpeakerPhoneConnected() && Preferences.isEnabled("guide_rd_shown")) {
			SettingsActivity.start(this, SettingsActivity.RD_SETTINGS);
		} else {
			GuideFragmentActivity.start(this, "guide_rd");
			Preferences.setEnabled("guide_rd_shown", true);
		}
	}

	/**
	 * Update visibility of tiles.
	 */
	private void updateTiles() {
		// Check if "Find my" tiles should be displayed or not
		Boolean override = DiagnosticsPreferences.Features.CELL_STATE.override(this);
		boolean showFindMyTiles;
		// A non-null diagnostics override wins; null falls back to the variant and telephony
		// check.
		if (override != null) {
			showFindMyTiles = override;
		} else {
			showFindMyTiles = shouldShowFindMy();
		}

		// Set visibility of "Find my car" tile
		boolean showFindMyCarTile = hasSpeakerPhoneConnected() && showFindMyTiles;
		findViewById(R.id.find_my_car_view).setVisibility(showFindMyCarTile ? View.VISIBLE : View.GONE);

		// Set visibility of "Find my britetix" tile
		boolean showFindMyBritetixTile = hasHeadsetConnected() && showFindMyTiles;
		findViewById(R.id.find_my_britetix_view).setVisibility(showFindMyBritetixTile ? View.VISIBLE : View.GONE);

		// Set visibility of "Responsible Driving" tile
		boolean showResponsibleDrivingTile = hasSpeakerPhoneConnected();
		updateResponsibleDrivingTile(showResponsibleDrivingTile);
	}

	private void updateResponsibleDrivingTile(boolean showResponsibleDrivingTile) {
		findViewById(R.id.responsible_driving_view).setVisibility(showResponsibleDrivingTile ? View.VISIBLE : View.GONE);

		if (showResponsibleDrivingTile) {
			TextView status = (TextView) findViewById(R.id.responsible_driving_state);

			boolean smsEnabled = Preferences.isEnabled("reply_to_sms");
			// The two flags pick one of four status texts; for example, responsible driving on
			// with SMS reply off uses the satellite-number id.
			if (Preferences.isEnabled("responsible_driving")) {
				status.setText(smsEnabled ? com.baidu.navisdk.R.id.bnav_rg_remain_time : com.baidu.navisdk.R.id.bnav_rg_ic_satelite_num);
			} else {
				status.setText(smsEnabled ? com.baidu.navisdk.R.id.bnav_rg_rem_time_icon : com.baidu.navisdk.R.id.bnav_rg_gps);
			}
		}
	}

	/**
	 * Updates firmware information that user should get informed about.
	 */
	private void updateFirmwareInfo() {
		// Also called from onBritetixFirmwareChange. runOnUiThread runs at once on the UI thread and
		// posts otherwise.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ImageView firmwareImageView = (ImageView) findViewById(R.id.connection_view_image);
				// The downloaded-update image is used only while connected; otherwise the other
				// image is always shown.
				int res = connected && BritetixFirmware.getInstance().isUpdateDownloaded() ? com.baidu.navisdk.R.drawable.nsdk_drawable_rg_ic_turn_front_s : com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_fullview_prj_right_pressed;
				firmwareImageView.setImageResource(res);
			}
		});
	}

	/**
	 * The parameter shadows the connected field; onResume passes the cached status here without
	 * updating the field.
	 */
	private void updateConnectedStatus(boolean connected) {
		Preferences.setEnabled("device_connected", connected);

		String name;
		if (connected) {
			name = Devices.getDeviceName(AssistApp.instance(), getConnectedDeviceId(), false);
		} else {
			name = getString(com.baidu.navisdk.R.id.bnav_rg_turn_icon);
		}

		if (connected) {
			// Each transition to connected, and each resume while connected, starts an update
			// check.
			BritetixFirmware.getInstance().checkForUpdate();
		}

		((TextView) findViewById(R.id.connection_view_text)).setText(name);
		// Reduces to connected && !isHelena(): the row is hidden only for a connected non-Helena
		// device, and is shown when disconnected or for a connected Helena.
		findViewById(R.id.connection_view).setVisibility((connected && (!connected || !isHelena()) ? View.GONE : View.VISIBLE));
		disconnectedView.setVisibility((connected ? View.GONE : View.VISIBLE));
		// ConnectedView's setVisibility also registers or unregisters its own HeadsetStatus
		// listener.
		connectedView.setVisibility((!connected ? View.GONE : View.VISIBLE));
	}

	/**
	 * Check that a sufficiently recent Britetix Service is installed; otherwise offer to open the market.
	 */
	private void verifyBritetixServiceVersion() {
		if (VersionChecker.isBritetixServiceVersionOk(this)) {
			Preferences.setEnabled("service_enabled", true);
		} else {
			// The market hint depends on the app variant, and the lead sentence depends on whether
			// an older service is installed or none is.
			String openMarketStr = getString(AppVariant.isChinese() ? R.string.question_open_britetix_cn_market : R.string.question_open_android_market);
			String message;
			if (VersionChecker.isBritetixServiceInstalled(this)) {
				message = getString(R.string.britetix_service_too_old) + " " + openMarketStr;
			} else {
				message = getString(R.string.britetix_service_nonexistent) + " " + openMarketStr;
			}

			// Yes runs goToMarket and no runs doNotGoToMarket; both disable the service.
			DialogBuilder.showYesNoDialog(this, R.string.britetix_service_required, message, goToMarket, doNotGoToMarket);
		}
	}

	private boolean shouldShowFindMy() {
		if (AppVariant.isInternational()) {
			// Do not show "Find my" tiles without a ready SIM and a network operator
			// Showing the tiles is mandatory for all other variants
			TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// An empty operator string means the device is not registered on a network, so the
			// tiles are hidden.
			boolean networkAvailable = !manager.getNetworkOperator().trim().isEmpty();
			boolean simAvailable = manager.getSimState() == TelephonyManager.SIM_STATE_READY;
			return networkAvailable && simAvailable;
		} else {

			return true;

		}
	}

	private void checkBatteryLevel() {
		if (connected && device != null) {
			if (device.supportsBatteryCheck) {
				// Handler() binds to the calling thread's looper, here the UI thread, and polls
				// once after 1000 ms.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Logg.v("Assist", "Polling battery level in main activity...");
						BritetixDeviceState.getInstance().checkStatus(-1000);
					}
				}, 1000);
			}
		}
	}

	private boolean isHelena() {
		// Compares string resource ids; a -1 id before any 9002 event takes whatever
		// Devices.getName returns for -1.
		return R.string.headset_helena == Devices.getName(getConnectedDeviceId());
	}

	private int getConnectedDeviceId() {
		// Stays -1 until a type 9002 event has stored a known device.
		return Preferences.getInt("connected_device_id", -1);
	}

	private boolean hasHeadsetConnected() {
		return Preferences.getInt("HEADSET_WAS_CONNECTED", 0) != 0;
	}

	private boolean hasSpeakerPhoneConnected() {
		return Preferences.getInt("SPEAKERPHONE_WAS_CONNECTED", 0) != 0;
	}

	/**
	 * Runs when the user accepts the dialog: disables the service, opens the store page for the
	 * variant, then ends the process with System.exit.
	 */
	private class GoToMarket implements Runnable {

		@Override
		public void run() {
			BritetixServiceUtils.disableService(MainActivity.this);

			String marketUrl;
			if (AppVariant.isInternational()) {
				marketUrl = getString(R.string.google_play_jabraservice);
			} else {
				marketUrl = OnlineEndpoints.App.serviceInstallationSiteUrl();
			}
			Router.open(MainActivity.this, marketUrl);

			// Wait briefly before shutting the application down
			try {
				// The sleep blocks the thread running this runnable for one second, and an
				// interrupt just cuts the wait short.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			MainActivity.this.finish();
			System.exit(0);
		}
	}

	/**
	 * The user declined, so the service is disabled and only this screen closes; the process keeps
	 * running.
	 */
	private class DoNotGoToMarket implements Runnable {

		@Override
		public void run() {
			BritetixServiceUtils.disableService(MainActivity.this);
			finish();
		}
	}
}
