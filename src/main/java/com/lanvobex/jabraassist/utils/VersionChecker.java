package com.lanvobex.jabraassist.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;

/**
 * Checks the companion BritetixService app (installed, new enough) and the phone's operator.
 * In dev builds the diagnostics overrides, when set, take the place of the real checks.
 */
public final class VersionChecker {

    private static final String BRITETIX_SERVICE_PACKAGE = "com.cylarex.jabraservice";

    /**
     * Lowest versionCode of the BritetixService app that the connector binds to.
     */
    private static final int MIN_BRITETIX_SERVICE_VERSION_CODE = 1;

    private static final int NOT_INSTALLED = -1;

    /**
     * Mobile country codes of China. An operator with one of these counts as blacklisted.
     */
    private static final String[] BLACKLISTED_MCCS = {"460", "461"};

    private VersionChecker() {
    }

    public static boolean isBritetixServiceInstalled(Context context) {
        Boolean override = DiagnosticsPreferences.Libs.BritetixService.isInstalled(context);
        if (override != null) {
            return override;
        }
        return britetixServiceVersionCode(context) != NOT_INSTALLED;
    }

    /**
     * False when the service is missing (as isBritetixServiceInstalled tells) or older than
     * MIN_BRITETIX_SERVICE_VERSION_CODE.
     */
    public static boolean isBritetixServiceVersionOk(Context context) {
        Boolean override = DiagnosticsPreferences.Libs.BritetixService.isVersionOk(context);
        if (override != null) {
            return override;
        }
        return isBritetixServiceInstalled(context)
                && britetixServiceVersionCode(context) >= MIN_BRITETIX_SERVICE_VERSION_CODE;
    }

    /**
     * True when the network operator or the SIM operator has a blacklisted mobile country code,
     * i.e. the phone is taken to be in China.
     */
    public static boolean isOperatorBlacklisted(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        return isBlacklistedOperator(telephonyManager.getNetworkOperator())
                || isBlacklistedOperator(telephonyManager.getSimOperator());
    }

    /**
     * The operator string is the 3-digit MCC followed by the MNC, e.g. "46000".
     */
    private static boolean isBlacklistedOperator(String operator) {
        if (operator == null || operator.length() < 3) {
            return false;
        }
        String mcc = operator.substring(0, 3);
        for (String blacklisted : BLACKLISTED_MCCS) {
            if (blacklisted.equals(mcc)) {
                return true;
            }
        }
        return false;
    }

    private static int britetixServiceVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(BRITETIX_SERVICE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return NOT_INSTALLED;
        }
    }
}
