/*
 * Checks the message readout screen. The open helper installs Host's speech engine, builds the
 * activity, runs the services and settles before returning the fragment. One test starts from
 * saved preferences with readouts off, turns the master switch on, checks which sub-settings
 * become enabled for the installed messenger, reads the engine and language lists, and changes the
 * pitch to hear one spoken sample. The other test starts with nothing saved and checks that the
 * screen stores an engine and the en_US language without speaking.
 */
package com.britetix.assist.ui.settings.tts;

import android.app.Application;
import android.preference.ListPreference;

import com.britetix.assist.ui.compat.SwitchPreferenceCompat;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The message readout screen, bound to the app's own TextToSpeechService and the host's speech engine. */
@RunWith(RobolectricTestRunner.class)
public class MessageReadoutSettingsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        Host.stopServices();
    }

    private MessageReadoutSettingsFragment open()
    {
        Host.installSpeechEngine(app);
        MessageReadoutSettingsActivity activity = Robolectric.buildActivity(MessageReadoutSettingsActivity.class).setup().get();
        // The services start after the activity exists, and settle runs after both, so the
        // screen's binding to the speech service can complete before the fragment is read.
        Host.runServices(app);
        Host.settle();
        return (MessageReadoutSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.upp_settings_content_frame);
    }

    @Test
    public void masterSwitchEnablesTheSettingsAndAPitchChangeIsSpokenAsASample()
    {
        // As an earlier visit left them.
        Preferences.setEnabled(R.string.device_settings_message_readouts, false);
        Preferences.setString(app.getString(R.string.tts_settings_details_engine), Host.SPEECH_ENGINE);
        Preferences.setString(app.getString(R.string.tts_settings_details_language), "en_US");
        // Phone-state permission and one messenger package are set up before opening; only the
        // installed messenger's row becomes enabled, and the absent one's stays disabled.
        Host.grant(app, "READ_PHONE_STATE");
        Host.installApp(app, "com.whatsapp");
        MessageReadoutSettingsFragment fragment = open();

        ((SwitchPreferenceCompat) fragment.findPreference(app.getString(R.string.device_settings_message_readouts))).setChecked(true);
        assertTrue(fragment.findPreference(app.getString(R.string.tts_settings_details_screen)).isEnabled());
        assertTrue(fragment.findPreference(app.getString(R.string.tts_services_social_whatsappmessenger)).isEnabled());
        assertFalse(fragment.findPreference(app.getString(R.string.tts_services_social_facebookmessenger)).isEnabled());

        ListPreference engine = (ListPreference) fragment.findPreference(app.getString(R.string.tts_settings_details_engine));
        // Exactly one engine entry is listed, the engine that Host installed.
        assertEquals(Collections.singletonList("Phone speech engine"), Arrays.asList(engine.getEntries()));
        ListPreference language = (ListPreference) fragment.findPreference(app.getString(R.string.tts_settings_details_language));
        assertTrue(Arrays.asList(language.getEntryValues()).contains("en_GB"));

        ((ListPreference) fragment.findPreference(app.getString(R.string.tts_settings_details_pitch))).setValue("1.5");
        // Setting the pitch value fires the screen's change handling, and settling lets the sample
        // be spoken.
        Host.settle();
        // The sample text is spoken exactly once, and nothing else is spoken.
        assertEquals(Collections.singletonList(app.getString(R.string.tts_settings_details_speech_sample)), Host.spoken());
    }

    @Test
    public void firstVisitSetsTheEngineAndLanguageWithoutSpeakingASample()
    {
        open();
        assertEquals(Host.SPEECH_ENGINE, Preferences.getString(app.getString(R.string.tts_settings_details_engine), null));
        assertEquals("en_US", Preferences.getString(app.getString(R.string.tts_settings_details_language), null));
        // Filling in defaults on a first visit does not count as a pitch change, so nothing is
        // spoken.
        assertTrue(Host.spoken().isEmpty());
    }
}
