/*
 * Turns broadcast actions into update work. A version-check action runs
 * ChinaUpdater.checkApkVersions on a new background thread. The two open-page actions open an
 * installation URL in a viewer and cancel the matching update notification, and the two dismiss
 * actions only cancel it. ChinaUpdater schedules the check action with an alarm and attaches the
 * open-page and dismiss actions to its notifications, so both classes share the action strings
 * declared here. Each broadcast is handled on its own, and no state is kept between calls.
 */
package com.britetix.assist.update.china;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.app.OnlineEndpoints;
import com.britetix.assist.diagnostics.Logg;

/**
 *
 * Receiver of intents for checking APK versions and selecting action on APK updates.
 *
 */
public class ChinaUpdateReceiver extends BroadcastReceiver {

    /**
     * These strings must match exactly the ones ChinaUpdater puts on its alarm and notification
     * intents, since onReceive selects an action only by an equal string.
     */
    public static final String ACTION_CHECK_VERSIONS = "com.lanvobex.jabraassist.ACTION_CHECK_VERSIONS";
    public static final String ACTION_DISMISS_NOTIFICATION_BRITETIX_ASSIST = "com.lanvobex.jabraassist.ACTION_DISMISS_NOTIFICATION_BRITETIX_ASSIST";
    public static final String ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_ASSIST = "com.lanvobex.jabraassist.ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_ASSIST";
    public static final String ACTION_DISMISS_NOTIFICATION_BRITETIX_SERVICE = "com.lanvobex.jabraassist.ACTION_DISMISS_NOTIFICATION_BRITETIX_SERVICE";
    public static final String ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_SERVICE = "com.lanvobex.jabraassist.ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logg.v("Assist", "ChinaUpdateReceiver->onReceive(), action is '" + action + "'");

        // The action string is first reduced to one of these local codes, and the second switch
        // acts on the code. Any string not listed becomes NO_ACTION and is only logged as a
        // warning.
        final int CHECK = 0;
        final int OPEN_UPDATE_PAGE_BRITETIX_SERVICE = 1;
        final int OPEN_UPDATE_PAGE_BRITETIX_ASSIST = 2;
        final int DISMISS_NOTIFICATION_BRITETIX_SERVICE = 3;
        final int DISMISS_NOTIFICATION_BRITETIX_ASSIST = 4;
        final int NO_ACTION = -1;
        int selectedAction;
        switch (action) {
            case ACTION_CHECK_VERSIONS:
                selectedAction = CHECK;
                break;
            case ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_SERVICE:
                selectedAction = OPEN_UPDATE_PAGE_BRITETIX_SERVICE;
                break;
            case ACTION_OPEN_DOWNLOAD_PAGE_BRITETIX_ASSIST:
                selectedAction = OPEN_UPDATE_PAGE_BRITETIX_ASSIST;
                break;
            case ACTION_DISMISS_NOTIFICATION_BRITETIX_SERVICE:
                selectedAction = DISMISS_NOTIFICATION_BRITETIX_SERVICE;
                break;
            case ACTION_DISMISS_NOTIFICATION_BRITETIX_ASSIST:
                selectedAction = DISMISS_NOTIFICATION_BRITETIX_ASSIST;
                break;
            default:
                selectedAction = NO_ACTION;
                break;
        }

        Intent startActivityIntent = null;
        switch (selectedAction) {
            case CHECK:
                // Do update checks on background thread:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logg.v("Assist", "Periodical China update checking...");
                        // checkApkVersions downloads a manifest over the network, and onReceive
                        // runs on the main thread, which is why this work is on its own thread.
                        // Inside it, the application context comes from AssistApp; this local
                        // variable shadows the receiver's context parameter.
                        Context context = AssistApp.instance().getApplicationContext();
                        ChinaUpdater.checkApkVersions(context);
                        Logg.v("Assist", "Periodical China update checking... [DONE]");
                    }
                }).start();
                break;
            case OPEN_UPDATE_PAGE_BRITETIX_SERVICE:
                // Opening the page also cancels the notification, because ChinaUpdater builds it
                // with auto-cancel off, so tapping it alone would leave it showing.
                startActivityIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(OnlineEndpoints.App.serviceInstallationSiteUrl()));
                ChinaUpdater.cancelNotificationForBritetixService(context);
                break;
            case OPEN_UPDATE_PAGE_BRITETIX_ASSIST:
                startActivityIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(OnlineEndpoints.App.assistInstallationSiteUrl()));
                ChinaUpdater.cancelNotificationForBritetixAssist(context);
                break;
            case DISMISS_NOTIFICATION_BRITETIX_SERVICE:
                ChinaUpdater.cancelNotificationForBritetixService(context);
                break;
            case DISMISS_NOTIFICATION_BRITETIX_ASSIST:
                ChinaUpdater.cancelNotificationForBritetixAssist(context);
                break;
            default:
                Logg.w("Assist", "Unknown action received in ChinaUpdateReceiver '"+ action +"'.");
                break;
        }

        // Only the two open-page branches set an intent. FLAG_ACTIVITY_NEW_TASK is needed because
        // a receiver's context is not an Activity, and starting an activity from such a context
        // requires a new task.
        if (null != startActivityIntent) {
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startActivityIntent);
        }
    }
}
