/*
 * Keeps an in-memory map from a Bluetooth address to a numeric device id. registerDevice fills it
 * and getIdFromAddress reads it back. The map is a static field, so its entries last only as long
 * as the process.
 */
package com.lanvobex.jabraassist.utils;

import android.bluetooth.BluetoothDevice;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.AppLog;

import java.util.HashMap;

public class DeviceDetector {

    private static final HashMap<String, String> sSavedDevices = new HashMap<>();

    public static void registerDevice(BluetoothDevice device) {
        String oldName = device.getName();
        String oldAddress = device.getAddress();

        // A device with no name or address is skipped, as is one whose name
        // BritetixDevices.isValid rejects, so getIdFromAddress returns null for it. Registering
        // the same address again overwrites its id.
        if(oldAddress != null && oldName != null) {
            BritetixDevices devices = BritetixDevices.tryObtainFromBluetoothName(oldName);

            String id = null;
            if (BritetixDevices.isValid(devices)) {
                id = devices.numericIdString();
            }
            if (id != null) {
                AppLog.msg("New device", oldAddress, id);
                sSavedDevices.put(oldAddress, id);
            }
        }
    }

    public static String getIdFromAddress(String oldAddress) {
        return sSavedDevices.get(oldAddress);
    }
}
