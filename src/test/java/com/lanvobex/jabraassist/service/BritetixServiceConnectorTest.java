/*
 * Drives the app's main screen and connector against an installed companion through Host. It
 * checks what a headset connect, a battery change, a missing companion and a deactivation do to
 * the screen, notifications, preferences and device database. startApp installs the companion only
 * when asked, and tearDown disconnects and stops the services so that HeadsetStatus and running
 * services don't carry over. Notifications 555 and 666 are read back through the Robolectric
 * shadow of NotificationManager.
 */
package com.lanvobex.jabraassist.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.assistsupport.AssistSupportActivity;
import com.britetix.assist.ui.device.details.DeviceDetailsActivity;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connection, battery, companion check and deactivation through the app's own connector and the companion service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BritetixServiceConnectorTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen, and the connector that it starts, bound to the companion stand-in. */
    private MainActivity startApp(boolean withCompanion)
    {
        // Without the companion the main screen is expected to show its missing-companion dialog,
        // which the companion check test relies on.
        if (withCompanion) Host.installCompanion(app, 1);
        return Host.startMainScreen(app).get();
    }

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    private Notification notification(int id)
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainScreenShowsTheConnectedHeadsetUntilItDisconnects()
    {
        MainActivity main = startApp(true);
        Host.connect(app, "Britetix Eclipse", 80);

        assertEquals(BritetixDevices.ECLIPSE.numericId(), Preferences.getInt("connected_device_id", -1));
        assertEquals("Britetix Eclipse", ((TextView) main.findViewById(R.id.connection_view_text)).getText().toString());
        // containsAll only requires 500, 502 and 300 among the messages the companion received, in
        // any order, with others allowed.
        assertTrue(Host.companion.received.containsAll(Arrays.asList(500, 502, 300)));
        ProgressBar bar = main.findViewById(R.id.progressBar);
        // Draws the progress bar into a bitmap; this needs GraphicsMode NATIVE so that real pixels
        // are drawn.
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        // With the battery at 80, the pixel at 70% of the width must be the fill colour 0xff43a047
        // and the one at 90% must be 0, so the fill edge lies between them.
        assertEquals(0xff43a047, drawn.getPixel(bar.getWidth() * 7 / 10, bar.getHeight() / 2));
        assertEquals(0, drawn.getPixel(bar.getWidth() * 9 / 10, bar.getHeight() / 2));

        main.findViewById(R.id.connection_view).performClick();
        Intent detailsIntent = shadowOf(main).getNextStartedActivity();
        ActivityController<DeviceDetailsActivity> details = Robolectric.buildActivity(DeviceDetailsActivity.class, detailsIntent).setup();
        // Disconnecting while the details screen is open must finish it and put the main screen's
        // text back to its not-connected string.
        Host.disconnect(app);
        assertTrue(details.get().isFinishing());
        assertEquals(app.getString(R.string.Assist_Helena_15), ((TextView) main.findViewById(R.id.connection_view_text)).getText().toString());
    }

    @Test
    public void batteryNotificationFollowsTheLevelAndWarnsBelowTheThreshold()
    {
        startApp(true);
        Host.connect(app, "Britetix Eclipse", 80);
        // 555 carries the battery level; 666 is the low-battery warning and must be absent at 80%.
        assertEquals("Battery: 80%", notification(555).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification(666));

        Host.companion.setBattery(9);
        Host.settle();
        // At 9 the warning 666 must appear with 9% in its text, so the alert threshold lies above
        // 9 and at or below 80.
        assertEquals("Battery: 9%", notification(555).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification(666).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("9%"));

        String mac = Host.companion.state().bluetoothAddress;
        // Counting from the epoch, the battery log for this headset's Bluetooth address must not
        // be empty, and the first seen device must be the Eclipse.
        assertFalse(AssistApp.instance().dbDeviceRepository().battery().loggedLevels(mac, new Date(0)).isEmpty());
        assertEquals(BritetixDevices.ECLIPSE, AssistApp.instance().dbDeviceRepository().device().seenDevices().get(0).second());
    }

    @Test
    public void lowBatteryAlertStaysOffWhenTheSettingIsOff()
    {
        // Switched off before startApp, so the setting is already off when the headset connects at
        // 9, a level that raises 666 in the test above.
        Preferences.setEnabled(R.string.app_settings_low_battery_alert, false);
        startApp(true);
        Host.connect(app, "Britetix Eclipse", 9);
        assertNull(notification(666));
    }

    @Test
    public void mainScreenAsksForTheCompanionAppWhenItIsMissingAndOpensSupportFromItsMenu()
    {
        startApp(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clears the recorded dialog and stops the services, so the second start, with the
        // companion, can be checked for showing no dialog.
        ShadowDialog.reset();
        Host.stopServices();

        MainActivity main = startApp(true);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(AssistSupportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deactivateClosesTheAppAndStopsTheConnector() throws Exception
    {
        startApp(true);
        Host.connect(app, "Britetix Eclipse", 80);
        // The deactivation comes out as an activity start. Its intent is fed to a new
        // MainActivity, and the services run to act on it.
        MainActivity.finish(app);
        Intent stop = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, stop).create().get();
        Host.runServices(app);

        assertTrue(main.isFinishing());
        assertNull(Host.service(BritetixServiceConnector.class));
        assertFalse(Preferences.isEnabled("service_enabled"));

        // The app refuses to restart for 2 s of real time after a deactivation.
        while (!BritetixServiceUtils.checkIfAppAllowed()) Thread.sleep(100);
    }
}
