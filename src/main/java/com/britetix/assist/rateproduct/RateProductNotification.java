/*
 * Posts a system notification inviting the user to rate a headset, one per numeric product id.
 * Tapping it broadcasts ACTION_RATE_PRODUCT, with the headset identity and pid as extras, to
 * NotificationActionReceiver, which runs the rating flow. The notification id and the
 * PendingIntent request code are both derived from the pid. As a result, prompts for different
 * headsets can be shown side by side, and dismissNotification can cancel one by pid alone. The
 * channel is created before every post because Android requires a channel from API 26.
 */
package com.britetix.assist.rateproduct;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.britetix.assist.devices.HeadsetIdentity;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.registration.NotificationActionReceiver;
import com.lanvobex.jabraassist.R;

/**
 * This class is in charge of displaying a notification prompting the user to rate his product.
 */
public class RateProductNotification implements RateProductPrompter {
    /**
     * Intent extra field used when starting the intents from the notification, depending on which headset was selected.
     */
    public static final String ARG_HEADSET_IDENTITY = "ARG_HEADSET_IDENTITY";
    /**
     * Intent extra field used when starting the intents from the notification, depending on which headset was selected.
     */
    public static final String ARG_HEADSET_PID = "ARG_HEADSET_PID";


    /**
     * The notification id is this base plus the pid, so pid 5 gives 1005. dismissNotification
     * relies on the same sum to find the notification.
     */
    public static final int NOTIFICATION_ID_RATE_YOUR_PRODUCT_BASE = 1000;

    /**
     * The PendingIntent request code is this value plus the pid, so pid 5 gives 1006. This keeps
     * each headset's tap intent separate from the others.
     */
    public static final int PENDING_INTENT_RATE_PRODUCT_ID = 1001;

    private Context context;

    public RateProductNotification(Context context) {
        this.context = context;
    }

    @Override
    public void showRateProductPrompt(int numericPid, HeadsetIdentity headsetIdentity) {
        // Intent delivered to the receiver when the notification is tapped
        final Intent actionIntent = new Intent(context, NotificationActionReceiver.class);
        actionIntent.setAction(NotificationActionReceiver.ACTION_RATE_PRODUCT);
        actionIntent.putExtra(ARG_HEADSET_IDENTITY, headsetIdentity);
        actionIntent.putExtra(ARG_HEADSET_PID, numericPid);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. Prompting again for a pid therefore delivers the latest headset identity.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                PENDING_INTENT_RATE_PRODUCT_ID + numericPid,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final String deviceName = BritetixDevices.getDeviceName(context, numericPid, false);
        final String title = context.getString(R.string.notification_rate_your_product_title, deviceName);
        final String bigText = context.getString(R.string.notification_rate_your_product_text);
        // On API 26 and above the channel must exist before notify is called. Re-creating an
        // existing channel does not reset the user's settings for it.
        final String channelId = createNotificationChannel(context);
        // Priority only has an effect below API 26, where channels do not apply. Auto-cancel
        // removes the notification as soon as the user taps it.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.firmware_update_notification_icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setContentText(bigText)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(false)
                .setAutoCancel(true);

        NotificationManagerCompat.from(context).notify(notificationId(numericPid), builder.build());
    }

    public static void dismissNotification(Context context, int numericPid) {
        NotificationManagerCompat.from(context).cancel(notificationId(numericPid));
    }

    /**
     * The channel id is returned on every version, but it is only registered from API 26. On older
     * versions the compat builder ignores it.
     */
    public static String createNotificationChannel(Context context) {
        String channelId = "assist_notification";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "assist_notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    private static int notificationId(int numericPid) {
        return NOTIFICATION_ID_RATE_YOUR_PRODUCT_BASE + numericPid;
    }
}
