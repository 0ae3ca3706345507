/*
 * Gathers the string keys under which diagnostics settings live in the app's default
 * SharedPreferences, grouped by screen in nested classes. It also holds a few readers for the
 * switches and override states that other code consults. Each reader first checks
 * AppInfo.isDevBuild(), so stored diagnostics values only take effect in dev builds: outside them,
 * boolean switches read as false and override readers return null. clear(Context) deletes every
 * stored entry whose key starts with the shared "diagnostics_" prefix, which every constant here
 * carries, so a new key must keep that prefix to be wiped with the rest.
 */
package com.britetix.assist.ui.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.diagnostics.DiagnosticsOverrideState;

import java.util.Set;

/**
 * Centralized Diagnostics Preferences
 *
 * All Diagnostics preferences are stored as String key constants within nested static classes.
 *
 * Every key starts with "diagnostics_" so that {@link #clear(Context)} can remove them all.
 */
public final class DiagnosticsPreferences {

    /**
     * Single gate for every reader below. When it returns false, no preference is read at all,
     * because the && and the if short-circuit before sharedPreferences is called.
     */
    private static boolean isDevBuild() {
        return AppInfo.isDevBuild();
    }

    /**
     * Every key lives in the default preferences file for the context's package, so these settings
     * share storage with any other default preferences the app keeps. That is why clear filters by
     * prefix instead of clearing the whole file.
     */
    private static SharedPreferences sharedPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Removes every entry whose key begins with the prefix, including keys not declared in this
     * class, and leaves all other default preferences untouched. On an empty file, or one with no
     * matching keys, it queues no removals and still applies the empty editor.
     */
    public static void clear(final Context context) {
        String keyPrefix = "diagnostics_";
        SharedPreferences prefs = sharedPreferences(context);
        // The key set is only read here. The editor queues removals and nothing changes in storage
        // until apply, so the loop never sees its own removals.
        Set<String> keys = prefs.getAll().keySet();

        SharedPreferences.Editor edit = prefs.edit();
        try {
            for (String key : keys) {
                // The prefix test is case-sensitive, so a key starting with "Diagnostics_" would
                // be kept.
                if (key.startsWith(keyPrefix)) {
                    edit.remove(key);
                }
            }
        }
        finally {
            // This is in finally so that removals queued before any exception in the loop are
            // still written. apply updates memory at once, writes to disk asynchronously and
            // reports no failure to the caller.
            edit.apply();
        }
    }

    /**
     * Key constants only; nothing in this class reads them. KEY_BUILD_TIMESTAMP lacks the
     * "version_" segment but still carries the prefix that clear relies on.
     */
    public static final class Version {
        public static final String KEY_SCREEN = "diagnostics_version_screen";
        public static final String KEY_BUILD_TYPE = "diagnostics_version_build_type";
        public static final String KEY_BUILD_SDK = "diagnostics_version_build_sdk";
        public static final String KEY_NAME = "diagnostics_version_name";
        public static final String KEY_CODE = "diagnostics_version_code";
        public static final String KEY_STAMP = "diagnostics_version_stamp";
        public static final String KEY_BUILD_CI_NUMBER = "diagnostics_version_ci_build_number";
        public static final String KEY_BUILD_CI_JOB_NAME = "diagnostics_version_ci_job_name";
        public static final String KEY_BUILD_TIMESTAMP = "diagnostics_build_timestamp";
        public static final String KEY_BUILD_CI_VCS_COMMIT = "diagnostics_version_ci_vcs_commit";
        public static final String KEY_BUILD_CI_VCS_BRANCH = "diagnostics_version_ci_vcs_branch";
    }

    public static final class Libs {
        public static final String KEY_SCREEN = "diagnostics_libs_screen";

        public static final class GooglePlayServices {
            public static final String KEY_GOOGLE_PLAY_SERVICES = "diagnostics_libs_google_play_services";
        }

        public static final class Analytics {
            public static final String KEY_SCREEN = "diagnostics_libs_analytics_screen";
            public static final String KEY_VERSION_INFO = "diagnostics_libs_analytics_version_info";
            public static final String KEY_VERSION_CODE = "diagnostics_libs_analytics_version_code";
            public static final String KEY_KEY = "diagnostics_libs_analytics_key";
            public static final String KEY_TOAST = "diagnostics_libs_analytics_toast";

            /**
             * True only in a dev build with the toast switch stored as true. An unset key defaults
             * to false, and a stored non-boolean value under this key makes getBoolean throw
             * ClassCastException.
             */
            public static boolean doToasts(final Context context) {
                return isDevBuild() && sharedPreferences(context).getBoolean(KEY_TOAST, false);
            }
        }

        public static final class GoogleMaps {
            public static final String KEY_SCREEN = "diagnostics_libs_maps_google_screen";
            public static final String KEY_KEY = "diagnostics_libs_maps_google_key";
        }

        public static final class BaiduMaps {
            public static final String KEY_SCREEN = "diagnostics_libs_maps_baidu_screen";
            public static final String KEY_VERSION_INFO = "diagnostics_libs_maps_baidu_version_info";
            public static final String KEY_VERSION_DESC = "diagnostics_libs_maps_baidu_version_desc";
            public static final String KEY_KEY = "diagnostics_libs_maps_baidu_key";
        }

        public static final class BritetixService {
            public static final String KEY_SCREEN = "diagnostics_libs_britetix_service_screen";
            public static final String KEY_OVERRIDE_IS_INSTALLED = "diagnostics_libs_britetix_service_override_is_installed";
            public static final String KEY_OVERRIDE_IS_VERSION_OK = "diagnostics_libs_britetix_service_override_is_version_ok";

            /**
             * Returns null outside dev builds without touching preferences. In dev builds the
             * stored string is parsed by DiagnosticsOverrideState.fromString and mapped by
             * toBoolean; when nothing is stored, NoOverride's string form is parsed instead. The
             * result is whatever that mapping yields for each state, so callers must treat null as
             * a possible answer and unbox with care.
             */
            public static Boolean isInstalled(final Context context) {
                if (isDevBuild()) {
                    // The default is NoOverride.toString(), so an unset key parses the same as an
                    // explicitly stored NoOverride, provided fromString accepts toString's output.
                    String state = sharedPreferences(context).getString(KEY_OVERRIDE_IS_INSTALLED,
                            DiagnosticsOverrideState.NoOverride.toString());
                    return DiagnosticsOverrideState.fromString(state).toBoolean();
                }
                return null;
            }

            /**
             * Same gate and parsing as isInstalled, read against the version-check override key.
             */
            public static Boolean isVersionOk(final Context context) {
                if (isDevBuild()) {
                    String state = sharedPreferences(context).getString(KEY_OVERRIDE_IS_VERSION_OK,
                            DiagnosticsOverrideState.NoOverride.toString());
                    return DiagnosticsOverrideState.fromString(state).toBoolean();
                }
                return null;
            }
        }
    }

    /**
     * Key constants only, including the nested screen groups; none are read here.
     */
    public static final class Environment {
        public static final String KEY_SCREEN = "diagnostics_environment_screen";
        public static final String KEY_VARIANT = "diagnostics_environment_variant";
        public static final String KEY_SERVICE_GOOGLE_PLAY = "diagnostics_environment_service_google_play";
        public static final String KEY_STORE_GOOGLE_PLAY = "diagnostics_environment_store_google_play";
        public static final String KEY_ONLINE_ENDPOINTS = "diagnostics_environment_online_endpoints";

        public static final String KEY_ONLINE_ENDPOINTS_FIRMWARE_MANIFEST_URL = "diagnostics_environment_online_endpoints_firmware_manifest_url";
        public static final String KEY_ONLINE_ENDPOINTS_APP_ASSIST_INSTALLATION_URL = "diagnostics_environment_online_endpoints_app_assist_installation_url";
        public static final String KEY_ONLINE_ENDPOINTS_APP_SERVICE_INSTALLATION_URL = "diagnostics_environment_online_endpoints_app_service_installation_url";
        public static final String KEY_ONLINE_ENDPOINTS_APP_MANIFEST_URL = "diagnostics_environment_online_endpoints_app_manifest_url";

        public static final String KEY_RES_DPI = "diagnostics_environment_res_dpi";

        public static final String KEY_RES_LOCALE = "diagnostics_environment_l10n_res_locale";

        public static final class Geocoder {
            public static final String KEY_SCREEN = "diagnostics_environment_geocoder_screen";
            public static final String KEY_SUPPORTED = "diagnostics_environment_geocoder_supported";
        }

        public static final class NFC {
            public static final String KEY_SCREEN = "diagnostics_environment_nfc_screen";
            public static final String KEY_SUPPORTED = "diagnostics_environment_nfc_supported";
            public static final String KEY_ENABLED = "diagnostics_environment_nfc_enabled";
        }

        public static final class Audio {
            public static final String KEY_SCREEN = "diagnostics_environment_audio_screen";
            public static final String KEY_isMicrophoneMute = "diagnostics_environment_audio_isMicrophoneMute";
            public static final String KEY_isMusicActive = "diagnostics_environment_audio_isMusicActive";
            public static final String KEY_isVolumeFixed = "diagnostics_environment_audio_isVolumeFixed";
            public static final String KEY_isStreamMute_SCREEN = "diagnostics_environment_audio_isStreamMute_screen";
            public static final String KEY_isStreamMute_STREAM_ALARM = "diagnostics_environment_audio_isStreamMute_STREAM_ALARM";
            public static final String KEY_isStreamMute_STREAM_DTMF = "diagnostics_environment_audio_isStreamMute_STREAM_DTMF";
            public static final String KEY_isStreamMute_STREAM_MUSIC = "diagnostics_environment_audio_isStreamMute_STREAM_MUSIC";
            public static final String KEY_isStreamMute_STREAM_NOTIFICATION = "diagnostics_environment_audio_isStreamMute_STREAM_NOTIFICATION";
            public static final String KEY_isStreamMute_STREAM_RING = "diagnostics_environment_audio_isStreamMute_STREAM_RING";
            public static final String KEY_isStreamMute_STREAM_SYSTEM = "diagnostics_environment_audio_isStreamMute_STREAM_SYSTEM";
            public static final String KEY_isStreamMute_STREAM_VOICE_CALL = "diagnostics_environment_audio_isStreamMute_STREAM_VOICE_CALL";
            public static final String KEY_isBluetoothScoAvailableOffCall = "diagnostics_environment_audio_isBluetoothScoAvailableOffCall";
            public static final String KEY_isBluetoothScoOn = "diagnostics_environment_audio_isBluetoothScoOn";
            public static final String KEY_isBluetoothA2dpOn = "diagnostics_environment_audio_isBluetoothA2dpOn";
            public static final String KEY_isWiredHeadsetOn = "diagnostics_environment_audio_isWiredHeadsetOn";
            public static final String KEY_isSpeakerphoneOn = "diagnostics_environment_audio_isSpeakerphoneOn";
        }
    }

    /**
     * Feature toggles and overrides; each reader below applies the dev-build gate before reading
     * its key.
     */
    public static final class Features {
        public static final String KEY_SCREEN = "diagnostics_features_screen";

        public static final class Maps {
            public static final String KEY_OVERRIDE = "diagnostics_features_override_maps";

            public static final String KEY_TOASTS_LOCATION = "diagnostics_features_maps_location_toasts";
            public static final String KEY_TOASTS_ROUTE = "diagnostics_features_maps_route_toasts";

            /**
             * Both toast switches default to false when unset, and read as false outside dev
             * builds whatever is stored.
             */
            public static boolean locationToasts(final Context context) {
                return isDevBuild() && sharedPreferences(context).getBoolean(KEY_TOASTS_LOCATION, false);
            }

            public static boolean routeToasts(final Context context) {
                return isDevBuild() && sharedPreferences(context).getBoolean(KEY_TOASTS_ROUTE, false);
            }

            /**
             * Same tri-state contract as BritetixService.isInstalled: null outside dev builds,
             * otherwise the mapped override state.
             */
            public static Boolean override(final Context context) {
                if (isDevBuild()) {
                    String state = sharedPreferences(context).getString(KEY_OVERRIDE,
                            DiagnosticsOverrideState.NoOverride.toString());
                    return DiagnosticsOverrideState.fromString(state).toBoolean();
                }
                return null;
            }

        }

        public static final class CELL_STATE {

            public static final String KEY_OVERRIDE = "diagnostics_features_override_cell_state";

            /**
             * Repeats the override pattern with its own key: null outside dev builds, otherwise
             * the DiagnosticsOverrideState stored under KEY_OVERRIDE, or NoOverride when absent.
             */
            public static Boolean override(final Context context) {
                if (isDevBuild()) {
                    String state = sharedPreferences(context).getString(KEY_OVERRIDE,
                            DiagnosticsOverrideState.NoOverride.toString());
                    return DiagnosticsOverrideState.fromString(state).toBoolean();
                }
                return null;
            }

        }

        public static final class RD {

            public static final String KEY_OVERRIDE_MD = "diagnostics_features_override_rd_md";
            /**
             * KEY_LOCK_TRIGGER has no reader in this class.
             */
            public static final String KEY_LOCK_TRIGGER = "diagnostics_features_trigger_rd_lock";

            /**
             * Same null-or-override result as the other override readers, keyed by
             * KEY_OVERRIDE_MD.
             */
            public static Boolean overrideMovementDetection(final Context context) {
                if (isDevBuild()) {
                    String state = sharedPreferences(context).getString(KEY_OVERRIDE_MD,
                            DiagnosticsOverrideState.NoOverride.toString());
                    return DiagnosticsOverrideState.fromString(state).toBoolean();
                }
                return null;
            }
        }

        public static final class Battery {

            public static final String KEY_FORCE_LOW_BATTERY = "diagnostics_features_battery_force_low_notification";

            /**
             * False in non-dev builds or when the key was never stored; only an explicitly stored
             * true in a dev build forces it.
             */
            public static boolean forceLowBattery(final Context context) {
                return isDevBuild() && sharedPreferences(context).getBoolean(KEY_FORCE_LOW_BATTERY, false);
            }
        }
    }

    /**
     * Key constants only; the shared prefix keeps them within reach of clear.
     */
    public static final class Permissions {
        public static final String KEY_SCREEN = "diagnostics_permissions_screen";
        public static final String KEY_PLATFORM = "diagnostics_permissions_platform";
        public static final String KEY_OVERDRAW = "diagnostics_permissions_overdraw";
        public static final String KEY_NOTIFICATIONS = "diagnostics_permissions_notifications";
    }

    /**
     * Key constants only. The KEY_LOGS_* keys lack a "misc_" segment but still start with the
     * prefix, so clear removes any values stored under them.
     */
    public static final class Misc {
        public static final String KEY_MISC_APP_CRASH = "diagnostics_misc_app_crash";
        public static final String KEY_LOGS_CLEAR = "diagnostics_logs_clear";
        public static final String KEY_LOGS_APP_VIEW = "diagnostics_logs_app_view";
        public static final String KEY_LOGS_SERVICE_VIEW = "diagnostics_logs_service_view";
    }
}
