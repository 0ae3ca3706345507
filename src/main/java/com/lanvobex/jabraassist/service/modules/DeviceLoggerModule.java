/*
 * Writes connection, disconnection and battery-level records for the connected headset into the
 * device database, and passes each recorded level to the battery estimation collector. Connection
 * events read the current address and model id from Preferences, so those must be stored before
 * the "connected" event arrives. The last device and address are shared state: battery readings
 * are recorded only while they name a valid model and a valid MAC string, and a disconnect clears
 * them. Duplicate connection events and repeated battery readings within the same hour are
 * dropped.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.battery.estimation.BatteryEstimationRepository;
import com.britetix.assist.battery.estimation.BatteryEstimationUpdatesCollector;
import com.britetix.assist.db.device.DeviceDbRepository;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.MacAddressEncoder;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.ValuePair;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Log Device connections and battery levels, to be used for (e.g.) Battery estimation.
 */
public class DeviceLoggerModule implements ServiceModule {

    private static final String TAG = "DeviceDbLogger";

    /**
     * An empty string and NONE mean no device; both are set on a new connection and cleared on
     * disconnect.
     */
    private String lastDeviceAddress = "";
    private BritetixDevices lastDevice = BritetixDevices.NONE;

    /**
     * Hour of day and level of the last recorded reading, used to drop repeats; it is empty until
     * the first reading and after each disconnect.
     */
    private Maybe<ValuePair<Integer, Integer>> lastBatteryHourAndLevel = new Maybe<>();
    private BatteryEstimationUpdatesCollector batteryEstimationUpdatesCollector;

    public DeviceLoggerModule() {
        AssistApp app = AssistApp.instance();
        // Peak charge comes from an integer resource and is handed to the collector as a float.
        float peakCharge = app.getApplicationContext().getResources().getInteger(R.integer.battery_estimation_peak_value);
        batteryEstimationUpdatesCollector =
                new BatteryEstimationUpdatesCollector(batteryEstimationRepository(), peakCharge);
    }

    @Override
    public void onEvent(Context context, int eventID, String extraString, boolean extraBoolean, Serializable extraObject) {
        switch (eventID) {
            case TYPE_CONNECTION_PRIMARY:
                if ("connected".equals(extraString)) {
                    String currentDeviceAddressString = currentDeviceAddress();
                    BritetixDevices currentDevice = currentDevice();
                    // Same model and same address as the last connection means a repeated event,
                    // so nothing is logged and the state stays as it is.
                    boolean currentSameAsLast = currentDevice.equals(lastDevice) && currentDeviceAddressString.equals(lastDeviceAddress);
                    if (currentSameAsLast) {
                        Logg.d(TAG, "Ignoring duplicate connection event for " + currentDevice + " (" + currentDeviceAddressString + ")");
                        return;
                    }
                    lastDeviceAddress = currentDeviceAddressString;
                    lastDevice = currentDevice;
                    // The new pair is remembered even when invalid, so a later disconnect or
                    // battery reading for it is skipped as well.
                    if (BritetixDevices.isValid(lastDevice) && MacAddressEncoder.isValidMacString(lastDeviceAddress)) {
                        logConnect(lastDeviceAddress, lastDevice);
                    }
                } else if ("disconnected".equals(extraString)) {
                    if (BritetixDevices.isValid(lastDevice) && MacAddressEncoder.isValidMacString(lastDeviceAddress)) {
                        logDisconnect(lastDeviceAddress, lastDevice);
                    }
                    // Resetting the hour and level memory lets the first reading after a reconnect
                    // be recorded even if it matches the last one.
                    lastDeviceAddress = "";
                    lastDevice = BritetixDevices.NONE;
                    lastBatteryHourAndLevel = new Maybe<>();
                }
                break;
            case TYPE_BATTERY_LEVEL:
                processBatteryLevel(context, extraString);
                break;
        }
    }

    private String currentDeviceAddress() {
        return Preferences.getString("last_bt_address", "");
    }

    private BritetixDevices currentDevice() {
        // The stored int, or -1 when none is saved, is passed as text to the lookup.
        return BritetixDevices.tryObtainFromNumericId(Integer.toString(Preferences.getInt("connected_device_id", -1)));
    }

    private void logConnect(String deviceAddressString, BritetixDevices currentDevice) {
        Logg.d(TAG, "DeviceLog registering connection of " + currentDevice + " (" + deviceAddressString + ")");
        deviceRepository().device().registerConnect(deviceAddressString, currentDevice);
    }

    private void logDisconnect(String deviceAddressString, BritetixDevices currentDevice) {
        Logg.d(TAG, "DeviceLog registering disconnection of " + currentDevice + " (" + deviceAddressString + ")");
        deviceRepository().device().registerDisconnect(deviceAddressString, currentDevice);
    }

    private void processBatteryLevel(Context context, String levelString) {
        // levelString must parse as an integer; it is parsed before the device check, so bad input
        // throws even when no device is connected.
        int level = Integer.parseInt(levelString);
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Only the last recorded reading is remembered: 80 at 14:10 is recorded, 80 at 14:50 is
        // dropped, 75 at 14:50 would be recorded, and 80 at 15:05 is recorded again.
        boolean sameHourAndLevel = lastBatteryHourAndLevel.hasValue() && lastBatteryHourAndLevel.value().first() == currentHour && lastBatteryHourAndLevel.value().second() == level;
        if (!(BritetixDevices.isValid(lastDevice) && MacAddressEncoder.isValidMacString(lastDeviceAddress))) {
            return;
        }

        // 0 means no reading, so it is never stored and leaves the hour and level memory
        // unchanged.
        if (level == 0) {
            Logg.d(TAG, "Ignoring empty battery value for " + lastDevice + " (" + lastDeviceAddress + ")");
        } else if (sameHourAndLevel) {
            Logg.d(TAG, "Ignoring same battery value/hour for " + lastDevice + " (" + lastDeviceAddress + ")");
        } else {
            lastBatteryHourAndLevel = new Maybe<>(new ValuePair<>(currentHour, level));
            logBatteryLevel(lastDeviceAddress, lastDevice, level);
        }
    }

    private void logBatteryLevel(String deviceAddressString, BritetixDevices currentDevice, int level) {
        Logg.d(TAG, "DeviceLog registering battery level " + level + " of " + currentDevice + " (" + deviceAddressString + ")");
        deviceRepository().battery().registerBatteryLevel(deviceAddressString, level);
        batteryEstimationUpdatesCollector.batteryLevelUpdate(deviceAddressString, level);
    }

    private DeviceDbRepository deviceRepository() {
        return AssistApp.instance().dbDeviceRepository();
    }

    private BatteryEstimationRepository batteryEstimationRepository() {
        return AssistApp.instance().batteryEstimationRepository();
    }

}
