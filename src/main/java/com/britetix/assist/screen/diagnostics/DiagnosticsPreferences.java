/*
 * Declares the preference keys for the diagnostics screens, grouped by screen, and reads the
 * developer overrides and toggles stored under them in the default shared preferences. Tri-state
 * overrides are read as strings and converted through DiagnosticsOverrideState; boolean toggles
 * are read directly. Every reader first checks the dev-build flag, so outside dev builds stored
 * values are ignored: overrides yield null and toggles yield false. clear wipes the stored values
 * by key prefix rather than by listing the constants.
 */
package com.britetix.assist.screen.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.diagnostics.DiagnosticsOverrideState;

import java.util.Set;

public final class DiagnosticsPreferences {

    /**
     * Removes every stored entry whose key starts with "diagnostics_". Every key constant declared
     * here carries that prefix, so all of them are cleared, while other app preferences in the
     * same file are kept.
     */
    public static void clear(final Context context) {
        final SharedPreferences sharedPreferences = sharedPreferences(context);
        // The key set is taken from the map that getAll returns, and removals go through a
        // separate editor, so the loop does not change the set while it iterates over it.
        final Set<String> keys = sharedPreferences.getAll().keySet();
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            for (final String key : keys) {
                if (key.startsWith("diagnostics_")) {
                    editor.remove(key);
                }
            }
        } finally {
            // Committing in finally writes any removals already queued even if the loop throws
            // partway through.
            editor.commit();
        }
    }

    /**
     * Single gate for every reader below; changing it switches all overrides and toggles on or off
     * together.
     */
    private static boolean isDevBuild() {
        return AppInfo.isDevBuild();
    }

    /**
     * All keys live in the default preferences file, the one a preference screen writes to when it
     * uses default storage.
     */
    private static SharedPreferences sharedPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keys for the version section. A renamed key string leaves any value stored under the old
     * string in place, and only the "diagnostics_" prefix makes it reachable by clear.
     */
    public static final class Version {
        public static final String KEY_NAME = "diagnostics_version_name";
        public static final String KEY_CODE = "diagnostics_version_code";
        public static final String KEY_BUILD_TYPE = "diagnostics_version_build_type";
        public static final String KEY_BUILD_SDK = "diagnostics_version_build_sdk";
        /**
         * This key omits the "version_" segment the other keys here use, so it matches them only
         * by the shared "diagnostics_" prefix.
         */
        public static final String KEY_BUILD_TIMESTAMP = "diagnostics_build_timestamp";
        public static final String KEY_STAMP = "diagnostics_version_stamp";
        public static final String KEY_SCREEN = "diagnostics_version_screen";
    }

    public static final class Environment {
        public static final String KEY_SCREEN = "diagnostics_environment_screen";
        public static final String KEY_VARIANT = "diagnostics_environment_variant";
        public static final String KEY_RES_LOCALE = "diagnostics_environment_l10n_res_locale";
        public static final String KEY_SERVICE_GOOGLE_PLAY = "diagnostics_environment_service_google_play";
        public static final String KEY_STORE_GOOGLE_PLAY = "diagnostics_environment_store_google_play";

        public static final class TTS {
            public static final String KEY_SCREEN = "diagnostics_environment_tts_screen";
            public static final String KEY_SUPPORTED = "diagnostics_environment_tts_supported";
            public static final String KEY_ENABLED = "diagnostics_environment_tts_enabled";
            public static final String KEY_PROBE = "diagnostics_environment_tts_probe";
            public static final String KEY_INSTALL_DATA = "diagnostics_environment_tts_install_data";
            public static final String KEY_TALK = "diagnostics_environment_tts_talk";
            public static final String KEY_ENGINES = "diagnostics_environment_tts_engines";
            public static final String KEY_CHECK_DATA = "diagnostics_environment_tts_check_data";
        }

        public static final class NFC {
            public static final String KEY_SCREEN = "diagnostics_environment_nfc_screen";
            public static final String KEY_SUPPORTED = "diagnostics_environment_nfc_supported";
            public static final String KEY_ENABLED = "diagnostics_environment_nfc_enabled";
        }
    }

    public static final class Libs {
        public static final String KEY_SCREEN = "diagnostics_libs_screen";

        public static final class BaiduMaps {
            public static final String KEY_SCREEN = "diagnostics_libs_maps_baidu_screen";
            public static final String KEY_KEY = "diagnostics_libs_maps_baidu_key";
        }

        public static final class GoogleMaps {
            public static final String KEY_SCREEN = "diagnostics_libs_maps_google_screen";
            public static final String KEY_KEY = "diagnostics_libs_maps_google_key";
        }

        public static final class Analytics {
            public static final String KEY_SCREEN = "diagnostics_libs_analytics_screen";
            public static final String KEY_KEY = "diagnostics_libs_analytics_key";
            public static final String KEY_TOAST = "diagnostics_libs_analytics_toast";

            /**
             * True only when both the build is a dev build and the toast switch is stored as true.
             * The && skips the preference read entirely on other builds, and a missing key reads
             * as false.
             */
            public static boolean doToasts(final Context context) {
                return isDevBuild()
                        && sharedPreferences(context).getBoolean(KEY_TOAST, false);
            }
        }

        public static final class GooglePlayServices {
            public static final String KEY_GOOGLE_PLAY_SERVICES = "diagnostics_libs_google_play_services";
        }

        public static final class BritetixService {
            public static final String KEY_SCREEN = "diagnostics_libs_britetix_service_screen";
            public static final String KEY_OVERRIDE_IS_VERSION_OK = "diagnostics_libs_britetix_service_override_is_version_ok";
            public static final String KEY_OVERRIDE_IS_INSTALLED = "diagnostics_libs_britetix_service_override_is_installed";

            /**
             * Returns a nullable Boolean. Outside dev builds the result is null without reading
             * storage. Otherwise the stored state string is parsed, a missing key falls back to
             * the no-override state's string, and the parsed state's toBoolean gives the result.
             */
            public static Boolean isInstalled(final Context context) {
                return !isDevBuild() ? null : DiagnosticsOverrideState.fromString(
                        sharedPreferences(context).getString(KEY_OVERRIDE_IS_INSTALLED,
                                DiagnosticsOverrideState.NoOverride.toString())).toBoolean();
            }

            /**
             * Same tri-state read as isInstalled, under the version-check key.
             */
            public static Boolean isVersionOk(final Context context) {
                return !isDevBuild() ? null : DiagnosticsOverrideState.fromString(
                        sharedPreferences(context).getString(KEY_OVERRIDE_IS_VERSION_OK,
                                DiagnosticsOverrideState.NoOverride.toString())).toBoolean();
            }
        }
    }

    public static final class Features {
        public static final String KEY_SCREEN = "diagnostics_features_screen";

        public static final class CELL_STATE {
            public static final String KEY_OVERRIDE = "diagnostics_features_override_cell_state";

            /**
             * Uses the same dev-build gated tri-state read as the service overrides, so callers
             * must handle a null result.
             */
            public static Boolean override(final Context context) {
                return !isDevBuild() ? null : DiagnosticsOverrideState.fromString(
                        sharedPreferences(context).getString(KEY_OVERRIDE,
                                DiagnosticsOverrideState.NoOverride.toString())).toBoolean();
            }
        }

        public static final class Maps {
            public static final String KEY_OVERRIDE = "diagnostics_features_override_maps";
            public static final String KEY_TOASTS_ROUTE = "diagnostics_features_maps_route_toasts";
            public static final String KEY_TOASTS_LOCATION = "diagnostics_features_maps_location_toasts";

            /**
             * Tri-state override for the maps feature, read the same way as the other overrides;
             * the two toasts below are separate plain booleans.
             */
            public static Boolean override(final Context context) {
                return !isDevBuild() ? null : DiagnosticsOverrideState.fromString(
                        sharedPreferences(context).getString(KEY_OVERRIDE,
                                DiagnosticsOverrideState.NoOverride.toString())).toBoolean();
            }

            /**
             * Route and location toasts are independent switches, each defaulting to false when
             * unset.
             */
            public static boolean routeToasts(final Context context) {
                return isDevBuild()
                        && sharedPreferences(context).getBoolean(KEY_TOASTS_ROUTE, false);
            }

            public static boolean locationToasts(final Context context) {
                return isDevBuild()
                        && sharedPreferences(context).getBoolean(KEY_TOASTS_LOCATION, false);
            }
        }

        public static final class RD {
            public static final String KEY_OVERRIDE_MD = "diagnostics_features_override_rd_md";
            /**
             * Unlike KEY_OVERRIDE_MD, this key has no reader in this class.
             */
            public static final String KEY_LOCK_TRIGGER = "diagnostics_features_trigger_rd_lock";

            /**
             * Nullable tri-state read of the movement-detection override, gated on the dev build
             * like the others.
             */
            public static Boolean overrideMovementDetection(final Context context) {
                return !isDevBuild() ? null : DiagnosticsOverrideState.fromString(
                        sharedPreferences(context).getString(KEY_OVERRIDE_MD,
                                DiagnosticsOverrideState.NoOverride.toString())).toBoolean();
            }
        }

        public static final class Battery {
            public static final String KEY_FORCE_LOW_BATTERY = "diagnostics_features_battery_force_low_notification";

            /**
             * False unless in a dev build with the force switch stored as true.
             */
            public static boolean forceLowBattery(final Context context) {
                return isDevBuild()
                        && sharedPreferences(context).getBoolean(KEY_FORCE_LOW_BATTERY, false);
            }
        }
    }

    /**
     * Keys for the miscellaneous entries; no values are read through them in this class.
     */
    public static final class Misc {
        public static final String KEY_MISC_APP_CRASH = "diagnostics_misc_app_crash";
        public static final String KEY_MISC_LOG_VIEW = "diagnostics_misc_log_view";
    }

    /**
     * Keys for the update screen's download-manager entries, with no readers here.
     */
    public static final class Update {
        public static final String KEY_SCREEN = "diagnostics_update_screen";
        public static final String KEY_DOWNLOAD_MANAGER_VIEW_DOWNLOADS = "diagnostics_update_downloadmanager_view_downloads";
        public static final String KEY_DOWNLOAD_MANAGER_START_DUMMY_DOWNLOAD = "diagnostics_update_downloadmanager_start_dummy_download";
        public static final String KEY_DOWNLOAD_MANAGER_FAKE_DOWNLOAD_COMPLETE = "diagnostics_update_downloadmanager_fake_download_complete";
        public static final String KEY_DOWNLOAD_MANAGER_FAKE_NOTIFICATION_CLICKED = "diagnostics_update_downloadmanager_fake_notification_clicked";
    }
}
