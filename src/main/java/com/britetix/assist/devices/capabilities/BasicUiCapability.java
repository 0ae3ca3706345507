/*
 * Exposes a device's name, image and icon resource ids for display.
 */
package com.britetix.assist.devices.capabilities;

public interface BasicUiCapability {
    int deviceNameResourceId();
    int deviceImageResourceId();
    int deviceIconResourceId();
}
