/*
 * Shows an about screen for a headset. A device id from the starting intent picks the title and
 * label texts, and the firmware module supplies the version. The Bluetooth address and name arrive
 * later through the device-state listener. onCreate fills the labels and version once. onResume
 * registers the listener and then asks for a status check with the code -1000, and the callback
 * reacts only to that same code. onPause unregisters, so address and name updates reach the screen
 * only while it is in the foreground.
 */
package com.britetix.assist.ui.device.details;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;

public final class AboutDeviceActivity extends ActivityBase implements BritetixDeviceState.OnBritetixDeviceState {

    private TextView deviceName;
    private TextView deviceVersion;
    private TextView deviceAddress;

    public AboutDeviceActivity() {
    }

    /**
     * Callers pass the id as the "device_id" extra, which onCreate reads back with -1 as the
     * fallback.
     */
    public static void start(Context context, int deviceId) {
        Intent intent = new Intent(context, AboutDeviceActivity.class);
        intent.putExtra("device_id", deviceId);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_device_activity);

        initUI();
        if (getIntent() != null) {
            // When the extra is absent, -1 is passed on to the device-name lookup.
            updateDeviceName(getIntent().getIntExtra("device_id", -1));
        }
        updateVersionText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before checkStatus lets a result reported for this check reach the activity.
        BritetixDeviceState.getInstance().registerListener(this);
        BritetixDeviceState.getInstance().checkStatus(-1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BritetixDeviceState.getInstance().unregisterListener(this);
    }

    @Override
    public void onBritetixDeviceState(int type, int currentState, String deviceAddress) {
        // Other state types are ignored, so only the reply to the -1000 check fills in address and
        // name.
        if (type == -1000) {
            updateDeviceName(deviceAddress);
        }
    }

    private void initUI() {
        deviceName = (TextView) findViewById(R.id.about_device_name_info);
        deviceVersion = (TextView) findViewById(R.id.about_device_version_info);
        deviceAddress = (TextView) findViewById(R.id.about_device_address_info);
    }

    private void updateDeviceName(int deviceId) {
        // The title and every label are formatted with this same headset name; only the string
        // resource differs between them.
        final String headsetName = BritetixDevices.getDeviceName(this, deviceId, false);

        setActionBarTitle(getString(R.string.Assist_Helena_67, headsetName));
        ((TextView) findViewById(R.id.about_device_name))
                .setText(getString(R.string.Assist_Helena_138, headsetName));
        ((TextView) findViewById(R.id.about_device_address))
                .setText(getString(R.string.Assist_Helena_137, headsetName));
        ((TextView) findViewById(R.id.about_device_version))
                .setText(getString(R.string.Assist_Helena_139, headsetName));
    }

    private void updateVersionText() {
        // Called from onCreate, which already runs on the UI thread, so the runnable executes at
        // once. When the module has no version, the text view keeps its layout value.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Maybe<String> firmwareVersion = FirmwareModule.instance().firmwareVersion();
                if (firmwareVersion.hasValue()) {
                    deviceVersion.setText(firmwareVersion.value());
                }
            }
        });

    }

    private void updateDeviceName(final String address) {
        // View updates are posted to the UI thread, so the listener callback can call this from
        // any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Malformed addresses are ignored, leaving the address and name fields unchanged.
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    deviceAddress.setText(address);
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    deviceName.setText(device.getName());
                }
            }
        });
    }
}
