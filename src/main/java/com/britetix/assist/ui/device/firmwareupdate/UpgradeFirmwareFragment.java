/*
 * Shows the screen of instructions before a firmware install: the current and new firmware
 * versions, the device name and an estimated duration. The view is first filled from the stored
 * firmware version, with the new version shown as unknown. While the fragment is resumed, an
 * observer on FirmwareModule rewrites the version lines and the device name whenever an
 * AvailableFirmware value arrives. From onCreate to onDestroy the fragment also listens to
 * BritetixDeviceState, and it records the battery level reply to the status request it sends in
 * onResume.
 */
package com.britetix.assist.ui.device.firmwareupdate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmware;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;

/**
 * A {@link Fragment} that contains the screen with instructions shown before
 * a new firmware version is installed.
 */
public class UpgradeFirmwareFragment extends FirmwareFragment implements BritetixDeviceState.OnBritetixDeviceState {

	private static final String TAG = "UpgradeFirmwareFragment";
	/**
	 * Holds the last value reported with status -1000 in onBritetixDeviceState, and stays 0 until
	 * such a reply arrives.
	 */
	private int currentBatteryLevel = 0;
    
    /**
     * The estimated number of minutes that it will take to download and flash a new firmware.
     */
    private final static int EXPECTED_FW_UPGRADE_MINUTES = 5;
    /**
     * Built once in onCreate and registered only between onResume and onPause, so the same
     * instance must be passed to unregister.
     */
    private TypedObserver<AvailableFirmware> mFirmwareImageObserver;

    /**
     * Delegates to create(int) with the enum's numeric id.
     */
    public static UpgradeFirmwareFragment create(BritetixDevices deviceEnum) {
        return create(deviceEnum.numericId());
    }

    /**
     * The device id is stored in the fragment arguments under "device_id", which Android keeps
     * when it recreates the fragment.
     */
    public static UpgradeFirmwareFragment create(int id) {
        Bundle args = new Bundle();
        args.putInt("device_id", id);
        UpgradeFirmwareFragment fragment = new UpgradeFirmwareFragment();
        fragment.setArguments(args);
        return fragment;

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false because the fragment manager attaches the
		// returned view itself.
		View view = inflater.inflate(R.layout.firmware_update_fragment_upgrade_now, rootView, false);

		String unknown = getString(R.string.firmware_version_unknown);

		// The old version line uses the stored version, or the unknown text if none is stored; the
		// new version stays unknown until the observer delivers firmware info.
		Maybe<String> storedFirmwareVersion = FirmwareModule.instance().firmwareVersion();

		((TextView) view.findViewById(R.id.firmware_update_update_now_old_firmware_version)).setText(
				getResources().getString(R.string.Assist_Helena_51,
						storedFirmwareVersion.hasValue() ? storedFirmwareVersion.value() : unknown));

		((TextView) view.findViewById(R.id.firmware_update_update_now_new_firmware_version)).setText(
				getResources().getString(R.string.Assist_Helena_52, unknown));

		((TextView) view.findViewById(R.id.firmware_update_firmware_downloaded)).setText(getResources().getString(R.string.Assist_Helena_45, deviceName));

		((TextView) view.findViewById(R.id.firmware_update_duration)).setText(getString(R.string.Assist_Helena_47, String.valueOf(EXPECTED_FW_UPGRADE_MINUTES)));

		((TextView) view.findViewById(R.id.firmware_update_not_usable)).setText(getResources().getString(R.string.Assist_Helena_49, deviceName));
		return view;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so battery replies are recorded even while the
		// fragment is paused.
		BritetixDeviceState.getInstance().registerListener(this);

		mFirmwareImageObserver = createFirmwareImageObserver();
	}


	@Override
	public void onResume() {
		// The -1000 passed to checkStatus is the same status that onBritetixDeviceState matches to
		// store the battery level.
		super.onResume();
		// request the battery level status
		BritetixDeviceState.getInstance().checkStatus(-1000);
		// The firmware info is observed while resumed; a kept value arrives at once.
		FirmwareModule.instance().registerFirmwareObserver(mFirmwareImageObserver);
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause, so firmware updates stop once the fragment leaves the
		// resumed state.
		FirmwareModule.instance().unregisterFirmwareObserver(mFirmwareImageObserver);
		super.onPause();
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
        BritetixDeviceState.getInstance().unregisterListener(this);
	}


	/**
	 * Only status -1000 is handled, and its value becomes currentBatteryLevel; every other status
	 * and the message are ignored.
	 */
	@Override
	public void onBritetixDeviceState(int status, int value, String message) {
		switch (status) {
		case -1000:
			currentBatteryLevel = value;
			break;
		default:
			break;
		}
	}
	
    /**
     * An empty Maybe is ignored, so the screen keeps its previous text.
     */
    private TypedObserver<AvailableFirmware> createFirmwareImageObserver() {
        return new TypedObserver<AvailableFirmware>() {
            @Override
            public void update(Maybe<AvailableFirmware> observable) {
                if (observable.hasValue()) {
                    updateFirmwareInfo(observable.value());
                }
            }
        };
    }
    
    /**
     * Updates the shared deviceName and imageResource fields, then rewrites three lines;
     * TextUtils.isEmpty is true for null or "", so for example a versionCurrent of "" shows the
     * unknown text.
     */
    private void updateFirmwareInfo(AvailableFirmware firmwareInfo) {
    	deviceName = getString(firmwareInfo.device().resDeviceName());
    	imageResource = firmwareInfo.device().resDeviceImage();
    	String unknown = getString(R.string.firmware_version_unknown);

    	((TextView) getView().findViewById(R.id.firmware_update_update_now_old_firmware_version)).setText(
    			getResources().getString(R.string.Assist_Helena_51,
    			TextUtils.isEmpty(firmwareInfo.versionCurrent()) ? unknown : firmwareInfo.versionCurrent()));
    	
    	((TextView) getView().findViewById(R.id.firmware_update_update_now_new_firmware_version)).setText(
    			getResources().getString(R.string.Assist_Helena_52,
    			TextUtils.isEmpty(firmwareInfo.versionAvailable()) ? unknown : firmwareInfo.versionAvailable()));
    	
    	((TextView) getView().findViewById(R.id.firmware_update_firmware_downloaded))
    		.setText(getResources().getString(R.string.Assist_Helena_45, deviceName));
    	
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

	@Override
	protected int getNextNotEnabledResource() {
		return R.string.Assist_Helena_58;
	}

	@Override
	protected int getNextResource() {
		return R.string.Assist_Helena_41;
	}
}
