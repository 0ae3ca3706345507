/*
 * Drives the app settings screen through its preference list. Connecting a headset first puts
 * records in the map-pin store. Clicking rows by key then clears those pins and toggles the Wi-Fi
 * download, automatic firmware check and low-battery settings. Each setting is read back through
 * Preferences with the default its reader passes. The static click helper is also used by other
 * settings tests.
 */
package com.britetix.assist.ui.settings.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app settings through the support menu's settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Only a test that got as far as connecting leaves a headset to disconnect.
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        // The device log (a process-wide database) goes back to empty, as the next tests expect.
        DeviceDbHelper.instance().delete();
    }

    /** Clicks the preference row whose key is held by the string resource. */
    public static void click(Activity settings, String key)
    {
        // Searches the adapter's items rather than the visible views, so a preference is found
        // even when its row is off screen. The first row whose key matches is clicked, and the
        // looper is drained so the click's handlers run before the caller asserts.
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing here stops a mistyped or absent key from passing as a silent no-op click.
        throw new AssertionError("No preference " + key + " on the screen");
    }

    @Test
    public void clearsThePinsAndKeepsEachSettingWhereItsReaderLooks()
    {
        // Location permission, the companion and the running services come before the connection,
        // so that connecting leaves map pins for the clear action to remove.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.installCompanion(app, 1);
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
        Host.connect(app, "Britetix Eclipse", 80);
        assertFalse(DataStore.getDB("db_map_pins").getRecords().isEmpty());

        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(settings, settings.getString(R.string.app_settings_clear_auto_saved_locations));
        assertTrue(DataStore.getDB("db_map_pins").getRecords().isEmpty());

        click(settings, settings.getString(R.string.app_settings_restricted_download_to_wifi));
        // The read passes the same default the setting's reader uses; the Wi-Fi setting defaults
        // to true, so false proves the click turned it off.
        assertFalse(Preferences.isEnabled(R.string.app_settings_restricted_download_to_wifi, true));

        // The automatic check waits for its disclaimer to be accepted.
        click(settings, settings.getString(R.string.app_settings_automatic_firmware_check));
        // The default here is false, so a false result means the click alone did not enable it; it
        // reads true only after the positive button.
        assertFalse(Preferences.isEnabled(R.string.app_settings_automatic_firmware_check, false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Preferences.isEnabled(R.string.app_settings_automatic_firmware_check, false));

        click(settings, settings.getString(R.string.app_settings_low_battery_alert));
        assertFalse(Preferences.isEnabled(R.string.app_settings_low_battery_alert, true));
    }
}
