/*
 * Posts and removes the app's firmware-update notification: showNotification builds text naming
 * the device from AvailableFirmwareUpdate, makes sure the channel exists, and posts under one
 * fixed id that dismissNotification cancels, so a newer update replaces the earlier notification
 * instead of adding another.
 */
package com.britetix.assist.fwu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.britetix.assist.ui.NotificationChannelConstants;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareUpdate;

public class FirmwareUpdateNotification {

    public void showNotification(Context context, AvailableFirmwareUpdate availableFirmwareUpdate) {
        String message = context.getString(R.string.Assist_Helena_162, availableFirmwareUpdate.device().getDeviceName());
        // One PendingIntent serves both the tap on the notification and the Update action, and
        // both open MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, MainActivity.getStartIntent(context), 0);

        String channelId = createNotificationChannel(context);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.firmware_update_notification_icon)
                .setContentTitle("Britetix Assist")
                .setContentText(message)
                .setTicker(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .addAction(R.drawable.firmware_available_update_action, "Update", pendingIntent)
                .setContentIntent(pendingIntent);

        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(NotificationChannelConstants.FIRMWARE_UPDATE_NOTIFICATION_ID, mBuilder.build());

    }

    public void dismissNotification(Context context) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(NotificationChannelConstants.FIRMWARE_UPDATE_NOTIFICATION_ID);
    }

    /**
     * Channels exist only on API 26 and later; re-creating a channel with the same id leaves a
     * single channel, so calling this on every post is harmless, and older versions get the same
     * id string, which they never use.
     */
    public static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "fw_update_available";
            CharSequence channelName = context.getString(R.string.notific_fw_available_hdr);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // VISIBILITY_PRIVATE hides the message text on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        }

        return "fw_update_available";
    }

}
