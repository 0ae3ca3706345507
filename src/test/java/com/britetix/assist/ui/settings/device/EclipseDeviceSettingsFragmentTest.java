/*
 * Tests the Eclipse device settings fragment end to end. connectEclipse installs the companion,
 * opens the main screen, connects an Eclipse and follows the connection tile into the device hub.
 * openSettings follows the hub's settings tile into the settings activity and settles, so the
 * headset's answers arrive before the fragment is read. The helpers read and tap preferences by
 * string resource key, and headsetSettings reads the values the companion holds, so tests can
 * compare the screen with the headset. Teardown closes the activities in reverse of the order they
 * opened, then disconnects and stops the services.
 */
package com.britetix.assist.ui.settings.device;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.britetix.assist.ui.device.details.DeviceDetailsActivity;
import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.ui.start.MainActivity;
import com.cylarex.jabraservice.Headset;
import com.cylarex.jabraservice.LanguageDefinition;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device settings of an Eclipse, read from the headset and sent to it. */
@RunWith(RobolectricTestRunner.class)
public class EclipseDeviceSettingsFragmentTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DeviceDetailsActivity> details;
    private ActivityController<DeviceSettingsActivity> settings;
    private EclipseDeviceSettingsFragment fragment;

    @After
    public void tearDown()
    {
        // Settings was opened from details, so it is destroyed first; either field stays null when
        // a test fails before reaching it.
        if (settings != null) settings.pause().stop().destroy();
        if (details != null) details.pause().stop().destroy();
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    /** The main screen, an Eclipse connected, and the hub that its connection tile opens. */
    private void connectEclipse()
    {
        Host.installCompanion(app, 1);
        ActivityController<MainActivity> main = Host.startMainScreen(app);
        Host.connect(app, "Britetix Eclipse", 80);
        main.get().findViewById(R.id.connection_view).performClick();
        // The hub is built from the intent that the tile click queued, so it gets exactly the
        // extras the main screen sends.
        details = Robolectric.buildActivity(DeviceDetailsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    /** The hub's settings tile, and the headset's answers to the screen's questions. */
    private void openSettings()
    {
        details.get().findViewById(R.id.deviceSettings).performClick();
        settings = Robolectric.buildActivity(DeviceSettingsActivity.class, shadowOf(details.get()).getNextStartedActivity()).setup();
        // Settling lets the headset's replies reach the fragment before the test reads any
        // preference.
        Host.settle();
        // The cast fails if the settings activity hosts anything other than the Eclipse fragment
        // in its content frame.
        fragment = (EclipseDeviceSettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.upp_settings_content_frame);
    }

    private Preference preference(int key)
    {
        return fragment.findPreference(app.getString(key));
    }

    private boolean checked(int key)
    {
        return ((CheckBoxPreference) preference(key)).isChecked();
    }

    private String value(int key)
    {
        return ((ListPreference) preference(key)).getValue();
    }

    /** A tap on the preference's row. */
    private void click(int key)
    {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are compared by identity with the fragment's preference object. The click goes
            // through the screen's own item handler, the same path a real row tap takes.
            if (rows.getItem(i) == preference(key)) screen.onItemClick(null, null, i, 0);
        }
        Host.settle();
    }

    /** Opens the list and picks the entry of that value. */
    private void choose(int key, String value)
    {
        click(key);
        // findIndexOfValue turns the wanted value into its row in the opened dialog's list; a
        // value that is not among the entry values gives -1.
        ListPreference list = (ListPreference) preference(key);
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        Host.settle();
    }

    /**
     * Static because it only presses the positive button of the latest dialog, whichever
     * preference opened it.
     */
    private static void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static Integer[] headsetSettings()
    {
        Headset headset = Host.companion.state();
        // The order is voice prompts, automatic volume, mute, mute reminder, voice dial, sound
        // mode and button swap, and the expected lists in the tests follow this order.
        return new Integer[]{headset.voiceprompts, headset.ndavc, headset.mute, headset.muteReminder, headset.voiceDial,
                headset.soundMode, headset.buttonSwapFunction};
    }

    @Test
    public void eachSettingShowsTheHeadsetsValueAndAChangeReachesTheHeadset()
    {
        connectEclipse();
        openSettings();
        // The headset's values, where the screen's own defaults are on, on, on, on and 6001.
        assertTrue(checked(R.string.device_settings_voice_guidance));
        assertFalse(checked(R.string.device_settings_automatic_volume) || checked(R.string.device_settings_tap_to_mute)
                || checked(R.string.device_settings_mute_reminder) || checked(R.string.device_settings_voice_assistant));
        assertEquals("2001", value(R.string.device_settings_sound_profile));
        assertEquals("6002", value(R.string.device_settings_call_handling));

        click(R.string.device_settings_voice_guidance);
        click(R.string.device_settings_automatic_volume);
        click(R.string.device_settings_mute_reminder);
        click(R.string.device_settings_voice_assistant);
        choose(R.string.device_settings_call_handling, "6001");
        click(R.string.device_settings_tap_to_mute);
        choose(R.string.device_settings_sound_profile, "2003");
        // After guidance off, automatic volume, mute reminder, voice assistant and tap to mute on,
        // call handling 6001 and sound profile 2003, the headset holds 0, 1, 1, 20, 1, 2, 1. So
        // the mute reminder is sent as 20 rather than 1, profile 2003 becomes sound mode 2, and
        // call handling 6001 becomes button swap 1.
        assertEquals(Arrays.asList(0, 1, 1, 20, 1, 2, 1), Arrays.asList(headsetSettings()));

        // Reopened without the values that the screen saved, it shows what the headset holds.
        settings.pause().stop().destroy();
        // Clearing the default shared preferences removes the values the screen saved, so anything
        // the reopened screen shows must come from the headset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        openSettings();
        assertFalse(checked(R.string.device_settings_voice_guidance));
        assertTrue(checked(R.string.device_settings_automatic_volume) && checked(R.string.device_settings_tap_to_mute)
                && checked(R.string.device_settings_mute_reminder) && checked(R.string.device_settings_voice_assistant));
        assertEquals("2003", value(R.string.device_settings_sound_profile));
        assertEquals("6001", value(R.string.device_settings_call_handling));
    }

    @Test
    public void callHandlingWaitsForConfirmationWhileTapToMuteIsOn()
    {
        connectEclipse();
        openSettings();
        // Tap to mute is turned on first, which makes the call handling change wait for a
        // confirmation.
        click(R.string.device_settings_tap_to_mute);

        choose(R.string.device_settings_call_handling, "6001");
        // Until the user confirms, the headset keeps button swap 0 and the list keeps its earlier
        // value 6002.
        assertEquals(0, Host.companion.state().buttonSwapFunction);
        assertEquals("6002", value(R.string.device_settings_call_handling));

        confirm();
        assertEquals(1, Host.companion.state().buttonSwapFunction);
        assertEquals("6001", value(R.string.device_settings_call_handling));
    }

    @Test
    public void voiceLanguageEntryOpensTheFirmwareLanguageChange() throws InterruptedException
    {
        LanguageDefinition german = new LanguageDefinition();
        // 1031 in decimal is 0x407 in hex, which matches the entry value "0x0407" chosen below.
        german.code = 1031;
        german.name = "German";
        connectEclipse();
        Host.companion.offerFirmware("1.0.0", Arrays.asList(german), false);
        openSettings();
        // The languages come from the firmware service's background thread.
        ListPreference language = (ListPreference) preference(R.string.device_settings_voice_language);
        // Waits up to 100 rounds of settle plus 20 ms, about 2 seconds, because the list has no
        // entry values until the background thread fills them.
        for (int i = 0; i < 100 && language.getEntryValues() == null; i++) {
            Host.settle();
            Thread.sleep(20);
        }

        choose(R.string.device_settings_voice_language, "0x0407");
        confirm();
        // Two confirmations in a row are needed before the firmware change activity starts.
        confirm();
        Intent change = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), change.getComponent().getClassName());
        // The chosen entry value passes unchanged as the LANGUAGE_ID extra.
        assertEquals("0x0407", change.getStringExtra("LANGUAGE_ID"));
    }
}
