/*
 * Lists a device's Bluetooth names, tests a given name against the device, and supplies its
 * pairing extra.
 */
package com.britetix.assist.devices.capabilities;

import java.util.List;

public interface BluetoothPairingCapability {
    List<String> bluetoothNames();
    boolean bluetoothNameMatchesDevice(String name);
    String pairingExtra();
}
