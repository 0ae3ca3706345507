/*
 * Checks that posted notifications are read aloud only for apps switched on in the readout
 * settings. Readouts are enabled, notification access is granted and a headset is connected.
 * WhatsApp and Hangouts are enabled while Messenger is not, and a repeated identical WhatsApp
 * notification must be spoken once. Host.spoken gives the phrases in order.
 */
package com.britetix.assist.tts.notifications.service;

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

/** Notifications of covered apps, read aloud through the app's TextToSpeechService. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechNotificationListenerServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    @Test
    public void notificationsOfSwitchedOnAppsAreReadAloudOnce()
    {
        Host.installSpeechEngine(app);
        Host.installCompanion(app, 1);
        Host.startMainScreen(app);
        Host.connect(app, "Britetix Eclipse", 80);
        // Both the global readout switch and each app's own switch are set. com.facebook.orca gets
        // no switch, so its notification stays silent.
        Preferences.setEnabled(R.string.device_settings_message_readouts, true);
        Preferences.setEnabled(R.string.tts_services_social_whatsappmessenger, true);
        Preferences.setEnabled(R.string.tts_services_social_hangouts, true);
        // Access is granted before any notification is posted.
        Host.grant(app, "notifications");

        Host.notify(app, "com.whatsapp", "Ann", "See you at eight");
        // Same package, title and text as the line above, yet only one phrase results.
        Host.notify(app, "com.whatsapp", "Ann", "See you at eight");
        // The Hangouts text starts with a "[n] name:" prefix, and the expected phrase keeps only
        // the part after the name.
        Host.notify(app, "com.google.android.talk", "Bob", "[2] Bob: Running late");
        Host.notify(app, "com.facebook.orca", "Cid", "Hello");
        Host.notify(app, "com.google.android.talk", "Bob", "[3] Bob: Meet at 10:30");

        assertEquals(Arrays.asList("WhatsApp message from Ann See you at eight", "Hangouts message from Bob: Running late",
                "Hangouts message from Bob: Meet at 10:30"),
                Host.spoken());
    }
}
