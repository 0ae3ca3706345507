/*
 * Tests how TextToSpeechService holds speech during a call. setUp speaks "Hello" so the engine is
 * up before each test. Host.call switches the phone state, and callEnds waits the one second
 * before speech resumes. Messages sent while the phone is offhook are held and spoken once it is
 * idle. The second test queues eleven current messages and one 25 h old, and expects only those
 * kept by the limit and age rules.
 */
package com.britetix.assist.tts.service;

import android.app.Application;

import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The speech queue of TextToSpeechService: held during a call, at most ten, none older than a day. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Readout on with a headset connected, and the service's engine up after a first message. */
    @Before
    public void setUp()
    {
        Host.installSpeechEngine(app);
        Host.installCompanion(app, 1);
        Host.startMainScreen(app);
        Host.connect(app, "Britetix Eclipse", 80);
        Preferences.setEnabled(R.string.device_settings_message_readouts, true);
        // Speaking a first message and settling starts the engine before any call, so "Hello"
        // always leads Host.spoken.
        TextToSpeechService.Companion.talk(app, "Hello", System.currentTimeMillis());
        Host.settle();
    }

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    /** The phone's call ends; PhoneStateBroadcastReceiver resumes the speech a second later. */
    private void callEnds()
    {
        Host.call(app, "idle");
        // One second of looper time lets the delayed resume fire. settle then lets the speech
        // finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.settle();
    }

    @Test
    public void messagesWaitDuringACallAndAreSpokenWhenThePhoneIsIdleAgain()
    {
        Host.call(app, "offhook");
        TextToSpeechService.Companion.talk(app, "During the call", System.currentTimeMillis());
        Host.settle();
        // While offhook, only the message from setUp has been spoken.
        assertEquals(Collections.singletonList("Hello"), Host.spoken());

        callEnds();
        assertEquals(Arrays.asList("Hello", "During the call"), Host.spoken());
    }

    @Test
    public void aCallQueueKeepsTheTenNewestAndDropsMessagesOlderThanADay()
    {
        Host.call(app, "offhook");
        long now = System.currentTimeMillis();
        List<String> expected = new ArrayList<>(Collections.singletonList("Hello"));
        // Twelve messages go in during the call: Message 1 to 11 and one dated 25 h back. Keeping
        // ten drops Message 1 and 2. The old one is then dropped by age, so Message 3 to 11 follow
        // "Hello".
        for (int i = 1; i <= 11; i++) {
            TextToSpeechService.Companion.talk(app, "Message " + i, now);
            if (i > 2) expected.add("Message " + i);
        }
        TextToSpeechService.Companion.talk(app, "From yesterday", now - TimeUnit.HOURS.toMillis(25));
        Host.settle();

        callEnds();
        assertEquals(expected, Host.spoken());
    }
}
