/*
 * Feeds FirmwareUpgrade hand-made companion replies and checks what it sends and what it reports.
 * setUp marks the shared Headset connected and starts perform with a sender that records each code
 * (718 with its first argument) and a listener that records each event. reply wraps the same
 * Headset in each Message, so a test sets fields before the reply that should carry them, then
 * compares both records with the expected sequence.
 */
package com.britetix.assist.update.flash;

import android.os.Bundle;
import android.os.Message;

import com.britetix.assist.devices.BritetixDevices;
import com.cylarex.jabraservice.Headset;
import com.lanvobex.jabraassist.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The flash state machine's branches, fed with the companion service's replies. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest
{
    /** The codes sent to the companion service; the transfer request with its language. */
    private final List<String> sent = new ArrayList<>();
    /**
     * The listener's events in order, as "CODE value", "success" or "failure code".
     */
    private final List<String> heard = new ArrayList<>();
    private final FirmwareUpgrade upgrade = new FirmwareUpgrade();
    private final Headset headset = new Headset();

    @Before
    public void setUp()
    {
        Preferences.setInt("connected_device_id", BritetixDevices.ECLIPSE.numericId());
        headset.connected = Headset.ConnectStatus.CONNECTED;
        // The 1031 handed to perform comes back as the first argument of code 718 and is recorded
        // as "718:1031".
        upgrade.perform((what, arg1, arg2, data) -> sent.add(what == 718 ? what + ":" + arg1 : "" + what), 1031,
                new FirmwareUpgrade.ProgressListener()
                {
                    @Override
                    public void onProgress(FirmwareUpgrade.Progress progress)
                    {
                        heard.add(progress.code + " " + progress.value);
                    }

                    @Override
                    public void onSuccess()
                    {
                        heard.add("success");
                    }

                    @Override
                    public void onFailure(int errorCode)
                    {
                        heard.add("failure " + errorCode);
                    }
                });
    }

    /**
     * arg1 is always 0, and arg2 is the value the test passes, such as -6 for the failed transfer;
     * each call sends the same Headset object under the companion's key.
     */
    private void reply(int what, int arg2)
    {
        Message message = Message.obtain(null, what, 0, arg2);
        Bundle data = new Bundle();
        data.putSerializable("com.cylarex.jabraservice.headset", headset);
        message.setData(data);
        upgrade.onMessageFromBritetixService(message);
    }

    @Test
    public void halfABatteryIsTooLittleToStart()
    {
        // At 50 % the run stops at once with failure 200015, while 51 % in the next test goes on
        // to the transfer, so 51 is the lowest level shown to pass.
        headset.batteryPercent = 50;
        reply(113, 0);
        assertEquals(Arrays.asList("112"), sent);
        assertEquals(Arrays.asList("PREPARING 0", "failure 200015"), heard);
    }

    @Test
    public void aFailedTransferStopsBeforeTheFlash()
    {
        headset.batteryPercent = 51;
        reply(113, 0);
        // A transfer reply with arg2 of -6 ends in failure 200019, and 712 is never sent.
        reply(719, -6);
        assertEquals(Arrays.asList("112", "718:1031"), sent);
        assertEquals(Arrays.asList("PREPARING 0", "TRANSFERRING 0", "failure 200019"), heard);
    }

    @Test
    public void aFlashThatLeavesTheOtaImageInPlaceFailsVerification()
    {
        headset.batteryPercent = 80;
        reply(113, 0);
        reply(719, 0);
        // The link drops and returns between the two 601 replies.
        headset.connected = Headset.ConnectStatus.NOTCONNECTED;
        reply(601, 0);
        headset.connected = Headset.ConnectStatus.CONNECTED;
        reply(601, 0);
        // The headset reports new firmware, yet its OTA version field is still set, and the run
        // ends in failure 200018 after VERIFYING.
        headset.version = "1.1.0";
        headset.availableLanguagesStr = "German";
        headset.otaUpdateSoftwareVersion = "1-0-0-0";
        reply(101, 0);
        reply(117, 0);
        reply(141, 0);
        assertEquals(Arrays.asList("112", "718:1031", "712", "100", "116", "140"), sent);
        assertEquals(Arrays.asList("PREPARING 0", "TRANSFERRING 0", "FLASHING 0", "VERIFYING 0", "failure 200018"), heard);
    }
}
