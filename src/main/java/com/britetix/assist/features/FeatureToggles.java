package com.britetix.assist.features;

import android.content.Context;

import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.lanvobex.jabraassist.utils.VersionChecker;

/**
 * Feature switches. The boolean flags are compile-time constants, and the FeatureState values feed
 * the Feature subclasses.
 */
public final class FeatureToggles {

    public static final boolean FEATURE_MUSIC_EQUALIZER = true;
    public static final boolean FEATURE_MUSIC_EQUALIZER_ADVANCED = true;
    public static final boolean FEATURE_MUSIC_EQUALIZER_AUDIO_CONTROLS_PREVIOUS_NEXT = true;
    public static final boolean FEATURE_MUSIC_EQUALIZER_AUDIO_CONTROLS_PLAY = true;
    public static final boolean FEATURE_MUSIC_EQUALIZER_AUDIO_PLAY_EXTERNAL = true;
    public static final boolean FEATURE_BATTERY_ESTIMATION_LIMIT_ON_LEVEL = true;
    public static final boolean FEATURE_CALL_EQUALIZER = true;
    public static final boolean FEATURE_LICENSE_LIST = false;

    public static final boolean FEATURE_RD_MovementDetection_InChina = false;

    /** Boolean that can be used to switch http response cache on and off */
    public static final boolean FEATURE_HTTP_RESPONSE_CACHE = true;

    /**
     * If TRUE, In the main page we will highlight the FWU tile if we detect
     * there is a FWU available
     */
    public static final boolean FEATURE_FWU_TILE_HILITE_MAIN_PAGE = true;

    /**
     * If TRUE, In the device details page we will highlight the FWU tile if we
     * detect there is a FWU available
     */
    public static final boolean FEATURE_FWU_TILE_HILITE_DEVICE_DETAILS = true;

    /**
     * ContextDependent defers to each feature's parent and context checks, for example SIM state
     * or remembered device connections.
     */
    public static final FeatureState FEATURE_FindMy = FeatureState.ContextDependent;
    public static final FeatureState FEATURE_FindMy_Britetix = FeatureState.ContextDependent;
    public static final FeatureState FEATURE_FindMy_Car = FeatureState.ContextDependent;

    public static final FeatureState FEATURE_ResponsibleDriving = FeatureState.ContextDependent;
    public static final FeatureState FEATURE_MessageReadout = FeatureState.ContextDependent;

    public static boolean isMovementDetectionFeatureEnabled(Context context) {
        // A diagnostics override wins when set. null means no override.
        Boolean overrideSettings = DiagnosticsPreferences.Features.RD.overrideMovementDetection(context);
        if (overrideSettings == null) {
            // Check if there is a blacklist on the operator, if so then don't enable MD
            return !VersionChecker.isOperatorBlacklisted(context);
        }
        // Unboxed here; it is non-null on this path.
        return overrideSettings;
    }

    public enum FEATURE_BATTERY_GRAPH_MODES {
        NO_SPLINES,
        SIMPLE_SPLINES,
        ADVANCED_SPLINES
    };

    /**
     * Chooses which spline mode the battery graph uses.
     */
    public static final FEATURE_BATTERY_GRAPH_MODES FEATURE_BATTERY_GRAPH_MODE = FEATURE_BATTERY_GRAPH_MODES.SIMPLE_SPLINES;

    public static final boolean FEATURE_BATTERY_GRAPH_OVERWRITE_LAST_BUCKET_WITH_LATEST_BATTERY_VALUE = true;

    /**
     * These three resolve to on only for dev builds, through their SimpleStaticContextFeature
     * subclasses.
     */
    public static final FeatureState FEATURE_Crash_Intercept = FeatureState.ContextDependent;
    public static final FeatureState FEATURE_Diagnostics_Menu = FeatureState.ContextDependent;
    public static final FeatureState FEATURE_Logging = FeatureState.ContextDependent;

    /**
     * AlwaysOff overrides the dev-build context check, so About App is never enabled.
     */
    public static final FeatureState FEATURE_AboutApp = FeatureState.AlwaysOff;

}
