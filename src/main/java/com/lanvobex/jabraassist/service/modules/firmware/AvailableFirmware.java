/*
 * Value object for firmware that has finished downloading for a device: the device, the current
 * and available version strings and the firmware language. fromIntent builds one from a local
 * broadcast's extras and validates each field first, and FirmwareModule also builds instances
 * directly when a download event arrives. equals and hashCode cover the same four fields, so two
 * instances describing the same firmware compare equal.
 */
package com.lanvobex.jabraassist.service.modules.firmware;

import android.content.Intent;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Text;

import java.io.File;

public class AvailableFirmware {

    private final BritetixDevices device;
    private final String versionCurrent;
    private final String versionAvailable;
    private final FirmwareLanguage language;

    public AvailableFirmware(BritetixDevices device, String versionCurrent, String versionAvailable,
            FirmwareLanguage language) {
        this.device = device;
        this.versionCurrent = versionCurrent;
        this.versionAvailable = versionAvailable;
        this.language = language;
    }

    public BritetixDevices device() {
        return device;
    }

    public String versionCurrent() {
        return versionCurrent;
    }

    public String versionAvailable() {
        return versionAvailable;
    }

    public FirmwareLanguage language() {
        return language;
    }

    /**
     * Builds an instance only from a "FWU_DOWNLOADED_BROADCAST" broadcast. Returns an empty Maybe for any
     * other action, or when the device, either version or the language fails validation.
     */
    static public Maybe<AvailableFirmware> fromIntent(Intent intent) {
        // A null intent throws NullPointerException here, because getAction is called on it.
        if (!"FWU_DOWNLOADED_BROADCAST".equals(intent.getAction())) {
            return new Maybe<AvailableFirmware>();
        }

        // A missing DEVICE_ID falls back to BritetixDevices.NONE's numeric id.
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(intent
                .getIntExtra("DEVICE_ID", BritetixDevices.NONE.numericId()));
        String versionCurrent = intent
                .getStringExtra("DEVICE_FW_VERSION_CURRENT");
        String versionAvailable = intent
                .getStringExtra("DEVICE_FW_VERSION_AVAILABLE");
        FirmwareLanguage language = FirmwareLanguage.fromCultureCodeAsHex(intent
                .getStringExtra("DEVICE_FW_LANGUAGE"));
        String filePath = intent
                .getStringExtra("DEVICE_FW_DFU_FILE");

        // isBlankOrNull rejects a missing extra as well as an empty or blank one, so both version
        // strings are non-null in anything fromIntent returns.
        boolean deviceOK = BritetixDevices.isValid(device);
        boolean versionsOK = !Text.isBlankOrNull(versionCurrent) && !Text.isBlankOrNull(versionAvailable);
        // fromCultureCodeAsHex is called even when the extra is missing; language.isValid() is the
        // check that decides whether the result counts.
        boolean languageOK = language.isValid();

        if (deviceOK && versionsOK && languageOK) {
            File dfuFile = !Text.isBlankOrNull(filePath) ? new File(filePath) : null;
            boolean fileOK = dfuFile != null && dfuFile.exists();

            Maybe<File> maybeDfuFile = new Maybe<File>(fileOK ? dfuFile : null);
            return new Maybe<AvailableFirmware>(
                    new AvailableFirmware(device, versionCurrent, versionAvailable, language));
        }

        return new Maybe<AvailableFirmware>();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        AvailableFirmware that = (AvailableFirmware) other;
        // Devices are compared by reference, not with equals.
        if (device != that.device)
            return false;
        // The versions are dereferenced, so an instance built through the public constructor with
        // a null version throws NullPointerException here; instances from fromIntent always have
        // non-null versions.
        if (!versionCurrent.equals(that.versionCurrent))
            return false;
        if (!versionAvailable.equals(that.versionAvailable))
            return false;
        return language == that.language;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, combined with the usual multiplier 31, so equal
        // instances hash equal.
        int result = device.hashCode();
        result = 31 * result + versionCurrent.hashCode();
        result = 31 * result + versionAvailable.hashCode();
        result = 31 * result + language.hashCode();
        return result;
    }

}
