/*
 * Covers the responsible driving screen and what it does during a drive. The first test turns both
 * switches on, passing through the overlay permission screen and the SMS permission prompt. It
 * then reconnects so the drive starts with the settings already on, and advances the clock to get
 * the lock overlay. Next it receives a text and checks the recorded reply, the sent message and
 * the log line. Finally it disconnects, which removes the overlay. The second test cancels the
 * permission prompt and checks that replying stays off.
 */
package com.britetix.assist.ui.settings.rd;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.diagnostics.AndroidLogger;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.diagnostics.NoOpLogger;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

import static com.britetix.assist.ui.settings.app.AppSettingsActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The responsible driving settings, then a drive with a speakerphone: lock overlay and SMS auto-reply. */
@RunWith(RobolectricTestRunner.class)
public class ResponsibleDrivingSettingsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Logging is switched on only partway through the first test, so it is set back to off
        // with no-op loggers here whether or not that test got that far.
        AppLog.init(false);
        Logg.configure(new NoOpLogger(), new NoOpLogger());
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        // The device log (a process-wide database) goes back to empty, as the next tests expect.
        DeviceDbHelper.instance().delete();
    }

    @Test
    public void speakerphoneDriveLocksThePhoneAndAnswersTextsUntilItDisconnects()
    {
        Host.installCompanion(app, 1);
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
        Host.connect(app, "Britetix Drive", 80);

        ResponsibleDrivingSettingsActivity settings = Robolectric.buildActivity(ResponsibleDrivingSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(settings, "responsible_driving");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog's positive button sends the user to the overlay permission
        // settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());
        // Grants overlay drawing before the next step, as a user coming back from that settings
        // screen would have.
        ShadowSettings.setCanDrawOverlays(true);
        click(settings, "reply_to_sms");
        // Both SMS permissions are granted to the settings activity's request, so the switch can
        // stay on.
        Host.answerPermissions(settings, true, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        assertTrue(Preferences.isEnabled("responsible_driving") && Preferences.isEnabled("reply_to_sms"));

        // The phone locks 30 s after the speakerphone connects.
        Host.disconnect(app);
        // Disconnecting and reconnecting makes the connection happen with both settings already
        // enabled.
        Host.connect(app, "Britetix Drive", 80);
        // idleFor moves the main looper's clock forward 30 seconds, which runs the delayed lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.settle();
        assertEquals(1, Host.overlays(app).size());

        AppLog.init(true);
        // Logging is turned on just before the text, so the delivery message lands in ShadowLog
        // under the AppLog tag.
        Logg.configure(new AndroidLogger(), new NoOpLogger());
        Host.receiveSms(app, "+4512345678", "Where are you?");
        List<DataRecord> replies = DataStore.getDB("db_sms_sent").getRecords();
        assertEquals(1, replies.size());
        assertEquals("+4512345678", replies.get(0).get("db_sms_sent_number"));
        // The sent text must equal the configured sms_message preference, whatever its value.
        assertEquals(Preferences.getString("sms_message", null), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(log -> log.msg.equals("SMS delivered successfully to number +4512345678")));

        Host.disconnect(app);
        assertTrue(Host.overlays(app).isEmpty());
    }

    @Test
    public void aDismissedPermissionPromptLeavesReplyingOff()
    {
        ResponsibleDrivingSettingsActivity settings = Robolectric.buildActivity(ResponsibleDrivingSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(settings, "reply_to_sms");
        // A dismissed prompt comes back cancelled, with no permissions and no results.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The prompt that the click started is answered with RESULT_CANCELED and null data, as a
        // dismissed system prompt would be.
        Host.settle();
        assertFalse(Preferences.isEnabled("reply_to_sms"));
    }
}
