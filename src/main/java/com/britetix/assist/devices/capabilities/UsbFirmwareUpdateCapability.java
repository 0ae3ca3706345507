/*
 * Narrows the firmware update capability without adding any methods.
 */
package com.britetix.assist.devices.capabilities;

public interface UsbFirmwareUpdateCapability extends FirmwareUpdateCapability {
}
