/*
 * Tracks whether the primary headset is connected, which model it is and its last battery level,
 * and after each relevant event republishes a status text and icon under two BritetixServiceUtils
 * keys. onEvent updates these fields and decides whether anything changed; updateBatteryLevel then
 * builds the text and icon from the fields, but only when a change was flagged. A battery reading
 * below the model's threshold raises one replaceable notification, and a disconnect cancels it. A
 * TYPE_HEADSET_ID event must arrive before battery readings for warnings to fire, since mDevice
 * and mBatterySupported are set only there.
 */
package com.lanvobex.jabraassist.service.modules;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Turns connection, device-id and battery events into a status text and icon published through
 * BritetixServiceUtils, and raises or cancels a low-battery notification.
 */
public class BatteryNotificationChecker implements ServiceModule{

    private static final String TAG = "NotificationChanger";

    /**
     * One fixed id, so each warning replaces the previous one and cancelWarningNotification
     * removes it.
     */
    private static final int LOW_BATTERY_NOTIFICATION_ID = 666;

    /**
     * Built lazily on the first warning and then reused; its title stays the device name seen at
     * that time, and later warnings change only the time, ticker and text.
     */
    private NotificationCompat.Builder notificationBuilder;

    private boolean mUnknownStatus = false;
    private boolean mPrimaryDeviceConnected = false;

    /**
     * True only when the last headset id maps to a valid model that reports battery; it gates both
     * the warning and the battery icon and text.
     */
    private boolean mBatterySupported = false;
    /**
     * Last level seen, where 0 means no reading; it is reset to 0 on disconnect, so the first
     * reading after reconnecting counts as a change.
     */
    private int mBattery;

    private BritetixDevices mDevice;

    @Override
    public void onEvent(Context context, int eventType, String data, boolean forced, Serializable usage) {

        // Starts true, and each branch clears it when nothing changed, so updateBatteryLevel skips
        // republishing for repeats and unhandled event types.
        boolean update = true;

        switch (eventType) {
            case TYPE_CONNECTION_PRIMARY:
                // data must not be null here. A second "connected" while already connected is
                // ignored.
                if (data.equals("connected")) {
                    if (!mPrimaryDeviceConnected || mUnknownStatus) {
                        mPrimaryDeviceConnected = true;
                        mUnknownStatus = false;
                    } else {
                        update = false;
                    }
                } else {
                    // A disconnect while already disconnected publishes nothing, though the
                    // battery level is still reset to 0.
                    if (!mPrimaryDeviceConnected && !mUnknownStatus) {
                        update = false;
                    }
                    mPrimaryDeviceConnected = false;
                    mUnknownStatus = false;
                    mBattery = 0;
                }
                break;

            case TYPE_HEADSET_ID:
                // update stays true, so the status is republished with the new battery support
                // flag, for example switching from the unknown icon to a level icon.
                mDevice = BritetixDevices.tryObtainFromNumericId(data);
                mBatterySupported = BritetixDevices.isValid(mDevice) && mDevice.hasBatteryLevel();
                break;

            case TYPE_BATTERY_LEVEL:

                // data must be a decimal integer here, or parseInt throws.
                int newBattery = Integer.parseInt(data);
                if (mBattery != newBattery) {
                    Logg.d(TAG, "new battery level " + newBattery);
                    if(mBatterySupported) {
                        int batteryLowThreshold = mDevice.batteryLevel().warnWhenBelowThisPerentage();
                        // Zero counts as no reading and never warns; with a threshold of 20, level
                        // 15 warns and 20 does not. The diagnostics flag forces a warning for any
                        // changed level, but only while battery is supported and the user setting,
                        // which defaults to on, allows alerts.
                        boolean lowBattery = newBattery > 0 && newBattery < batteryLowThreshold;
                        if (lowBattery || DiagnosticsPreferences.Features.Battery.forceLowBattery(context)) {
                            if (Preferences.isEnabled(R.string.app_settings_low_battery_alert, true)) {
                                updateWarningNotification(context, newBattery);
                            }
                        }
                    }
                } else {
                    update = false;
                }
                // Stored after the checks, so the comparison above uses the previous level.
                mBattery = newBattery;
                break;

            default:
                update = false;
                break;
        }
        updateBatteryLevel(context, update);
    }

    private void updateBatteryLevel(Context context, boolean update) {

        if(update) {

            String command = "";
            int icon = R.drawable.sb_unknown; // fail safe icon

            if (mPrimaryDeviceConnected) {
                if (mBatterySupported) {
                    // A non-empty last battery value held by HeadsetStatus overwrites mBattery;
                    // otherwise the stored level is kept.
                    String battery = HeadsetStatus.getInstance().getLastData(TYPE_BATTERY_LEVEL);
                    mBattery = TextUtils.isEmpty(battery) ? mBattery : Integer.parseInt(battery);

                    // Buckets are 86 and up full, 61-85 three quarters, 41-60 half, 16-40 quarter
                    // and 1-15 empty, while 0 keeps the unknown icon; for example, 70 gives sb_75.
                    if (mBattery > 85) icon = R.drawable.sb_100;
                    else if (mBattery > 60) icon = R.drawable.sb_75;
                    else if (mBattery > 40) icon = R.drawable.sb_50;
                    else if (mBattery > 15) icon = R.drawable.sb_25;
                    else if (mBattery > 0) icon = R.drawable.sb_00;

                    // Text appears only for a positive level, so a connected model without battery
                    // support publishes empty text with the unknown icon.
                    if(mBattery > 0 && mBatterySupported) {
                        command = context.getString(R.string.notification_battery) + ": " + mBattery + "%";
                    }
                }
            } else {
                // A disconnect shows the disconnected text and removes any low-battery warning.
                if (!mUnknownStatus) {
                    icon = R.drawable.sb_unknown;
                    command = context.getString(R.string.notification_disconnected);
                    cancelWarningNotification(context);
                }
            }

            Logg.d(TAG, "updateBatteryLevel setNotificationData(" + command + ", " + icon + ")");
            BritetixServiceUtils.set("command_notification_text", command);
            BritetixServiceUtils.set("command_notification_icon", icon);
        }
    }

    private void updateWarningNotification(Context context, int battery) {
        // With no model known there is no device name for the title, so the warning is skipped.
        if(mDevice == null) {
            return;
        }
        long whenTime = Calendar.getInstance().getTimeInMillis();
        int id = LOW_BATTERY_NOTIFICATION_ID;

        Resources r = context.getResources();

        Intent intent = MainActivity.getStartIntent(context);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String deviceName = r.getString(mDevice.resDeviceName());

        // Channel creation and builder setup run once; setOnlyAlertOnce stops later updates to the
        // same id from sounding or vibrating again.
        if(notificationBuilder == null) {
            String channelId = createNotificationChannel(context);

            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(deviceName)
                    .setSmallIcon(R.drawable.sb_warning)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setOnlyAlertOnce(true);
        }

        notificationBuilder.setWhen(whenTime)
                .setTicker(context.getString(R.string.notification_low_battery_ticker, deviceName, battery + "%"))
                .setContentText(context.getString(R.string.notification_low_battery_text, battery + "%"));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notificationBuilder.build());
    }

    private static void cancelWarningNotification(Context context) {
        int id = LOW_BATTERY_NOTIFICATION_ID;

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Returns the same channel id on every API level; below O no channel is created and the id
     * goes unused by the system. Creating an existing channel again does not fail, so repeated
     * calls are allowed.
     */
    public static String createNotificationChannel(Context context) {

        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            String channelName = "Britetix Assist";
            String CHANNEL_ID = "assist_notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        return "assist_notification";
    }

}
