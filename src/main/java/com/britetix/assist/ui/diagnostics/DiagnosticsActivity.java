/*
 * Fills a platform preference screen loaded from R.xml.diag_preferences. onCreate installs the
 * crash handler, inflates the XML, writes the fixed version summaries, and attaches click
 * listeners and override controllers once. onResume rewrites the library, environment and
 * permission summaries. Each summary goes through summary(), which turns any value into text, so
 * booleans show as true or false. Click actions open system settings pages, open the log viewer,
 * delete both log files, or throw an exception to test crash handling.
 */
package com.britetix.assist.ui.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.media.AudioManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.britetix.assist.app.AppInfo;
import com.britetix.assist.app.AppVariant;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.app.OnlineEndpoints;
import com.britetix.assist.devices.BritetixDevice;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.devices.capabilities.OtaFirmwareUpdateCapability;
import com.britetix.assist.diagnostics.FileLogger;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.features.CrashInterceptFeature;
import com.britetix.assist.screen.diagnostics.DiagnosticsOverridePreferenceController;
import com.britetix.assist.ui.util.PreferenceUtils;
import com.britetix.assist.util.APK;
import com.britetix.assist.util.Action;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.DeviceLocker;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The diagnostics screen (dev builds, options menu): version and environment details, the
 * diagnostics overrides and switches of DiagnosticsPreferences, permissions, logs and a forced
 * crash. Values that can change while the screen is away are read again in onResume.
 */
public final class DiagnosticsActivity extends PreferenceActivity {

    private static final String TAG = "DiagnosticsActivity";

    /**
     * Static, so every instance of the screen shares one feature object; onCreate passes it to
     * CrashUtils.
     */
    private static final CrashInterceptFeature featureCrashIntercept = new CrashInterceptFeature();

    /**
     * Starts the screen with an explicit intent and no extras.
     */
    public static void start(final Context context) {
        context.startActivity(new Intent(context, DiagnosticsActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any preference is built, so whatever handler it installs is already in
        // place for the setup steps below and for the forced crash in wireMisc.
        CrashUtils.wireUnhandledExceptionHandlerToCrashActivityIfFeatureEnabled(this, featureCrashIntercept);

        // Must come before every summary and wire call below, which find their preferences by key
        // in this inflated hierarchy.
        addPreferencesFromResource(R.xml.diag_preferences);

        // Version details do not change while the process runs, so they are written only here and
        // not in onResume.
        showVersion();
        wireFeatures();
        wirePermissions();
        wireLogs();
        wireMisc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rewritten on each resume because Play services, audio, NFC and permission state can
        // change while the user is in the settings pages this screen opens.
        showLibs();
        showEnvironment();
        showPermissions();
    }

    private void showVersion() {
        summary(DiagnosticsPreferences.Version.KEY_BUILD_TYPE, AppInfo.buildType());
        // This is the manifest's target SDK, not the phone's API level.
        summary(DiagnosticsPreferences.Version.KEY_BUILD_SDK, getApplicationInfo().targetSdkVersion);
        summary(DiagnosticsPreferences.Version.KEY_NAME, AppInfo.versionName(this));
        summary(DiagnosticsPreferences.Version.KEY_CODE, AppInfo.versionCode(this));
        summary(DiagnosticsPreferences.Version.KEY_STAMP, AppInfo.versionStamp(this));
        summary(DiagnosticsPreferences.Version.KEY_BUILD_CI_NUMBER, AppInfo.ciBuildNumber());
        summary(DiagnosticsPreferences.Version.KEY_BUILD_CI_JOB_NAME, AppInfo.ciJobName());
        summary(DiagnosticsPreferences.Version.KEY_BUILD_TIMESTAMP, AppInfo.buildTimestamp(this));
        summary(DiagnosticsPreferences.Version.KEY_BUILD_CI_VCS_COMMIT, AppInfo.ciVcsCommit());
        summary(DiagnosticsPreferences.Version.KEY_BUILD_CI_VCS_BRANCH, AppInfo.ciVcsBranch());
    }

    private void showLibs() {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // status is a ConnectionResult code; getErrorString gives its name, such as SUCCESS, and
        // the version code of the client library is appended after it.
        final int status = availability.isGooglePlayServicesAvailable(this);
        summary(DiagnosticsPreferences.Libs.GooglePlayServices.KEY_GOOGLE_PLAY_SERVICES,
                availability.getErrorString(status) + " (client " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + ")");
    }

    private void showEnvironment() {
        summary(DiagnosticsPreferences.Environment.KEY_VARIANT, AppVariant.fromEnvironment());
        summary(DiagnosticsPreferences.Environment.KEY_SERVICE_GOOGLE_PLAY, APK.isGooglePlayServicesInstalled());
        summary(DiagnosticsPreferences.Environment.KEY_STORE_GOOGLE_PLAY, APK.isGooglePlayStoreInstalled());

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, a screen at 480 dpi has density 480 / 160 = 3.0 and shows "480 dpi (x3.0)".
        summary(DiagnosticsPreferences.Environment.KEY_RES_DPI, metrics.densityDpi + " dpi (x" + metrics.density + ")");
        summary(DiagnosticsPreferences.Environment.KEY_RES_LOCALE, getResources().getConfiguration().locale);

        summary(DiagnosticsPreferences.Environment.KEY_ONLINE_ENDPOINTS, OnlineEndpoints.appEnvironment());
        // Shows "?" when no device is stored as connected or the device lacks OTA firmware update
        // capability.
        summary(DiagnosticsPreferences.Environment.KEY_ONLINE_ENDPOINTS_FIRMWARE_MANIFEST_URL, connectedDeviceFirmwareManifestUrl());
        summary(DiagnosticsPreferences.Environment.KEY_ONLINE_ENDPOINTS_APP_ASSIST_INSTALLATION_URL, OnlineEndpoints.App.assistInstallationSiteUrl());
        summary(DiagnosticsPreferences.Environment.KEY_ONLINE_ENDPOINTS_APP_SERVICE_INSTALLATION_URL, OnlineEndpoints.App.serviceInstallationSiteUrl());
        summary(DiagnosticsPreferences.Environment.KEY_ONLINE_ENDPOINTS_APP_MANIFEST_URL, OnlineEndpoints.App.manifestUrl());

        summary(DiagnosticsPreferences.Environment.Geocoder.KEY_SUPPORTED, Geocoder.isPresent());

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // getDefaultAdapter returns null on phones without NFC, so isEnabled is only called when
        // an adapter exists.
        summary(DiagnosticsPreferences.Environment.NFC.KEY_SUPPORTED, nfcAdapter != null);
        summary(DiagnosticsPreferences.Environment.NFC.KEY_ENABLED, nfcAdapter != null && nfcAdapter.isEnabled());

        // The platform audio service; only its read-only state queries are used here.
        final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isMicrophoneMute, audio.isMicrophoneMute());
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isMusicActive, audio.isMusicActive());
        // isVolumeFixed exists from API 21, isStreamMute from API 23.
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isVolumeFixed,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? audio.isVolumeFixed() : "?");
        // Each stream shows true or false on API 23 and later and "?" on older versions; see
        // streamMute.
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isStreamMute_STREAM_ALARM, streamMute(audio, AudioManager.STREAM_ALARM));
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isStreamMute_STREAM_DTMF, streamMute(audio, AudioManager.STREAM_DTMF));
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isStreamMute_STREAM_MUSIC, streamMute(audio, AudioManager.STREAM_MUSIC));
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isStreamMute_STREAM_NOTIFICATION, streamMute(audio, AudioManager.STREAM_NOTIFICATION));
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isStreamMute_STREAM_RING, streamMute(audio, AudioManager.STREAM_RING));
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isStreamMute_STREAM_SYSTEM, streamMute(audio, AudioManager.STREAM_SYSTEM));
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isStreamMute_STREAM_VOICE_CALL, streamMute(audio, AudioManager.STREAM_VOICE_CALL));
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isBluetoothScoAvailableOffCall, audio.isBluetoothScoAvailableOffCall());
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isBluetoothScoOn, audio.isBluetoothScoOn());
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isBluetoothA2dpOn, audio.isBluetoothA2dpOn());
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isWiredHeadsetOn, audio.isWiredHeadsetOn());
        summary(DiagnosticsPreferences.Environment.Audio.KEY_isSpeakerphoneOn, audio.isSpeakerphoneOn());
    }

    private void wireFeatures() {
        // The controllers are not stored; each one is given this screen and a single override key.
        new DiagnosticsOverridePreferenceController(this, DiagnosticsPreferences.Libs.BritetixService.KEY_OVERRIDE_IS_INSTALLED);
        new DiagnosticsOverridePreferenceController(this, DiagnosticsPreferences.Libs.BritetixService.KEY_OVERRIDE_IS_VERSION_OK);
        new DiagnosticsOverridePreferenceController(this, DiagnosticsPreferences.Features.Maps.KEY_OVERRIDE);
        new DiagnosticsOverridePreferenceController(this, DiagnosticsPreferences.Features.CELL_STATE.KEY_OVERRIDE);
        new DiagnosticsOverridePreferenceController(this, DiagnosticsPreferences.Features.RD.KEY_OVERRIDE_MD);
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Features.RD.KEY_LOCK_TRIGGER, new Action() {
            @Override
            public void invoke() {
                // Shows the lock overlay only when responsible driving is on, a speakerphone is
                // connected and the overlay permission is granted.
                DeviceLocker.updateEnchantedOverlay(DiagnosticsActivity.this);
            }
        });
    }

    private void wirePermissions() {
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Permissions.KEY_PLATFORM, new Action() {
            @Override
            public void invoke() {
                // Opens the system app details page for this package, where the user grants
                // runtime permissions.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
            }
        });
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Permissions.KEY_OVERDRAW, new Action() {
            @Override
            public void invoke() {
                // The overlay permission page exists only from API 23; on older versions this
                // click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", getPackageName(), null)));
                }
            }
        });
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Permissions.KEY_NOTIFICATIONS, new Action() {
            @Override
            public void invoke() {
                // Opens the system list of notification listeners, which covers all apps, not just
                // this package.
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
    }

    private void showPermissions() {
        final List<String> denied = deniedPermissions();
        summary(DiagnosticsPreferences.Permissions.KEY_PLATFORM, denied.isEmpty() ? "All granted" : "Not granted: " + denied);
        // Before API 23 drawing overlays needed no runtime grant, so the summary shows true there.
        summary(DiagnosticsPreferences.Permissions.KEY_OVERDRAW,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this));
        // The secure setting lists the enabled listener components, separated by colons.
        final String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        // True when the colon-separated list of enabled listener components contains this app's
        // package name; a null setting, meaning no listeners are enabled, gives false.
        summary(DiagnosticsPreferences.Permissions.KEY_NOTIFICATIONS, listeners != null && listeners.contains(getPackageName()));
    }

    private void wireLogs() {
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Misc.KEY_LOGS_APP_VIEW, new Action() {
            @Override
            public void invoke() {
                // Both log entries open the same viewer and choose the file by the LogFile value
                // passed.
                LogViewActivity.start(DiagnosticsActivity.this, LogViewActivity.LogFile.BRITETIX_ASSIST);
            }
        });
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Misc.KEY_LOGS_SERVICE_VIEW, new Action() {
            @Override
            public void invoke() {
                LogViewActivity.start(DiagnosticsActivity.this, LogViewActivity.LogFile.BRITETIX_SERVICE);
            }
        });
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Misc.KEY_LOGS_CLEAR, new Action() {
            @Override
            public void invoke() {
                // tryGetLogFile returns null when the logger is not a FileLogger or its file does
                // not exist yet, and deleteLogFile skips null, so clearing also works when either
                // log is absent.
                deleteLogFile(FileLogger.tryGetLogFile(DiagnosticsActivity.this, AssistApp.instance().assistLog()));
                deleteLogFile(FileLogger.tryGetLogFile(DiagnosticsActivity.this, AssistApp.instance().serviceLog()));
                // Shown whatever the outcome; a failed delete is only written to the log.
                Toast.makeText(DiagnosticsActivity.this, "Log files deleted.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void wireMisc() {
        PreferenceUtils.wireOnPreferenceClickListener(this, DiagnosticsPreferences.Misc.KEY_MISC_APP_CRASH, new Action() {
            @Override
            public void invoke() {
                // Thrown on the main thread from a click handler, so it goes to the thread's
                // uncaught exception handler, including any handler installed in onCreate.
                throw new RuntimeException("Crash requested from the diagnostics screen");
            }
        });
    }

    private static void deleteLogFile(final File file) {
        // The file loggers create the file again with their next line.
        if (file != null && !file.delete()) {
            // Failure does not stop the other file from being deleted or the toast from showing.
            Logg.w(TAG, "Failed to delete log file " + file);
        }
    }

    /**
     * Returns Object so the caller can show either a Boolean or "?" through String.valueOf.
     */
    private static Object streamMute(final AudioManager audio, final int stream) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? audio.isStreamMute(stream) : "?";
    }

    private String connectedDeviceFirmwareManifestUrl() {
        // The stored id defaults to -1 when nothing is saved; a null result from the lookup is
        // handled as no device.
        final BritetixDevices connected = BritetixDevices.tryObtainFromNumericId(Preferences.getInt("connected_device_id", -1));
        final BritetixDevice device = connected != null ? connected.device() : null;
        // instanceof is false for null, so both no device and a device without OTA capability give
        // "?".
        return device instanceof OtaFirmwareUpdateCapability ? OnlineEndpoints.Firmware.manifestUrl(device) : "?";
    }

    private List<String> deniedPermissions() {
        final List<String> denied = new ArrayList<String>();
        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest requests
            // none; the check below handles that case.
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (final String permission : info.requestedPermissions) {
                    // Checked against this app's own grant state, since the screen runs in the
                    // app's process.
                    if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        // Keeps only the part after the last dot, so android.permission.CAMERA
                        // becomes CAMERA; a name without a dot stays whole, because lastIndexOf
                        // gives -1 and substring(0) returns the full name.
                        denied.add(permission.substring(permission.lastIndexOf('.') + 1));
                    }
                }
            }
        }
        catch (final PackageManager.NameNotFoundException e) {
            // The list then stays empty, so the screen shows "All granted".
            Logg.e(TAG, "Own package not found", e);
        }
        return denied;
    }

    private void summary(final String key, final Object value) {
        // String.valueOf turns null into "null" and booleans into true or false, so any value can
        // be shown.
        PreferenceUtils.setPreferenceSummary(this, key, String.valueOf(value));
    }
}
