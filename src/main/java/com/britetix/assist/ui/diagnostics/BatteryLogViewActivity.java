/*
 * Shows the stored battery readings for one device as "timestamp : percent" rows and lets the user
 * export them to a file or delete them. The device address and numeric device id arrive as intent
 * extras built by startIntent, and onCreate reads them back. onCreate then loads every reading
 * since the epoch from the device repository into a simple list adapter. The export and delete
 * buttons reach onExportButton and onDeleteButton, which act on the same address.
 */
package com.britetix.assist.ui.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.features.CrashInterceptFeature;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.ValuePair;
import com.lanvobex.jabraassist.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryLogViewActivity extends Activity {
    private static final String INTENT_EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String INTENT_EXTRA_DEVICE = "DEVICE";
    /**
     * This instance is static, so every instance of this activity shares it.
     */
    private static final CrashInterceptFeature featureCrashIntercept = new CrashInterceptFeature();

    /**
     * @return Empty Intent with extras set from args
     */
    public static Intent startIntent(Context packageContext, String deviceBtAddress, BritetixDevices device) {
        // The device travels as its numeric id, and onCreate maps it back with
        // tryObtainFromNumericId. device must not be null here.
        return new Intent(packageContext, BatteryLogViewActivity.class)
            .putExtra(INTENT_EXTRA_DEVICE_ADDRESS, deviceBtAddress)
            .putExtra(INTENT_EXTRA_DEVICE, device.numericId());
    }

    /**
     * These defaults hold only until onCreate overwrites them from the intent extras.
     */
    private String deviceAddress = "";
    private BritetixDevices device = BritetixDevices.NONE;

    private ListView viewLogEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is wired before the rest of setup, so exceptions thrown later in onCreate
        // also reach the crash screen when the feature is enabled.
        CrashUtils.wireUnhandledExceptionHandlerToCrashActivityIfFeatureEnabled(this, featureCrashIntercept);

        deviceAddress = getIntent().getExtras().getString(INTENT_EXTRA_DEVICE_ADDRESS);
        // Uses -1 when the device extra is absent.
        device = BritetixDevices.tryObtainFromNumericId(getIntent().getExtras().getInt(INTENT_EXTRA_DEVICE, -1));

        setContentView(R.layout.battery_log_viewer);
        setTitle("BATTERY LOG: " + device + " (" + deviceAddress + ")");

        viewLogEntries = ViewUtils.findTypedViewById(this, R.id.log_entries);

        List<String> entries = getReformattedLogEntries(deviceAddress);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.battery_logviewer_item, entries);
        viewLogEntries.setAdapter(adapter);
    }

    public void onExportButton(View view) {
        saveBatteryLog();
    }

    public void onDeleteButton(View view) {
        deleteBatteryLog();
    }

    private List<String> getReformattedLogEntries(String deviceAddress) {
        List<String> entries = new ArrayList<String>();

        // new Date(0) is the epoch, so the whole stored history is returned.
        List<ValuePair<Date, Integer>> logged = AssistApp.instance().dbDeviceRepository().battery().loggedLevels(deviceAddress, new Date(0));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (ValuePair<Date, Integer> pair : logged) {
            // Each row is the formatted timestamp, " : ", and the percent, for example a reading
            // of 87 ends in " : 87".
            entries.add(format.format(pair.first()) + " : " + pair.second());
        }

        return entries;
    }

    private void saveBatteryLog() {
        List<ValuePair<Date, Integer>> levels = AssistApp.instance().dbDeviceRepository().battery().loggedLevels(deviceAddress, new Date(0));
        // Colons are stripped from the address, giving for example
        // "<device>-AABBCCDDEEFF.battery.txt". That suffix matches the filter used by the import
        // picker.
        String fileName  = device + "-" + deviceAddress.replace(":","") + ".battery.txt";

        Toast.makeText(this, "Exported battery log to: " + fileName, Toast.LENGTH_SHORT).show();
        BatteryLog.save(fileName, levels);
    }

    private void deleteBatteryLog() {
        // Clears both the readings and the estimation data, the same pair that load wipes. The
        // list on screen is not refreshed.
        AssistApp.instance().dbDeviceRepository().battery().deleteAll(deviceAddress);
        AssistApp.instance().batteryEstimationRepository().deleteAll(deviceAddress);

        Toast.makeText(this, "Deleted battery log for: " + device.getDeviceName() + " (" + deviceAddress + ")", Toast.LENGTH_SHORT).show();
    }
}
