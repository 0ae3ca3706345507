/*
 * Base class for each step of the firmware update wizard. onAttach binds the host activity as the
 * status listener. onCreate resolves the "device_id" argument into the device, its name, its panel
 * image and its update specifics, which subclasses read when they build their views. The
 * package-private hooks supply the defaults the activity uses to lay out its navigation bar: no
 * next or cancel button, next enabled, back disabled and -1 for no label. Subclasses override only
 * the hooks they need.
 */
package com.britetix.assist.ui.device.firmwareupdate;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;

/**
 * Base class for fragments used in {@link FirmwareUpdateActivity}
 */
public abstract class FirmwareFragment extends Fragment {

    FirmwareUpdateSpecifics firmwareUpdateSpecifics;
    FirmwareStatusListener mCallback;
    /**
     * 0 and "" stay in place when the device id does not resolve to a valid device.
     */
    int imageResource = 0;
    String deviceName = "";
    BritetixDevices currentDevice;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that does not implement the listener fail at attach time,
            // with a clear message, rather than at the first callback.
            mCallback = (FirmwareStatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FirmwareStatusListener");
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, because getArguments() would otherwise be null and this
        // would throw; the static factories set them. A missing key reads as -1.
        int deviceId = getArguments().getInt("device_id", -1);
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(deviceId);
        if (BritetixDevices.isValid(device)) {
            deviceName = BritetixDevices.getDeviceName(getActivity(), deviceId, false);
            currentDevice = BritetixDevices.tryObtainFromNumericId(deviceId);
            imageResource = BritetixDevices.devicePanelResource(deviceId);
            firmwareUpdateSpecifics = device.device().firmwareUpdateSpecifics();
        }
    }

    boolean hasNextButton() {
        return false;
    }

    public boolean onNext() {
        return false;
    }

    boolean hasCancelButton() {
        return false;
    }

    boolean isNextEnabled() {
        return true;
    }

    boolean isBackEnabled() {
        return false;
    }

    /**
     * -1 tells updateNavigationView to leave the next button's current label unchanged.
     */
    int getNextResource() {
        return -1;
    }

    int getNextNotEnabledResource() {
        return -1;
    }

    /**
     * Interface to be implemented in the host activity.
     */
    public interface FirmwareStatusListener {
        void onNext();
        void onFailed(int errorCode);
        void onUpToDate();
        void onFirmwareBeganFlashing();
    }

}
