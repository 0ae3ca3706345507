package com.britetix.assist.devices.capabilities;

/**
 * Is the headset wireless and does it have two independently working units (headset can be used with just one)?
 */
public interface StereoCapability {
}
