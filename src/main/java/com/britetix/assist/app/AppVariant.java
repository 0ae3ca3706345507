package com.britetix.assist.app;

import com.britetix.assist.util.APK;

/**
 * App build variants.
 *
 * This enumeration allows code to explicitly test for the target
 * app variant at runtime.
 */
public enum AppVariant
{
    INTERNATIONAL, CHINESE;

    // -------------------------- STATIC METHODS --------------------------

    public static AppVariant fromEnvironment()
    {
        // INTERNATIONAL requires both Play Store and Play Services; if either is missing the
        // result is CHINESE.
        final boolean playStoreInstalled = APK.isGooglePlayStoreInstalled();
        final boolean packageInstalled = APK.isGooglePlayServicesInstalled();
        return (packageInstalled && playStoreInstalled)
                ? INTERNATIONAL
                : CHINESE;
    }

    /**
     * Nothing is cached, so every call queries the installed packages again.
     */
    public static boolean isInternational() {
        return fromEnvironment() == INTERNATIONAL;
    }

    public static boolean isChinese() { return fromEnvironment() == CHINESE; }
}
