/*
 * Supplies a single resource id for the device's manual URL.
 */
package com.britetix.assist.devices.capabilities;

public interface ManualCapability {
    int deviceManualUrlResourceId();
}
