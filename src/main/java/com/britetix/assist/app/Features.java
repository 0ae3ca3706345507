package com.britetix.assist.app;

import android.content.Context;

import com.britetix.assist.screen.diagnostics.DiagnosticsPreferences;
import com.lanvobex.jabraassist.utils.VersionChecker;

/**
 * Compile-time feature switches. The flags are static final constants, so code they guard may be
 * compiled out, and changing one needs a rebuild.
 */
public final class Features
{
	///////////////////////////////////////////////////////////////
	// Version check override
	///////////////////////////////////////////////////////////////
	
	/**
	 * Version check override.
	 */
	public static final boolean FEATURE_VersionCheckOverride = false;
	
	
	///////////////////////////////////////////////////////////////
	// Features
	///////////////////////////////////////////////////////////////
	
	/**
	 * China Updater.
	 */
	public static final boolean FEATURE_China_Updater = true;
	
	/**
	 * DD Manual.
	 */
	public static final boolean FEATURE_DD_Manual = true;
	
	/**
	 * RD Movement Detection in China
	 */
	public static final boolean FEATURE_RD_MovementDetection_InChina = false;

    /**
     * Firmware Upgrade
     */
	public static final boolean FEATURE_FW_Upgrade = true;

    /**
     * Get movement detection feature status from toggle, if toggle not present,
     * get feature status from version checker data.
     * If current operator in blacklist in version checker data,
     * feature will be disabled
     * @param context application context
     * @return <code>true</code> if movement detection enabled, otherwise <code>false</code>
     */
    public static final boolean isMovementDetectionFeatureEnabled(Context context) {
        // A null result means no diagnostics override is set. Any non-null value wins over the
        // version checker data.
        final Boolean featureToggle = DiagnosticsPreferences.Features.RD.overrideMovementDetection(context);
        // With no override, the feature is on unless the operator is blacklisted. An explicit true
        // enables it even for a blacklisted operator.
        return featureToggle == null ? !VersionChecker.isOperatorBlacklisted(context) : featureToggle;
    }

    /**
     * Use HTTP Response Cache
     */
    public static final boolean FEATURE_HttpResonseCache = true;


    /**
     * New PDF Manuals
     */
    public static final boolean FEATURE_New_PDF_Manuals = true;
	
	/**
	 * NFC Pairing
	 */
	public static final boolean FEATURE_NFC_Pairing = true;

    /**
     * Red, yellow and green battery bar
     */
    public static final boolean FEATURE_RedYellowGreenBatteryBar = true;
}
