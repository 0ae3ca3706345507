/*
 * Both public methods pass the same gate before doing anything. The gate requires
 * responsible_driving and speakerphone_connected to be enabled, device_locked and
 * device_force_unlock to be off, and overlay permission to be granted. When it passes,
 * updateEnchantedOverlay starts the EnchantedOverlay service and showLockToast shows a long toast.
 */
package com.lanvobex.jabraassist.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.EnchantedOverlay;

public class DeviceLocker {

    public static void updateEnchantedOverlay(Context context) {
        if (verifiedConditions(context)) {
            AppLog.msg("--> Phone locked <--");
            context.startService(new Intent(context, EnchantedOverlay.class));
        }
    }

    public static void showLockToast(Context context) {
        if (verifiedConditions(context)) {
            // The lock_screen_timeout text is formatted with the literal "30", and nothing else in
            // this class uses that value.
            Toast.makeText(context, String.format(context.getString(R.string.lock_screen_timeout), Integer.toString(30)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean verifiedConditions(Context context) {
        return Preferences.isEnabled("responsible_driving") &&
                Preferences.isEnabled("speakerphone_connected") &&
                !Preferences.isEnabled("device_locked") &&
                !Preferences.isEnabled("device_force_unlock") &&
                hasDrawOverlayPermission(context);
    }

    /**
     * Settings.canDrawOverlays exists only from API 23 (M), so older versions always report the
     * permission as held.
     */
    private static boolean hasDrawOverlayPermission(Context context) {
        // Check for API 23+ functionality
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : true;
    }


}
