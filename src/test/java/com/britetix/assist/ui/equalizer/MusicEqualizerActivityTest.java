/*
 * Checks the music equalizer screen against the connected headset: each test starts the app,
 * installs the companion and connects, then opens the screen from the audio experience list. It
 * reads back what reached the headset through Host.companion, both the gains of its equalizer
 * bands and the commands it recorded. Almost every UI action is followed by settle(), which moves
 * the main looper forward in 100 ms steps and runs Host's pending work after each step, so that
 * sends and replies can finish before the assertions run.
 */
package com.britetix.assist.ui.equalizer;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;

import com.britetix.assist.ui.start.MainActivity;
import com.cylarex.jabraservice.EqualizerParameters;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music equalizer through the audio experience screen, the connector and the companion stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicEqualizerActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app with its connector, and a headset connected through the stand-in. */
    static void startAppAndConnect(Application app)
    {
        Host.setUpAudio(RuntimeEnvironment.getApplication());
        // The companion is installed before the main screen starts, and the connection comes last,
        // so the main screen exists when the headset is reported.
        Host.installCompanion(app, 1);
        Host.startMainScreen(app);
        Host.connect(app, "Britetix Eclipse", 80);
    }

    /** Picks an entry of the audio experience screen and builds the screen that it starts. */
    static <T extends android.app.Activity> ActivityController<T> openFromAudioExperience(Application app, int key, Class<T> cls)
    {
        // setup() takes the audio experience screen through create, start and resume, so its
        // preference fragment is already attached in the content frame.
        AudioExperienceActivity audio = Robolectric.buildActivity(AudioExperienceActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) audio.getFragmentManager().findFragmentById(R.id.upp_settings_content_frame);
        Preference preference = fragment.findPreference(app.getString(key));
        // Calling the click listener directly makes the audio screen start its target, and that
        // intent is then read back as the next started activity.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ActivityController<T> screen = Robolectric.buildActivity(cls, shadowOf(audio).getNextStartedActivity()).setup();
        // The extra second lets the new screen reach the headset before the caller asserts
        // anything.
        settle(1000);
        return screen;
    }

    /** Lets that much time pass in steps of 100 ms, running what the app and the stand-in have to do. */
    static void settle(long millis)
    {
        // The first call runs work that is already due, so settle(0), or any non-positive value,
        // still runs it once without moving the clock.
        Host.settle();
        // The last step is cut to what is left: settle(250) idles 100, 100, then 50 ms and calls
        // Host.settle() after each step.
        for (long left = millis; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            Host.settle();
        }
    }

    /** A finger put down and lifted at x,y of the view. */
    private static void touch(View view, float x, float y)
    {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, so the pair acts as a tap at (x, y), not a drag.
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // 600 ms gives the screen time to send the new gains and the headset time to take them.
        settle(600);
    }

    static float[] headsetGains()
    {
        // Room for five bands: if the headset reports more the loop overflows the array, and if it
        // reports fewer the unfilled entries stay 0.
        float[] gains = new float[5];
        int i = 0;
        for (EqualizerParameters.Parameter band : Host.companion.equalizer().parameters) gains[i++] = band.gain;
        return gains;
    }

    @Before
    public void setUp()
    {
        startAppAndConnect(app);
    }

    @After
    public void tearDown()
    {
        // Disconnects only while a headset is still connected, but always stops the services so
        // the next test starts with none running.
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    @Test
    public void arcAndResetReachTheHeadsetAlsoAfterAResumeAndClosingFlatSwitchesItsEqualizerOff()
    {
        ActivityController<MusicEqualizerActivity> screen = openFromAudioExperience(app, R.string.music_equalizer_key, MusicEqualizerActivity.class);
        // Opening the screen has to turn the headset's equalizer on and send command 160.
        assertTrue(Host.companion.equalizerEnabled());
        assertTrue(Host.companion.received.contains(160));

        // The arc's end moves all five bands to the top of the basic curve.
        View arc = screen.get().findViewById(R.id.seek_bar);
        touch(arc, arc.getWidth() - 1, arc.getHeight() - 1);
        assertArrayEquals(new float[]{7, -4, -6, 5, 5}, headsetGains(), 0.001f);

        // A full pause-to-resume cycle checks that the screen still sends gains after it comes
        // back to the front.
        screen.pause().stop().restart().start().resume();
        settle(1000);
        arc = screen.get().findViewById(R.id.seek_bar);
        touch(arc, 0, arc.getHeight() - 1);
        assertArrayEquals(new float[]{-7, 4, 6, -5, -5}, headsetGains(), 0.001f);

        // The reset button is on the advanced view, reached through the menu item.
        shadowOf(screen.get()).clickMenuItem(R.id.actionEqAdvanced);
        settle(1000);
        screen.get().findViewById(R.id.reset_btn).performClick();
        settle(600);
        // new float[5] holds five zeros, so reset must flatten every band.
        assertArrayEquals(new float[5], headsetGains(), 0.001f);

        // finish() comes before destroy so the screen sees that it is closing; after it closes
        // while flat, the headset equalizer must be off.
        screen.get().finish();
        screen.pause().stop().destroy();
        settle(1000);
        assertFalse(Host.companion.equalizerEnabled());
    }

    @Test
    public void sampleSongStartsTwoSecondsAfterPlayOnlyWhenNoOtherMusicPlays()
    {
        ActivityController<MusicEqualizerActivity> screen = openFromAudioExperience(app, R.string.music_equalizer_key, MusicEqualizerActivity.class);
        View play = screen.get().findViewById(R.id.play_pause_btn);

        // Play is pressed while the audio manager reports other music playing, so two seconds
        // later the sample must still be silent.
        play.performClick();
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        settle(2000);
        assertEquals(Collections.emptyList(), Host.playing(app));

        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(false);
        // Once the other music stops, a second press of play starts the sample song after two
        // seconds.
        settle(1000);
        play.performClick();
        settle(2000);
        assertEquals(Collections.singletonList("equalizer_sample_song"), Host.playing(app));

        screen.get().finish();
        screen.pause().stop().destroy();
        settle(1000);
    }
}
