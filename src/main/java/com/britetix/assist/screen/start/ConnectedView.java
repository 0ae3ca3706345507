/*
 * Shows the connected device's image and a battery bar on the main screen. It subscribes to
 * HeadsetStatus only while shown. setVisibility(VISIBLE) registers, requests the headset id and
 * applies the cached id; GONE unregisters. Leaving the window also unregisters and records that
 * fact, so reattaching while still VISIBLE re-registers through setVisibility. The visible flag
 * keeps registration single. onReceive posts every update to the view's UI queue.
 */
package com.britetix.assist.screen.start;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.DeviceHelper;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

/**
 * Stand alone view to represent connected view on MainActivity.
 */
public class ConnectedView extends LinearLayout implements HeadsetStatus.HeadsetStatusListener {

	/**
	 * If current view showing on screen.
	 */
	private boolean visible = false;
	/**
	 * -1 means no device image is set yet; updateDeviceDetails compares against it to skip
	 * redundant image loads.
	 */
	private int currentDevice = -1;

	public ConnectedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True when the listener was removed because the view left its window while registered.
	 */
	private boolean registeredBeforeDetach = false;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// visible was cleared on detach, so this setVisibility call passes the !visible check and
		// re-registers and refreshes.
		if (registeredBeforeDetach && getVisibility() == View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		registeredBeforeDetach = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only unregisters if setVisibility had registered, so a view that never became VISIBLE is
		// left alone.
		if (visible) {
			HeadsetStatus.getInstance().unregisterListener(this);
			visible = false;
			registeredBeforeDetach = true;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// INVISIBLE falls to the default branch, so the listener stays in whatever state it was.
		switch (visibility) {
			case View.VISIBLE :
				if (!visible) {
					HeadsetStatus.getInstance().registerListener(this);
					// Requests a fresh headset id and then shows the cached 9002 value at once, so
					// the image does not wait for the reply.
					BritetixServiceUtils.get("command_get_headset_id");
					updateDeviceDetails(HeadsetStatus.getInstance().getLastData(9002));
					visible = true;
				}
				break;

			case View.GONE :
				if (visible) {
					HeadsetStatus.getInstance().unregisterListener(this);
					visible = false;
				}
				break;

			default :
				// noop
				break;
		}
	}

	@Override
	public void onReceive(final int type, final String data) {
		// post queues the work on the view's UI message queue, so the view changes happen there
		// whatever thread calls onReceive.
		post(new Runnable() {

			@Override
			public void run() {
				switch (type) {
					case 0 :
						// Passing -1 makes updateBatteryLevel fall back to the cached type 0
						// value.
						updateBatteryLevel(-1);
						break;
					case 1000 :
						// On each reconnect the headset id is asked for again, because the
						// connected device may have changed.
						if ("connected".equals(data)) {
							BritetixServiceUtils.get("command_get_headset_id");
						}
						break;
					case 9002 :
						updateDeviceDetails(data);
						break;
				}
			}
		});
	}

	/**
	 * Non-positive input is replaced by the cached type 0 value; an unparseable or absent value
	 * becomes 0 and hides the bar. Levels up to 14 use the low drawable, 40 and above another, and
	 * 15–39 keep the default. For example, 30 sets progress 30 with the default drawable and shows
	 * the container. Non-headset devices always get INVISIBLE.
	 */
	public void updateBatteryLevel(int batteryLevel) {
		int visibility = View.INVISIBLE;
		if (Preferences.isEnabled("connected_device_is_headset")) {
			if (batteryLevel <= 0) {
				try {
					batteryLevel = Integer.parseInt(HeadsetStatus.getInstance().getLastData(0));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					batteryLevel = 0;
				}
			}

			ProgressBar batteryBar = (ProgressBar) findViewById(R.id.progressBar);
			if (batteryLevel > 0) {
				batteryBar.setProgress(batteryLevel);
				int drawableId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_uneven;
				if (batteryLevel <= 14) {
					// low
					drawableId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_turn_outferry;
				} else if (batteryLevel >= 40) {
					drawableId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_turn_inferry;

				}
				batteryBar.setProgressDrawable(getResources().getDrawable(drawableId));
			}

			// INVISIBLE rather than GONE keeps the container's space in the layout.
			visibility = batteryLevel > 0 ? View.VISIBLE : View.INVISIBLE;
		}

		findViewById(R.id.main_view_connected_progressbar_view).setVisibility(visibility);
	}

	private void updateDeviceDetails(String id) {
		// null and "0" leave the current image untouched.
		if (id != null && !id.equals("0")) {
			int deviceId = Integer.parseInt(id);
			if (currentDevice != deviceId) {
				((ImageView) findViewById(R.id.connected_device_image)).setImageResource(DeviceHelper.getDeviceResource(deviceId));
				currentDevice = deviceId;
			}
		}
	}

}
