package com.britetix.assist.devices;

import com.britetix.assist.devices.capabilities.BasicUiCapability;
import com.britetix.assist.devices.capabilities.BluetoothPairingCapability;
import com.britetix.assist.devices.capabilities.DeviceDetailsCapability;
import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.britetix.assist.devices.capabilities.ManualCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Class to contain all the information needed to uniquely identify a device and
 * show relevant information about that device to the user
 */
public abstract class BritetixDevice implements BasicUiCapability, BluetoothPairingCapability,
    DeviceDetailsCapability, ManualCapability {

  /**
   * The product ID for the device
   */
  private final int productId;

  /**
   * Whether or not the {@link #productId} is an actual real product ID.
   */
  private final boolean isRealPid;

  /**
   * Whether or not the device is a ROM device.
   */
  private final boolean isRomDevice;

  /**
   * The Britetix product name
   */
  private final String productName;

  /**
   * Device Name resource id
   */
  private final int deviceNameResourceId;

  /**
   * Resource id for an image of the device
   */
  private final int deviceImageResourceId;

  /**
   * Resource id for an icon of the device
   */
  private final int deviceIconResourceId;

  /**
   * Resource id for the user manual Url
   */
  private final int deviceManualUrlResourceId;

  /**
   * The Bluetooth (device) names
   */
  private final List<String> bluetoothNames;

  /**
   * Extra information used when pairing
   */
  private final String pairingExtra;

  /**
   * Base BritetixDevice constructor
   */
  public BritetixDevice(int productId, boolean isRealPid, boolean isRomDevice,
      String productName, int deviceNameResourceId, int deviceImageResourceId,
      int deviceIconResourceId, int deviceManualUrlResourceId, String[] bluetoothNames,
      String pairingExtra) {
    this.productId = productId;
    this.isRealPid = isRealPid;
    this.isRomDevice = isRomDevice;
    this.productName = productName;
    this.deviceNameResourceId = deviceNameResourceId;
    this.deviceImageResourceId = deviceImageResourceId;
    this.deviceIconResourceId = deviceIconResourceId;
    this.deviceManualUrlResourceId = deviceManualUrlResourceId;
    // The list is read-only, so add or set through bluetoothNames() throws. A null array throws
    // NullPointerException here.
    this.bluetoothNames = Collections.unmodifiableList(Arrays.asList(bluetoothNames));
    this.pairingExtra = pairingExtra;
  }

  public int productId() {
    return productId;
  }

  public boolean isRealPid() {
    return isRealPid;
  }

  public boolean isRomDevice() {
    return isRomDevice;
  }

  public String productName() {
    return productName;
  }

  /**
   * Get the device pairing fragment. To be overridden if the device requires something other than
   * the standard {@link PairingStep1Fragment}
   */
  public PairingStep1Fragment pairingStep1Fragment() {
    // A new fragment is built on every call.
    return new PairingStep1Fragment();
  }

  @Override
  public int deviceNameResourceId() {
    return deviceNameResourceId;
  }

  @Override
  public int deviceImageResourceId() {
    return deviceImageResourceId;
  }

  @Override
  public int deviceIconResourceId() {
    return deviceIconResourceId;
  }

  @Override
  public int deviceManualUrlResourceId() {
    return deviceManualUrlResourceId;
  }

  @Override
  public boolean bluetoothNameMatchesDevice(String bluetoothName) {
    // Matching is case-insensitive and by substring: the given name matches when it contains any
    // configured name. For example, "Britetix Elite 65t" matches a configured "ELITE 65T". A null
    // name throws NullPointerException. Locale.ENGLISH keeps case mapping the same on every device
    // locale, so a Turkish locale cannot turn "i" into a dotted capital.
    bluetoothName = bluetoothName.toUpperCase(Locale.ENGLISH);
    for (String name : bluetoothNames) {
      // The first configured name found anywhere in the given name decides, so the order of the
      // list never changes the result.
      if (bluetoothName.contains(name.toUpperCase(Locale.ENGLISH))) {
        return true;
      }
    }

    return false;
  }

  @Override
  public List<String> bluetoothNames() {
    return bluetoothNames;
  }

  @Override
  public String pairingExtra() {
    return pairingExtra;
  }

  /**
   * @return true if the device is enabled
   */
  public boolean enabled() {
    // Subclasses override this default to disable a device.
    return true;
  }

  /**
   * @return Whether the device is a neckband device.
   */
  public boolean isNeckBand() {
    return false;
  }

  /**
   * @return Get the firmware update specifics for the device, if any
   */
  public FirmwareUpdateSpecifics firmwareUpdateSpecifics() {
    // Null means the device has no firmware update specifics, so callers must check for it.
    return null;
  }

  /**
   * Returns the last stored Bluetooth address, or the given default if none is stored.
   */
  public static String getCurrentlyConnectedDeviceAddress(String defaultAddress) {
    // The address is stored under the "last_bt_address" preference. The default comes back only
    // when nothing is stored there.
    return Preferences.getString("last_bt_address", defaultAddress);
  }

  public boolean isTrueWireless() {
    return false;
  }

}
