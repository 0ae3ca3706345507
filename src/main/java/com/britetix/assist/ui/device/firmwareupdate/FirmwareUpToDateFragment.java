/*
 * The last wizard step, shown when no update is found. When its view is created it reads the
 * device's current firmware version from the firmware module singleton and shows it with the
 * device name that the base class resolved. It enables back and shows only a next button labelled
 * OK, which makes the activity finish with the up-to-date result.
 */
package com.britetix.assist.ui.device.firmwareupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;

/**
 * The Fragment displaying that the firmware of the device is up to date(no update found).
 */

public class FirmwareUpToDateFragment extends FirmwareFragment {

    /**
     * Convenience overload that only unwraps the numeric id.
     */
    public static FirmwareUpToDateFragment create(BritetixDevices device) {
        return create(device.numericId());
    }

    public static FirmwareUpToDateFragment create(int deviceId) {
        Bundle args = new Bundle();
        args.putInt("device_id", deviceId);
        FirmwareUpToDateFragment fragment = new FirmwareUpToDateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.firmware_update_fragment_up_to_date, container, false);
        ImageView deviceImage = (ImageView) view.findViewById(R.id.firmware_update_download_image);
        deviceImage.setImageResource(imageResource);

        FirmwareModule firmwareModule = FirmwareModule.instance();
        // The version is read once, when the view is built. A later change shows only after the
        // view is created again.
        Maybe<String> firmwareVersion = firmwareModule.firmwareVersion();
        TextView currentVersionView = (TextView) view.findViewById(R.id.firmware_update_up_to_date_current_version);
        // An empty Maybe falls back to the unknown-version string, so the text is always filled
        // in.
        currentVersionView.setText(getString(R.string.Assist_Helena_51, firmwareVersion.hasValue() ? firmwareVersion.value() : getString(R.string.firmware_version_unknown)));

        TextView deviceNameView = (TextView) view.findViewById(R.id.firmware_update_up_to_date_device_name);
        deviceNameView.setText(getString(R.string.Assist_Helena_60, deviceName));
        return view;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    @Override
    protected int getNextResource() {
        return R.string.dialog_ok;
    }

    @Override
    boolean hasNextButton() {
        return true;
    }

}
