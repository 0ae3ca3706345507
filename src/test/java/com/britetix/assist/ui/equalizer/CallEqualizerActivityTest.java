/*
 * Opens the call equalizer through the audio experience screen, using helpers from the music
 * equalizer test. It checks that each profile button sends its sound mode to the headset, and that
 * a reopened screen shows the mode the headset holds. soundModesSent counts the sends, which lets
 * the test show that opening the screen sends nothing. Each screen is finished and destroyed
 * before the next open.
 */
package com.britetix.assist.ui.equalizer;

import android.app.Application;
import android.widget.RadioGroup;

import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The call equalizer through the audio experience screen, the connector and the companion stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallEqualizerActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    private ActivityController<CallEqualizerActivity> open()
    {
        return MusicEqualizerActivityTest.openFromAudioExperience(app, R.string.call_equalizer_key, CallEqualizerActivity.class);
    }

    private static int soundModesSent()
    {
        // Counts the entries equal to 200 in what the companion received; this test takes each one
        // as a single sound-mode send.
        return Collections.frequency(Host.companion.received, 200);
    }

    @Test
    public void eachProfileSendsItsOwnSoundModeAndTheScreenShowsTheModeTheHeadsetHolds()
    {
        MusicEqualizerActivityTest.startAppAndConnect(app);
        ActivityController<CallEqualizerActivity> screen = open();
        RadioGroup profiles = screen.get().findViewById(R.id.call_eq_radio_group);
        // Opening checks the default profile and sends no mode.
        assertEquals(R.id.default_call_profile_checkbox, profiles.getCheckedRadioButtonId());
        assertEquals(0, soundModesSent());

        int[] ids = {R.id.optimized_for_treble_checkbox, R.id.optimized_for_bass_checkbox, R.id.default_call_profile_checkbox};
        // Treble sends mode 1, bass mode 2 and the default mode 0. Each click is settled before
        // the headset's mode is read.
        int[] modes = {1, 2, 0};
        for (int i = 0; i < ids.length; i++) {
            screen.get().findViewById(ids[i]).performClick();
            MusicEqualizerActivityTest.settle(0);
            assertEquals(modes[i], Host.companion.state().soundMode);
        }

        // A fourth send picks bass again just before the screen is closed.
        screen.get().findViewById(R.id.optimized_for_bass_checkbox).performClick();
        screen.get().finish();
        screen.pause().stop().destroy();
        screen = open();
        profiles = screen.get().findViewById(R.id.call_eq_radio_group);
        assertEquals(R.id.optimized_for_bass_checkbox, profiles.getCheckedRadioButtonId());
        // There are four sends in all: three from the loop and one from the last bass click.
        // Reopening therefore read the mode back without sending one.
        assertEquals(4, soundModesSent());

        screen.get().findViewById(R.id.play_pause_btn).performClick();
        // Play starts the call equalizer sample, which is then the only sound playing.
        assertEquals(Collections.singletonList("call_equalizer_sound"), Host.playing(app));
        screen.get().finish();
        screen.pause().stop().destroy();
    }
}
