/*
 * Closing wizard step for a device whose firmware is already current. It shows the device image,
 * the current version from BritetixFirmware and a line with the device name. Back is enabled and
 * the Next button is relabelled OK. Because FirmwareFragment.onNext returns false here, a tap on
 * it lets the activity finish with FIRMWARE_UPGRADE_UP_TO_DATE.
 */
package com.britetix.assist.screen.device.firmwareupdate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.assist.firmware.BritetixFirmware;
import com.lanvobex.jabraassist.R;

public class FirmwareUpToDateFragment extends FirmwareFragment {

    public static FirmwareUpToDateFragment getInstance(int selectedDeviceId) {
        Bundle args = new Bundle();
        args.putInt("device_id", selectedDeviceId);

        FirmwareUpToDateFragment fragment = new FirmwareUpToDateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.firmware_update_fragment_up_to_date, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.firmware_update_download_image);
        imageView.setImageResource(imageResource);

        String oldVersion = BritetixFirmware.getInstance().getOldVersion();
        TextView textView = (TextView) rootView.findViewById(R.id.firmware_update_up_to_date_current_version);
        // A null or empty version falls back to the unknown-version string, so the format argument
        // is never blank.
        textView.setText(getString(R.string.Assist_Helena_51, (TextUtils.isEmpty(oldVersion) ? getString(R.string.firmware_version_unknown) : oldVersion)));

        textView = (TextView) rootView.findViewById(R.id.firmware_update_up_to_date_device_name);
        textView.setText(getString(R.string.Assist_Helena_60, deviceName));

        return rootView;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    @Override
    protected boolean hasNextButton() {
        return true;
    }

    /**
     * Overriding the label alone is enough; the activity's Next handler still treats the tap as
     * the base not-handled case and ends the wizard.
     */
    @Override
    protected int getNextResource() {
        return R.string.dialog_ok;
    }
}
