/*
 * Opens the about screen the way a user reaches it: from the main screen's connection tile,
 * through the device details hub. It checks that the screen shows the name, firmware version and
 * Bluetooth address the connected headset reports. Both controllers are fields so teardown can
 * close both screens, the about screen first, before the headset disconnects and services stop.
 */
package com.britetix.assist.ui.device.details;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.britetix.assist.ui.start.MainActivity;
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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About device, opened from the device details hub. */
@RunWith(RobolectricTestRunner.class)
public class AboutDeviceActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DeviceDetailsActivity> details;
    private ActivityController<AboutDeviceActivity> about;

    @After
    public void tearDown()
    {
        // The null checks cover a test that fails before a screen was built.
        if (about != null) about.pause().stop().destroy();
        if (details != null) details.pause().stop().destroy();
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    private String text(int id)
    {
        return ((TextView) about.get().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNameFirmwareVersionAndAddressThatTheHeadsetReports()
    {
        Host.installCompanion(app, 1);
        ActivityController<MainActivity> main = Host.startMainScreen(app);
        Host.connect(app, "Britetix Talk 55", 80);
        // The app asks for the firmware version 1 s after the headset connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Settle lets the version reply reach the app once the delayed request has gone out.
        Host.settle();

        main.get().findViewById(R.id.connection_view).performClick();
        details = Robolectric.buildActivity(DeviceDetailsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        details.get().findViewById(R.id.about_device).performClick();
        about = Robolectric.buildActivity(AboutDeviceActivity.class, shadowOf(details.get()).getNextStartedActivity()).setup();
        // A second settle runs before the fields are read, so work the about screen starts during
        // setup has finished.
        Host.settle();

        assertEquals("Britetix Talk 55", text(R.id.about_device_name_info));
        // The version is compared with the headset's own state rather than a fixed string. The
        // test passes only if the app requested the version and showed the reply.
        assertEquals(Host.companion.state().version, text(R.id.about_device_version_info));
        assertEquals(Host.companion.state().bluetoothAddress, text(R.id.about_device_address_info));
    }
}
