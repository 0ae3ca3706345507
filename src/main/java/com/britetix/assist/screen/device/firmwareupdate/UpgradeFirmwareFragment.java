/*
 * Upgrade-confirmation step: it shows the old and new firmware versions with the device name, and
 * keeps Next locked until the device reports enough battery. It listens to BritetixDeviceState
 * from onCreate to onDestroy and requests a battery reading on every resume. The reply arrives
 * through onBritetixDeviceState and is stored in currentBatteryLevel. The activity's Next handler
 * checks isNextEnabled on each tap, so a tap before a high enough reading shows the
 * getNextNotEnabledResource message instead of advancing.
 */
package com.britetix.assist.screen.device.firmwareupdate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.firmware.BritetixFirmware;
import com.lanvobex.jabraassist.R;

public class UpgradeFirmwareFragment extends FirmwareFragment implements BritetixDeviceState.OnBritetixDeviceState {

    /**
     * Starting at 0 keeps Next locked until a -1000 status arrives.
     */
    private int currentBatteryLevel = 0;

    public static UpgradeFirmwareFragment getInstance(int selectedDeviceId) {
        Bundle args = new Bundle();
        args.putInt("device_id", selectedDeviceId);

        UpgradeFirmwareFragment fragment = new UpgradeFirmwareFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.firmware_update_fragment_upgrade_now, container, false);

        // Both versions fall back to the same unknown string when null or empty.
        String unknown = getString(R.string.firmware_version_unknown);
        //Update current version
        String oldVersion = BritetixFirmware.getInstance().getOldVersion();
        TextView textView = (TextView) rootView.findViewById(R.id.firmware_update_update_now_old_firmware_version);
        textView.setText(getResources().getString(R.string.Assist_Helena_51, (TextUtils.isEmpty(oldVersion) ? unknown : oldVersion)));
        // Update new version
        String newVersion = BritetixFirmware.getInstance().getNewVersion();
        textView = (TextView) rootView.findViewById(R.id.firmware_update_update_now_new_firmware_version);
        textView.setText(getResources().getString(R.string.Assist_Helena_52, (TextUtils.isEmpty(newVersion) ? unknown : newVersion)));

        textView = (TextView) rootView.findViewById(R.id.firmware_update_firmware_downloaded);
        textView.setText(getResources().getString(R.string.Assist_Helena_45, deviceName));

        textView = (TextView) rootView.findViewById(R.id.firmware_update_duration);
        textView.setText(getString(R.string.Assist_Helena_47, 5));

        textView = (TextView) rootView.findViewById(R.id.firmware_update_not_usable);
        textView.setText(getResources().getString(R.string.Assist_Helena_49, deviceName));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registration lasts the fragment's lifetime rather than the view's; onDestroy removes
        // it.
        BritetixDeviceState.getInstance().registerListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1000: battery level request
        BritetixDeviceState.getInstance().checkStatus(-1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BritetixDeviceState.getInstance().unregisterListener(this);
    }

    @Override
    public void onBritetixDeviceState(int status, int targetStatus, String address) {
        // Only status -1000 is handled, and its target status is taken as the battery level; any
        // other status is ignored.
        switch (status) {
            case -1000:
                currentBatteryLevel = targetStatus;
                break;
        }
    }

    @Override
    protected boolean isNextEnabled() {
        // The threshold is inclusive: a reading of 50 unlocks Next, 49 does not.
        return currentBatteryLevel >= 50;
    }

    @Override
    protected int getNextNotEnabledResource() {
        // Shown as a long toast by the activity whenever Next is tapped while isNextEnabled is
        // false.
        return R.string.Assist_Helena_58;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }

    @Override
    protected boolean hasNextButton() {
        return true;
    }

    @Override
    protected boolean hasCancelButton() {
        return false;
    }

    @Override
    protected int getNextResource() {
        return R.string.Assist_Helena_41;
    }
}
