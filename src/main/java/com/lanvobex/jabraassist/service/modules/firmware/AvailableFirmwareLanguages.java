/*
 * Value object pairing a device with the firmware languages it offers, each language given as a
 * FirmwareLanguage and its display name. fromIntent reads two parallel string arrays from an
 * intent, pairs them by index and keeps only entries whose code parses to a valid language.
 * FirmwareModule passes these values to its languages observers.
 */
package com.lanvobex.jabraassist.service.modules.firmware;

import android.content.Intent;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.ValuePair;

import java.util.ArrayList;
import java.util.List;

public class AvailableFirmwareLanguages {

    private final BritetixDevices device;
    /**
     * Stored and returned as the same list reference, with no copy, so changes a caller makes
     * through availableLanguages() show up in this object.
     */
    private final List<ValuePair<FirmwareLanguage, String>> availableLanguages;

    public AvailableFirmwareLanguages(BritetixDevices device,
            List<ValuePair<FirmwareLanguage, String>> availableLanguages) {
        this.device = device;
        this.availableLanguages = availableLanguages;
    }

    /**
     * Unlike the other firmware value classes, this does not check the intent's action, so any
     * intent with valid extras is accepted.
     */
    static public Maybe<AvailableFirmwareLanguages> fromIntent(Intent intent) {
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(intent
                .getIntExtra("DEVICE_ID", BritetixDevices.NONE.numericId()));
        String[] languagesCodes = intent
                .getStringArrayExtra("DEVICE_FW_LANGUAGE_CODES");
        String[] languagesNames = intent
                .getStringArrayExtra("DEVICE_FW_LANGUAGE_NAMES");

        boolean deviceOK = BritetixDevices.isValid(device);
        // Codes and names must both be present and have equal lengths; two codes with three names
        // gives an empty Maybe.
        boolean languageOK = languagesCodes != null && languagesNames != null
                && languagesCodes.length == languagesNames.length;

        if (deviceOK && languageOK) {
            List<ValuePair<FirmwareLanguage, String>> availablelanguages = new ArrayList<ValuePair<FirmwareLanguage, String>>(
                    languagesCodes.length);
            // Codes and names are matched by index. An invalid code drops its pair without error:
            // with three codes where only the second is invalid, the list keeps the first and
            // third pairs.
            for (int i = 0; i < languagesCodes.length; i++) {
                FirmwareLanguage code = FirmwareLanguage.fromCultureCodeAsHex(languagesCodes[i]);
                String name = languagesNames[i];
                if (code.isValid()) {
                    availablelanguages.add(new ValuePair<FirmwareLanguage, String>(code, name));
                }
            }
            // A value is returned even when every code was invalid, so the list can be empty.
            return new Maybe<AvailableFirmwareLanguages>(
                    new AvailableFirmwareLanguages(device, availablelanguages));
        }

        return new Maybe<AvailableFirmwareLanguages>();
    }

    public BritetixDevices device() {
        return device;
    }

    public List<ValuePair<FirmwareLanguage, String>> availableLanguages() {
        return availableLanguages;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        AvailableFirmwareLanguages that = (AvailableFirmwareLanguages) other;
        if (device != that.device)
            return false;
        // List equality depends on order, so the same languages in a different order are not
        // equal.
        return availableLanguages.equals(that.availableLanguages);
    }

    @Override
    public int hashCode() {
        int result = device.hashCode();
        result = 31 * result + availableLanguages.hashCode();
        return result;
    }

}
