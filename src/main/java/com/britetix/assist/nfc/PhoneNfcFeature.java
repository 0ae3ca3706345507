/*
 * Answers NFC questions through the context's NfcManager system service. It looks the default
 * adapter up again on every call rather than caching it. The static helpers run the same checks
 * without an instance.
 */
package com.britetix.assist.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public final class PhoneNfcFeature implements NfcFeature {
    private final Context context;

    public PhoneNfcFeature(final Context context) {
        this.context = context;
    }

    @Override public boolean doesPhoneHaveNfc() {
        return nfcAdapter() != null;
    }

    @Override public boolean isNfcEnabled() {
        // The first check stops a missing adapter from being dereferenced by the second lookup.
        return doesPhoneHaveNfc() && nfcAdapter().isEnabled();
    }

    private NfcAdapter nfcAdapter() {
        final NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // Null when the service is unavailable or the device has no NFC adapter.
        return nfcManager != null ? nfcManager.getDefaultAdapter() : null;
    }

    public static boolean isNfcEnabled(Context context) {
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        return nfcManager != null && nfcManager.getDefaultAdapter() != null && nfcManager.getDefaultAdapter().isEnabled();
    }

    public static boolean isNfcAvailable(Context context) {
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        return nfcManager != null && nfcManager.getDefaultAdapter() != null;
    }
}
