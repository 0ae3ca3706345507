/*
 * Checks the app's start under Robolectric. It checks that the manifest's application class and
 * its two data stores exist, and that background work fills the locale lists in the default
 * preferences. It also checks that the package's launch intent leads to SplashActivity, which
 * after its delay starts MainActivity and finishes. A second case recreates the splash first, as a
 * rotation would, and expects the same hand-off. Each wait idles the main looper so that work
 * posted to it can run.
 */
package com.britetix.assist.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.britetix.assist.ui.start.MainActivity;
import com.britetix.assist.ui.start.SplashActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.lib.data.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start through the manifest, its application and its launcher. */
@RunWith(RobolectricTestRunner.class)
public class AssistAppTest
{
    @Test
    public void startCreatesTheStoresAndTheLocaleListsThenTheSplashOpensTheMainScreen() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AssistApp);
        assertNotNull(DataStore.getDB("db_map_pins"));
        assertNotNull(DataStore.getDB("db_sms_sent"));

        // The legacy locale lists are written off the main thread.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String populated = app.getString(R.string.tts_flag_legacy_locales_is_populated);
        // Polls up to 100 times with 50 ms real sleeps, about 5 s in all. Each round idles the
        // main looper so that results posted back from the background thread are handled. The
        // assert after the loop fails if the flag never turns true.
        for (int i = 0; i < 100 && !prefs.getBoolean(populated, false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefs.getBoolean(populated, false));
        // getStringSet returns the null default when the key is absent, so the flag assert just
        // above is what keeps the contains calls from throwing.
        Set<String> locales = prefs.getStringSet(app.getString(R.string.tts_list_legacy_locales), null);
        assertTrue(locales.contains("en_US"));
        assertTrue(locales.contains("de"));

        // Resolves the launcher entry from the manifest the app was built with, so this checks the
        // declaration as well as the class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advancing the looper clock by the splash's own delay lets its delayed start fire. With a
        // shorter idle, getNextStartedActivity would still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY_MILLIS));

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashRecreatedByARotationStillOpensTheMainScreenAndCloses()
    {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // recreate destroys and rebuilds the activity as a configuration change does. The delay
        // set up before it must still end in a MainActivity start.
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.DELAY_MILLIS));

        // After recreate, splash.get() is the new instance, so the started intent and the
        // finishing are checked on the activity that survived.
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
