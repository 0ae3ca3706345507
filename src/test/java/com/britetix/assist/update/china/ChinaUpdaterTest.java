/*
 * Drives the China update check under Robolectric: Host installs the companion and the stub web
 * servers, the app's next scheduled alarm is fired, and the test waits for the two update
 * notifications, checks their Later and Download actions, then taps Later on one.
 */
package com.britetix.assist.update.china;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lanvobex.jabraassist.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Without Play Store and Play services the start schedules the check, which reads apk_versions.xml. */
@RunWith(RobolectricTestRunner.class)
public class ChinaUpdaterTest
{
    @Test
    public void theScheduledCheckOffersTheNewerAppAndCompanionWithLaterAndDownload() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the companion at version code 1 (name "1.0"); startWeb routes the outside hosts
        // to the replacement servers.
        Host.installCompanion(app, 1);
        Host.startWeb();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Idles the main looper and sleeps 20 ms per round until two notifications are posted, for
        // at most 500 rounds (about 10 s); if they never come, the asserts below fail.
        for (int i = 0; i < 500 && notifications.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int id : new int[]{ChinaUpdater.CHINA_NOTIFICATION_ID_BRITETIX_ASSIST, ChinaUpdater.CHINA_NOTIFICATION_ID_BRITETIX_SERVICE}) {
            Notification.Action[] actions = notifications.getNotification(id).actions;
            assertEquals("Later", actions[0].title.toString());
            assertEquals("Download", actions[1].title.toString());
        }

        // actions[0] is Later, as checked above; once the main looper has run, this notification
        // must be gone.
        notifications.getNotification(ChinaUpdater.CHINA_NOTIFICATION_ID_BRITETIX_SERVICE).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(ChinaUpdater.CHINA_NOTIFICATION_ID_BRITETIX_SERVICE));
    }
}
