package com.britetix.assist.screen.device.firmwareupdate;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanvobex.jabraassist.config.DeviceHelper;
import com.lanvobex.jabraassist.config.Devices;

/**
 * Base class for every wizard step. The host activity reads these hooks to set up Back, Next and
 * Cancel, and calls onNext when Next is tapped.
 */
public abstract class FirmwareFragment extends Fragment {

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of the
     * firmware update progress.
     */
    public interface FirmwareStatusListener {
        /**
         * Callback for when the user has pushed the next button and we need to update the Activity
         */
        public void onNext();

        /**
         * Callback for when the firmware update has failed.
         *
         * @param errorCode the error code
         */
        public void onFailed(int errorCode);

        /**
         * Callback for when the firmware is verified to be up to date
         */
        public void onUpToDate();
    }

    FirmwareStatusListener mCallback;
    int imageResource = 0;
    String deviceName = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity, so a host that does not implement the
            // listener fails on attach.
            mCallback = (FirmwareStatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FirmwareStatusListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Yields -1 when no device id was passed. In that case deviceName stays "" and
        // imageResource stays 0.
        int selectedDeviceId = getArguments().getInt("device_id", -1);
        if (selectedDeviceId > -1) {
            deviceName = Devices.getDeviceName(getActivity(), selectedDeviceId, false);
            imageResource = DeviceHelper.getDeviceResource(selectedDeviceId);
        }
    }

    boolean isNextEnabled() {
        return true;
    }

    boolean isBackEnabled() {
        return false;
    }

    boolean hasNextButton() {
        return false;
    }

    boolean hasCancelButton() {
        return false;
    }

    /**
     * -1 means the Next button keeps whatever text it already has.
     */
    int getNextResource() {
        return -1;
    }

    int getNextNotEnabledResource() {
        return -1;
    }

    /**
     * Return true when the fragment handles Next itself. Return false to let the activity advance
     * to the following step.
     */
    public boolean onNext() {
        return false;
    }
}
