/*
 * Holds one firmware release for a product: its name, version, release date, a build vector info
 * URL and the languages it is offered in, each paired with a string. hasUpdateFor decides whether
 * to offer this release to a device. It compares versions first and then looks up the device's
 * language among the stored pairs.
 */
package com.britetix.assist.fwu;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.util.ValuePair;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class FirmwareVersionInfo {
    private final String                                      productName;
    private final String                                      version;
    private final Date                                        releaseDate;
    private final URL                                         buildVectorInfoUrl;
    private final List<ValuePair<FirmwareLanguage, String>> firmwareLanguages;

    public FirmwareVersionInfo(final String productName, final String version, final Date releaseDate, final URL buildVectorInfoUrl, final List<ValuePair<FirmwareLanguage, String>> firmwareLanguages) {
        this.productName = productName;
        this.version = version;
        this.releaseDate = releaseDate;
        this.buildVectorInfoUrl = buildVectorInfoUrl;
        // The getter returns this wrapper, so callers cannot change the list through it. The
        // wrapper is a view of the given list, and a null list throws NullPointerException here.
        this.firmwareLanguages = Collections.unmodifiableList(firmwareLanguages);
    }

    public String productName() {
        return this.productName;
    }

    public String version() {
        return this.version;
    }

    public Date releaseDate() {
        return this.releaseDate;
    }

    public URL buildVectorInfoUrl() {
        return this.buildVectorInfoUrl;
    }

    public List<ValuePair<FirmwareLanguage, String>> firmwareLanguages() {
        return this.firmwareLanguages;
    }

    public boolean hasUpdateFor(final String currentVersionPrefix, final FirmwareLanguage currentLanguage) {
        // Any difference counts, not only a higher number. With version "2.1", an argument of
        // "2.0" or "3.0" gives true and "2.1" gives false. The whole argument is compared,
        // ignoring case.
        final boolean metaVersionIsNewerThanProduct = !this.version.equalsIgnoreCase(currentVersionPrefix);
        final boolean metaVersionHasDfuForLanguage = this.hasLanguage(currentLanguage);

        return metaVersionIsNewerThanProduct && metaVersionHasDfuForLanguage;
    }

    private boolean hasLanguage(final FirmwareLanguage currentLanguage) {
        for (final ValuePair<FirmwareLanguage, String> languageUrl : this.firmwareLanguages) {

            // Matches on identity of the pair's first element; the second element plays no part.
            if (currentLanguage == languageUrl.first()) {
                return true;
            }
        }

        return false;
    }
}
