/*
 * Tests the automatic SMS reply. setUp grants the SMS permissions, switches reply_to_sms on,
 * installs the companion, and starts the main screen and services. Each test then sends messages
 * and checks the db_sms_sent log of replies. One test covers the ten-minute limit per number; the
 * other covers the cases where no reply may go out.
 */
package com.lanvobex.jabraassist.receivers;

import android.Manifest;
import android.app.Application;
import android.telephony.SmsManager;

import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auto-reply rules of responsible driving. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        // Every test starts with replies on; the silence test switches them off itself for its
        // last case.
        Preferences.setEnabled("reply_to_sms", true);
        Host.installCompanion(app, 1);
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
    }

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        // The device log (a process-wide database) goes back to empty, as the next tests expect.
        DeviceDbHelper.instance().delete();
    }

    /**
     * Read again at each assertion, after the messages, so it shows every reply logged so far.
     */
    private static List<DataRecord> replies()
    {
        return DataStore.getDB("db_sms_sent").getRecords();
    }

    @Test
    public void answersANumberAtMostOnceInTenMinutes()
    {
        Host.connect(app, "Britetix Drive", 80);
        DataRecord old = DataStore.getDB("db_sms_sent").createRecord();
        old.put("db_sms_sent_number", "+4512345678");
        // A reply logged 11 minutes ago lies just outside the ten-minute window, so the first "Hi"
        // from this number must still be answered.
        old.put("db_sms_sent_timestamp", System.currentTimeMillis() - 11 * 60 * 1000);
        DataStore.getDB("db_sms_sent").putRecord(old, true);

        Host.receiveSms(app, "+4512345678", "Hi");
        Host.receiveSms(app, "+4512345678", "Are you there?");
        Host.receiveSms(app, "+4587654321", "Hello");

        // The expected 3 is the seeded record, one reply to the first "Hi" (the second message
        // falls within ten minutes of it and gets none), and one reply to the other number.
        assertEquals(3, replies().size());
        assertEquals("+4512345678", replies().get(1).get("db_sms_sent_number"));
        assertEquals("+4587654321", replies().get(2).get("db_sms_sent_number"));
    }

    @Test
    public void staysSilentWithoutASpeakerphoneOrWithTheSwitchOff()
    {
        // Three cases in turn: no headset, an Eclipse, then a Drive with the switch off. The Drive
        // with the switch on does reply in the test above.
        Host.receiveSms(app, "+4512345678", "Hi");
        Host.connect(app, "Britetix Eclipse", 80);
        Host.receiveSms(app, "+4512345678", "Hi");
        Host.connect(app, "Britetix Drive", 80);
        Preferences.setEnabled("reply_to_sms", false);
        Host.receiveSms(app, "+4512345678", "Hi");

        assertTrue(replies().isEmpty());
        // Both the reply log and SmsManager's last sent text are checked, so a text sent without a
        // log entry would also fail.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
