package com.britetix.assist.devices.capabilities;

/**
 * Does this speakerphone support message readout?
 */
public interface MessageReadoutCapability {
}
