/*
 * Reports whether the device has NFC hardware and whether NFC is on.
 */
package com.britetix.assist.nfc;

public interface NfcFeature {
    boolean doesPhoneHaveNfc();
    boolean isNfcEnabled();
}
