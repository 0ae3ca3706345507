package com.britetix.assist.firmware;

/**
 * Error codes run contiguously from 200011 to 200019, with FIRMWARE_ERROR_OTHER last. They stay
 * clear of the device state codes in BritetixDeviceState.
 */
public class BritetixFirmware {
  public static final int FIRMWARE_ERROR_SEARCH_FAILED = 200011; // Search for headset failed
  public static final int FIRMWARE_ERROR_DOWNLOAD_FAILED = 200012; // Download of our firmware failed
  public static final int FIRMWARE_ERROR_CONNECTION_FAILED = 200013; // Could not connect to the headset
  public static final int FIRMWARE_ERROR_REMOVAL_FAILED = 200014; // Removal failed
  public static final int FIRMWARE_ERROR_LOW_BATTERY = 200015; // The battery level is too low
  public static final int FIRMWARE_ERROR_LOST_CONNECTION = 200016; // The connection has been lost
  public static final int FIRMWARE_ERROR_TIMEOUT = 200017; // The operation timed out
  public static final int FIRMWARE_ERROR_VERIFICATION_FAILED = 200018; // Verification of downloaded firmware failed
  public static final int FIRMWARE_ERROR_OTHER = 200019; // Other error
}
