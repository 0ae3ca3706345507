package com.britetix.assist.devices.capabilities;

/**
 * Is NFC pairing supported?
 */
public interface NfcPairingCapability {
}
