/*
 * Value object for a firmware update reported for a device: the current and available version
 * strings, the firmware language and whether the file is still downloading. fromIntent accepts
 * only the "FIRMWARE_UPDATE_AVAILABLE_BROADCAST" action and returns an empty Maybe unless the
 * device, both versions and the language pass validation. FirmwareModule passes each parsed value
 * to its update observers and to a notification.
 */
package com.lanvobex.jabraassist.service.modules.firmware;

import android.content.Intent;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Text;

public class AvailableFirmwareUpdate {

    private final BritetixDevices device;
    private final String currentVersion;
    private final String availableVersion;
    private final FirmwareLanguage language;
    private final boolean firmwareIsDownloading;

    public AvailableFirmwareUpdate(BritetixDevices device, String currentVersion,
            String availableVersion, FirmwareLanguage language, boolean downloading) {
        this.device = device;
        this.currentVersion = currentVersion;
        this.availableVersion = availableVersion;
        this.language = language;
        this.firmwareIsDownloading = downloading;
    }

    static public Maybe<AvailableFirmwareUpdate> fromIntent(Intent intent) {
        if (!"FIRMWARE_UPDATE_AVAILABLE_BROADCAST".equals(intent.getAction())) {
            return new Maybe<AvailableFirmwareUpdate>();
        }

        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(intent
                .getIntExtra("DEVICE_ID", BritetixDevices.NONE.numericId()));
        String currentVersion = intent
                .getStringExtra("DEVICE_FW_VERSION_CURRENT");
        String availableVersion = intent
                .getStringExtra("DEVICE_FW_VERSION_AVAILABLE");
        FirmwareLanguage language = FirmwareLanguage.fromCultureCodeAsHex(intent
                .getStringExtra("DEVICE_FW_LANGUAGE"));
        // A missing downloading extra counts as not downloading.
        boolean firmwareDownloading = intent.getBooleanExtra(
                "DEVICE_FW_DFU_DOWNLOADING", false);

        boolean deviceOK = BritetixDevices.isValid(device);
        // Both versions must be non-blank, so hasUpdate and equals never get a null version from
        // instances built here.
        boolean versionsOK = !Text.isBlankOrNull(currentVersion)
                && !Text.isBlankOrNull(availableVersion);
        boolean languageOK = language.isValid();

        if (deviceOK && versionsOK && languageOK) {
            return new Maybe<AvailableFirmwareUpdate>(new AvailableFirmwareUpdate(device,
                    currentVersion, availableVersion, language, firmwareDownloading));
        }

        return new Maybe<AvailableFirmwareUpdate>();
    }

    public BritetixDevices device() {
        return device;
    }

    public String currentVersion() {
        return currentVersion;
    }

    public String availableVersion() {
        return availableVersion;
    }

    public FirmwareLanguage language() {
        return language;
    }

    public boolean isDownloading() {
        return firmwareIsDownloading;
    }

    /**
     * Exact string inequality, not version ordering: "1.2" against "1.2.0" counts as an update,
     * and so does an available version that is older than the current one.
     */
    public boolean hasUpdate() {
        return !currentVersion.equals(availableVersion);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        AvailableFirmwareUpdate that = (AvailableFirmwareUpdate) other;
        // The downloading flag is part of equality, so two reports for the same update that differ
        // only in download state are not equal.
        if (firmwareIsDownloading != that.firmwareIsDownloading)
            return false;
        if (device != that.device)
            return false;
        if (!currentVersion.equals(that.currentVersion))
            return false;
        if (!availableVersion.equals(that.availableVersion))
            return false;
        return language == that.language;
    }

    @Override
    public int hashCode() {
        int result = device.hashCode();
        result = 31 * result + currentVersion.hashCode();
        result = 31 * result + availableVersion.hashCode();
        result = 31 * result + language.hashCode();
        // The boolean adds 1 or 0, keeping hashCode consistent with equals, which includes the
        // flag.
        result = 31 * result + (firmwareIsDownloading ? 1 : 0);
        return result;
    }

}
