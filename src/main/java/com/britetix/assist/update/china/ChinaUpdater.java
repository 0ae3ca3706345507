/*
 * Compares installed package versions with an online XML manifest and posts an update notification
 * for each package that is behind. startPeriodicalChecks sets a daily repeating alarm that
 * broadcasts the check action to ChinaUpdateReceiver, which calls checkApkVersions off the main
 * thread. For each of two fixed packages, checkApkVersions compares the manifest version with the
 * installed version code and calls showNotification when the manifest's is higher. The
 * notification's buttons broadcast back to the receiver, which cancels it through the cancel
 * methods using the fixed IDs declared here.
 */
package com.britetix.assist.update.china;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.britetix.assist.app.OnlineEndpoints;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.APK;
import com.britetix.assist.util.IO;
import com.lanvobex.jabraassist.R;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class for running and handling online APK versions checking for users in China.
 */
public class ChinaUpdater {

    /**
     * Separate IDs let both notifications show at once and be cancelled one at a time. Posting
     * again under the same ID replaces the earlier notification.
     */
    public static final int CHINA_NOTIFICATION_ID_BRITETIX_ASSIST = 222;
    public static final int CHINA_NOTIFICATION_ID_BRITETIX_SERVICE = 333;

    public static void startPeriodicalChecks(Context context) {
        final String intentAction = ChinaUpdateReceiver.ACTION_CHECK_VERSIONS;
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ChinaUpdateReceiver.class);
        intent.setAction(intentAction);
        // With ELAPSED_REALTIME the 10,000 ms first trigger is a time on the since-boot clock, so
        // on a device up longer than ten seconds the first check is due at once. After that it
        // repeats roughly daily, inexactly, without waking a sleeping device. Scheduling again
        // with an equal PendingIntent replaces the earlier alarm.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                1000*10,
                AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(context, 0, intent, 0));
        Logg.v("Assist", "Periodical China update checks are started.");
    }

    /**
     * Callers must run this off the main thread. Each package is checked on its own, with its own
     * manifest download, so either notification, both or neither may be posted.
     */
    public static void checkApkVersions(Context context) {
        Resources resources = context.getResources();
        String textUpdateAvailable = resources.getString(R.string.china_updater_update_available);
        String textUpdateApp = resources.getString(R.string.china_updater_update_app) ;

        if (isNewVersionAvailable("com.lanvobex.jabraassist")) {
            showNotification(context, textUpdateAvailable, textUpdateApp+" Britetix Assist", CHINA_NOTIFICATION_ID_BRITETIX_ASSIST,
                    ChinaUpdateReceiver.ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_ASSIST,
                    ChinaUpdateReceiver.ACTION_DISMISS_NOTIFICATION_BRITETIX_ASSIST);
        }

        if (isNewVersionAvailable("com.cylarex.jabraservice")) {
            showNotification(context, textUpdateAvailable, textUpdateApp+" BritetixService", CHINA_NOTIFICATION_ID_BRITETIX_SERVICE,
                    ChinaUpdateReceiver.ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_SERVICE,
                    ChinaUpdateReceiver.ACTION_DISMISS_NOTIFICATION_BRITETIX_SERVICE);
        }
    }

    /**
     * Returns the trimmed integer text of the version element under the first app element whose id
     * equals apkPackage. For example, ' 42 ' gives 42. When no app matches or the text is not an
     * integer, it returns defaultVersion. A null or empty package throws IllegalArgumentException,
     * which isNewVersionAvailable does not catch, and a response that is not XML throws
     * IOException.
     */
    private static int checkApkVersionOnline(String apkPackage, int defaultVersion) throws IOException {
        if (null==apkPackage || apkPackage.isEmpty()) {
            throw new IllegalArgumentException("Invalid apk package.");
        }
        int toReturn = defaultVersion;
        Element versionRoot;
        String url;

        // Get versions from xml manifest:
        url = OnlineEndpoints.App.manifestUrl();
        versionRoot = IO.readXml(url, true);
        if (versionRoot == null) {
            Logg.w("Assist", "Not proper XML returned by URL '" + url + "'");
            throw new IOException("URL to check for new apk-versions in China didn't return proper XML.");
        }

        // Collect wanted values from xml from version response:
        NodeList appNodes = versionRoot.getElementsByTagName("app");
        int numApps = appNodes.getLength();
        for (int i=0; i<numApps; i++) {
            Element appNode = (Element)appNodes.item(i);
            String appPackage = appNode.getAttribute("id");
            if (apkPackage.equals(appPackage))
            {
                Element versionNode = (Element)appNode.getElementsByTagName("version").item(0);
                String strVersions = versionNode.getTextContent().trim();
                try {
                    toReturn = Integer.parseInt(strVersions);
                } catch (NumberFormatException e) {
                    Logg.w("Assist", "Problem with version '" + strVersions + "' in China XML.");
                }
                break;
            }
        }
        return toReturn;
    }

    /**
     * Reports an update only when both versions are positive and the installed one is lower, so a
     * -1 default on either side gives false. For example, online 42 with installed 40 gives true,
     * and installed 42 gives false. An IOException is logged and gives false.
     */
    private static boolean isNewVersionAvailable(String packageName) {
        boolean toReturn = false;
        int defaultErrorVal = -1;
        try {
            int onlineVersion = checkApkVersionOnline(packageName, defaultErrorVal);
            int localVersion = APK.versionCode(packageName, defaultErrorVal);
            if (onlineVersion>0 && localVersion>0 && localVersion<onlineVersion) {
                toReturn = true;
            }
        } catch (IOException e) {
            Logg.w("Assist", "IOException when checking China apk version online.");
        }
        return toReturn;
    }
    public static void showNotification(Context context, String title, String message, int notId,
                                        String pendingActionOpenInstallSite,
                                        String pendingActionDismiss) {
        // Creating remove action for notification:
        Intent intentDismiss = new Intent(context, ChinaUpdateReceiver.class);
        // Both pending intents use request code 0 and the same receiver, but their actions differ,
        // so the system keeps them apart. The open-site intent is both the tap target and the
        // download button. With auto-cancel off, the notification stays until the receiver cancels
        // it by notId.
        intentDismiss.setAction(pendingActionDismiss);
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context,0,intentDismiss,0);

        // Creating open site action for notification:
        Intent intentInstall = new Intent(context, ChinaUpdateReceiver.class);
        intentInstall.setAction(pendingActionOpenInstallSite);
        PendingIntent pendingIntentOpenInstallSite = PendingIntent.getBroadcast(context,0,intentInstall,0);

        Resources resources = context.getResources();
        String textActionNotNow = resources.getString(R.string.china_updater_later);
        String textActionDownload   = resources.getString(R.string.china_updater_download);

        // Create notification channel (if needed), required for Android 8.0+
        String notificationChannelId = createNotificationChannel(context);

        // Build the notification:
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, notificationChannelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntentOpenInstallSite)
                .addAction(android.R.drawable.ic_media_pause, textActionNotNow, pendingIntentDismiss)
                .addAction(android.R.drawable.ic_media_play, textActionDownload, pendingIntentOpenInstallSite)
                .setAutoCancel(false);

        // Show it:
        NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later, the channel must exist before this call, and there the
        // channel's settings rather than setSound decide the sound.
        notMan.notify(notId, b.build());
    }

    public static void cancelNotificationForBritetixAssist(Context context) {
        NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.cancel(CHINA_NOTIFICATION_ID_BRITETIX_ASSIST);
    }

    public static void cancelNotificationForBritetixService(Context context) {
        NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.cancel(CHINA_NOTIFICATION_ID_BRITETIX_SERVICE);
    }

    /**
     * Returns the same channel id on every Android version. The channel itself is created only on
     * 8.0 and later. Re-creating an existing id does not reset settings the user has changed, so
     * calling this before every notification is allowed.
     */
    public static String createNotificationChannel(Context context) {
        String channelId = "app_update_available";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.notific_app_upd_available_hdr);
            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }
}
