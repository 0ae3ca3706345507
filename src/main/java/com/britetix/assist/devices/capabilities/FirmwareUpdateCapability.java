/*
 * Empty marker that is the common parent of OtaFirmwareUpdateCapability and
 * UsbFirmwareUpdateCapability.
 */
package com.britetix.assist.devices.capabilities;

public interface FirmwareUpdateCapability {
}
