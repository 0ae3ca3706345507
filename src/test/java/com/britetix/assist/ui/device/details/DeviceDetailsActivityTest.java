/*
 * Checks which tiles the device details hub shows for two headset models, and which screen each
 * tile opens. openHub installs the companion, starts the main screen, connects a headset under the
 * given name, and builds the hub from the intent its connection tile starts. It keeps the
 * controller in a field for teardown. One model shows the guide, settings, about and firmware
 * tiles and links out for rating; the neckband model shows tips and a vibra switch whose state is
 * sent to the headset.
 */
package com.britetix.assist.ui.device.details;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.ui.guide.tips.DeviceTipsActivity;
import com.britetix.assist.ui.settings.device.DeviceSettingsActivity;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device details hub, reached from the main screen's connection tile. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DeviceDetailsActivity> details;

    /** The main screen with a headset of that model connected, then the hub that its tile opens. */
    private DeviceDetailsActivity openHub(String bluetoothName)
    {
        Host.installCompanion(app, 1);
        ActivityController<MainActivity> main = Host.startMainScreen(app);
        Host.connect(app, bluetoothName, 80);
        main.get().findViewById(R.id.connection_view).performClick();
        details = Robolectric.buildActivity(DeviceDetailsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return details.get();
    }

    @After
    public void tearDown()
    {
        // Null means openHub never ran; otherwise the hub is destroyed before the disconnect and
        // the services stop.
        if (details != null) details.pause().stop().destroy();
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    private static boolean shown(DeviceDetailsActivity hub, int id)
    {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return hub.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a tile and returns the class name of the screen that it starts. */
    private static String open(DeviceDetailsActivity hub, int id)
    {
        hub.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call reports only the
        // screen its own tap started. A tap that starts nothing gives null and fails with a
        // NullPointerException.
        return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eclipseHubOffersItsTilesAndEachOpensItsScreen()
    {
        DeviceDetailsActivity hub = openHub("Britetix Eclipse");

        assertTrue(shown(hub, R.id.qsg) && shown(hub, R.id.deviceSettings) && shown(hub, R.id.about_device)
                && shown(hub, R.id.firmware_update_area));
        assertFalse(shown(hub, R.id.tips) || shown(hub, R.id.deviceVibraTile));
        assertEquals(QuickStartGuideActivity.class.getName(), open(hub, R.id.qsg));
        assertEquals(DeviceSettingsActivity.class.getName(), open(hub, R.id.deviceSettings));
        assertEquals(AboutDeviceActivity.class.getName(), open(hub, R.id.about_device));
        assertEquals(FirmwareUpdateActivity.class.getName(), open(hub, R.id.firmware_update_area));
        // The registration tile is clicked without a visibility check; performClick runs its
        // listener either way.
        assertEquals(ProductRegistrationActivity.class.getName(), open(hub, R.id.productRegistration));

        hub.findViewById(R.id.productRating).performClick();
        Intent rating = shadowOf(hub).getNextStartedActivity();
        // Rating opens a VIEW intent instead of a screen of the app. Its link carries the model
        // name URL-encoded, with the space as %20.
        assertEquals(Intent.ACTION_VIEW, rating.getAction());
        assertTrue(rating.getDataString().contains("prodName=Britetix%20Eclipse"));
    }

    @Test
    public void neckbandHubOffersTipsAndAVibraSwitchThatReachesTheHeadset()
    {
        DeviceDetailsActivity hub = openHub("Britetix Halo Smart");
        assertTrue(shown(hub, R.id.tips) && shown(hub, R.id.deviceVibraTile));
        assertFalse(shown(hub, R.id.qsg) || shown(hub, R.id.deviceSettings) || shown(hub, R.id.about_device)
                || shown(hub, R.id.firmware_update_area));
        assertEquals(DeviceTipsActivity.class.getName(), open(hub, R.id.tips));

        // The saved vibra state (on) is restored on the headset 4 s after it connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Idling 5 s passes the 4 s delay with a second to spare. Settle then lets the restored
        // value reach the headset, whose vibra reads 1 for on.
        Host.settle();
        assertEquals(1, Host.companion.state().vibra);

        // Tapping the tile, not the switch itself, flips the switch from on to off and sends 0 to
        // the headset.
        hub.findViewById(R.id.deviceVibraTile).performClick();
        Host.settle();
        assertFalse(((SwitchCompat) hub.findViewById(R.id.deviceVibraTileSwitch)).isChecked());
        assertEquals(0, Host.companion.state().vibra);
    }
}
