/*
 * Firmware update capability that additionally reports a firmware info id string.
 */
package com.britetix.assist.devices.capabilities;

public interface OtaFirmwareUpdateCapability extends FirmwareUpdateCapability {
    String firmwareInfoId();
}
