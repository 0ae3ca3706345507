/*
 * Checks that, with message readouts and SMS text-to-speech switched on, each incoming SMS is
 * spoken as "Message from <sender>: <body>". A sender found in the contacts is named, and an
 * unknown number is spelled out with a space between each character.
 */
package com.lanvobex.jabraassist.receivers;

import android.app.Application;

import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** An incoming SMS read aloud through the app's TextToSpeechService. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverReadoutTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Disconnecting only while still connected, then stopping the services, keeps the
        // process-wide HeadsetStatus and running services from carrying into the next test.
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    @Test
    public void aTextMessageIsReadWithTheSendersNameOrItsNumberSpelledOut()
    {
        Host.installSpeechEngine(app);
        Host.installCompanion(app, 1);
        Host.startMainScreen(app);
        Host.connect(app, "Britetix Eclipse", 80);
        Preferences.setEnabled(R.string.device_settings_message_readouts, true);
        Preferences.setEnabled(R.string.tts_services_sms, true);
        Host.grant(app, "RECEIVE_SMS");
        Host.grant(app, "READ_CONTACTS");
        // Only the first number gets a contact, so the two messages below cover both ways of
        // naming the sender, in the order they arrive.
        Host.contact(app, "+4512345678", "Ann Smith");

        Host.receiveSms(app, "+4512345678", "Hello there");
        Host.receiveSms(app, "+4587654321", "Call me");

        assertEquals(Arrays.asList("Message from Ann Smith: Hello there", "Message from + 4 5 8 7 6 5 4 3 2 1: Call me"),
                Host.spoken());
    }
}
