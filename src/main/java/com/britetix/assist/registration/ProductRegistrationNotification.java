/*
 * Posts the notification asking the user to register a headset. It offers a register action that
 * opens the registration screen and a later action that broadcasts to NotificationActionReceiver
 * to cancel the notification. The notification is posted under the address's hash code, and the
 * dismiss intent carries that same number as both its request code and its extra, so the receiver
 * cancels exactly this notification. The title names the device found for the pid, or falls back
 * to a generic name.
 */
package com.britetix.assist.registration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.device.details.ProductRegistrationActivity;
import com.lanvobex.jabraassist.R;

import java.util.UUID;

public class ProductRegistrationNotification implements RegistrationPrompter {

    private final Context context;
    private final String pid;
    private final String address;
    public static final String INTENT_KEY_NOTIFICATION_ID = "INTENT_KEY_NOTIFICATION_ID";
    public static final String ACTION_PRODUCT_REGISTRATION_DISMISS = "ACTION_PRODUCT_REGISTRATION_DISMISS";

    public ProductRegistrationNotification(Context context, String address, String pid) {
        this.context = context;
        this.address = address;
        this.pid = pid;
    }

    @Override
    public void showProductRegistrationPrompt() {
        String body = context.getString(R.string.reg_register_message);
        // A random action makes each register intent unique. PendingIntent.getActivity with
        // request code 0 then creates a new PendingIntent carrying these extras instead of reusing
        // an earlier one.
        Intent registerIntent = ProductRegistrationActivity.getStartIntent(context, address, pid).setAction(UUID.randomUUID().toString());

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, registerIntent, 0);
        String channelId = createNotificationChannel(context);
        // Because of setOnlyAlertOnce, posting again under the same id does not replay the sound.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.firmware_update_notification_icon)
                .setContentTitle(context.getString(R.string.reg_register_heading, deviceName()))
                .setContentText(body)
                .setTicker(body)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .addAction(R.drawable.invisible_icon, context.getString(R.string.reg_register_now), pendingIntent)
                .addAction(new NotificationCompat.Action(R.drawable.invisible_icon, context.getString(R.string.reg_register_later), getDismissIntent()))
                .build();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(address.hashCode(), notification);
    }

    private String deviceName() {
        BritetixDevices britetixDevice = BritetixDevices.tryObtainFromNumericId(pid);
        if (britetixDevice != null) {
            return britetixDevice.getDeviceName();
        } else {
            return "Britetix product";
        }
    }

    /**
     * Cancels this app's notification with the given id. The receiver passes in the address hash.
     */
    public static void dismissNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    private PendingIntent getDismissIntent() {
        Intent dismissIntent = new Intent(context, NotificationActionReceiver.class);
        dismissIntent.setAction(ACTION_PRODUCT_REGISTRATION_DISMISS);
        dismissIntent.putExtra(INTENT_KEY_NOTIFICATION_ID, address.hashCode());
        // FLAG_UPDATE_CURRENT refreshes the id extra if a PendingIntent with this request code
        // already exists.
        return PendingIntent.getBroadcast(
                context,
                address.hashCode(),
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * On API 26 and above, registers the channel with a name taken from resources before posting.
     * Older versions just get the id back.
     */
    public static String createNotificationChannel(Context context) {
        String channelId = "register_your_headset";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notific_register_headset);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }
}
