/*
 * Lists devices to pair and routes the user's choice. A device with a manual asset link opens its
 * manual page; any other device starts the pairing guide for a result. As a DeviceListClient it
 * gets item selections and returns the device list unchanged. When the guide returns 1, the screen
 * closes. When the guide returns a retry code, it rebuilds the device from device_id and starts
 * the guide again. NFC is allowed then only for the NFC code on a device that supports it.
 */
package com.britetix.assist.ui.guide.pairing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.device.list.DeviceListClient;
import com.britetix.assist.ui.device.list.DeviceListDevice;
import com.britetix.assist.ui.device.list.DeviceListItem;
import com.britetix.assist.ui.manual.ManPageActivity;
import com.lanvobex.jabraassist.R;

import java.util.List;

public class PairingListActivity extends ActivityBase implements DeviceListClient {

    private static final String TAG = "PairingListActivity";

    /**
     * Result codes a pairing guide returns to ask this screen to restart pairing; PairingFragment
     * sends one of them on retry.
     */
    public static final int LAUNCH_NFC_PAIRING = 20130;
    public static final int LAUNCH_BLUETOOTH_PAIRING = 20132;

    public static void start(Context context) {
        Intent intent = new Intent(context, PairingListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.pairing_connect_to);
        setContentView(R.layout.device_list_activity);
    }

    @Override
    public void onItemSelected(DeviceListItem item) {
        // Items that are not DeviceListDevice are ignored, and so are invalid devices.
        if (item instanceof DeviceListDevice) {
            BritetixDevices deviceType = ((DeviceListDevice) item).device();

            if (BritetixDevices.isValid(deviceType)) {
                startPairing(deviceType);
            }
        }
    }

    @Override
    public List<DeviceListItem> populateList(List<DeviceListItem> deviceList) {
        // Passes the list through with no filtering or reordering.
        return deviceList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logg.d(TAG, "PairingDeviceListActivity.onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        // 1 is the request code that PairingActivity.startForResult uses.
        if (requestCode == 1) {
            // Result code 1 from the guide also closes this list.
            if (resultCode == 1) {
                finish();
            } else if (resultCode == LAUNCH_NFC_PAIRING || resultCode == LAUNCH_BLUETOOTH_PAIRING) {
                // Starts as NONE, so missing data or a missing device_id leaves an invalid device
                // and nothing is launched.
                BritetixDevices deviceType = BritetixDevices.NONE;
                if (data != null && data.hasExtra("device_id")) {
                    deviceType = BritetixDevices.tryObtainFromNumericId(data.getIntExtra("device_id", -1));
                }

                // For LAUNCH_BLUETOOTH_PAIRING the NFC flag is always false. For
                // LAUNCH_NFC_PAIRING it follows supportsNFC, and startForResult further requires
                // NFC on the phone.
                if (BritetixDevices.isValid(deviceType)) {
                    PairingActivity.startForResult(this, deviceType, deviceType.resDeviceName(),
                            resultCode == LAUNCH_NFC_PAIRING && deviceType.supportsNFC());
                }
            }
        }
    }

    private void startPairing(BritetixDevices deviceType) {
        // The manual lookup is keyed by the device-name resource id, the same id passed to the
        // guide as guideId.
        String manualResourceLink = BritetixDevices.getDeviceManualAssetsLink(getApplicationContext(), deviceType.resDeviceName());

        // TextUtils.isEmpty treats null and empty alike, so either one means no manual and the
        // pairing guide starts.
        if (TextUtils.isEmpty(manualResourceLink)) {
            PairingActivity.startForResult(this, deviceType, deviceType.resDeviceName(), deviceType.supportsNFC());
        } else {
            // Devices with a manual go to the manual page instead of the guide, passing the device
            // name and no further arguments.
            ManPageActivity.start(this, manualResourceLink, deviceType.getDeviceName(), null, null);
        }
    }
}
