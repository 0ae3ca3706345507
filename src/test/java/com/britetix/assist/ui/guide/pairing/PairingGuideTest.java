/*
 * Drives pairing from the main screen's connection tile: the device list starts a pairing guide
 * for the chosen model with request code 1, and each test moves through the guide's pages. The
 * results travel back to the list as the platform would deliver them. guide() keeps the last guide
 * intent and controller in fields so that tests can pass results to the list and end the guide's
 * lifecycle. Bonding runs on a worker that sleeps, so waitFor() combines looper time with real
 * waiting. Results checked include the codes 1, LAUNCH_NFC_PAIRING and LAUNCH_BLUETOOTH_PAIRING,
 * the wake lock during the search and the commands the companion received.
 */
package com.britetix.assist.ui.guide.pairing;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.device.list.DeviceListDevice;
import com.britetix.assist.ui.guide.pairing.steps.PairingFailedFragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingNFCFragment;
import com.britetix.assist.ui.manual.ManPageActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pairing list, the Bluetooth and NFC guides, through the connector and the companion stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairingGuideTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each guide() call; receiveResult needs the exact intent that the list started.
     */
    private Intent guideIntent;
    private ActivityController<PairingActivity> guideController;

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    /** The main screen with the connector bound to the companion, then its connection tile. */
    private PairingListActivity openList()
    {
        Host.installCompanion(app, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        main.findViewById(R.id.connection_view).performClick();
        return Robolectric.buildActivity(PairingListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The guide that the list starts for the model, or (null) that it has started by itself. */
    private PairingActivity guide(PairingListActivity list, BritetixDevices model)
    {
        // A null model means the list has already started a guide by itself, for example after
        // receiving a relaunch result, so nothing new is selected.
        if (model != null) list.onItemSelected(new DeviceListDevice(model));
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The list starts each guide for a result with request code 1; each later receiveResult
        // answers that request.
        assertEquals(1, started.requestCode);
        guideIntent = started.intent;
        guideController = Robolectric.buildActivity(PairingActivity.class, guideIntent).setup();
        idle(1000);
        return guideController.get();
    }

    private static Fragment page(PairingActivity guide)
    {
        return ((FragmentStatePagerAdapter) guide.getViewPager().getAdapter()).getItem(guide.getViewPager().getCurrentItem());
    }

    private static void click(Fragment page, int id)
    {
        page.getView().findViewById(id).performClick();
        idle(1000);
    }

    private static void idle(long millis)
    {
        // idle(0) runs only the looper tasks that are already due, then Host's pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    /** Runs the main looper, the app's services and real time (the pairing worker sleeps) until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // At most 600 rounds, that is 60 s of looper time and about 15 s of real sleep; if the
        // condition still fails, the assertion below fails the test.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void bluetoothGuideBondsTheDiscoveredHeadsetAndClosesTheList() throws Exception
    {
        PairingListActivity list = openList();
        // The headset has to be discoverable before the guide starts its search.
        Host.discover(app, "Britetix Steel", 90);
        PairingActivity guide = guide(list, BritetixDevices.STEEL);

        // Step 1 asks for Bluetooth and, with a word first, for the location permission.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(guide).getNextStartedActivity().getAction());
        // Bluetooth is switched on as if the user had accepted the system request; the explanation
        // dialog's positive button then leads to the permission request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent request = shadowOf(guide).getNextStartedActivity();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Granting the permission lets step 1 pass; the two right arrows below start the search.
        Host.answerPermissions(guide, true, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        click(page(guide), R.id.guide_right_arrow);
        click(page(guide), R.id.guide_right_arrow);
        waitFor(guide::isFinishing);

        // Result code 1 means success: the guide has five pages, the companion received commands
        // 512 and 510, and the headset is connected.
        assertEquals(1, shadowOf(guide).getResultCode());
        assertEquals(5, guide.getViewPager().getAdapter().getCount());
        assertTrue(Host.companion.received.containsAll(Arrays.asList(512, 510)));
        assertTrue(HeadsetStatus.getInstance().isConnected());
        // Passing result 1 back to the list makes the list close itself.
        shadowOf(list).receiveResult(guideIntent, 1, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void leavingTheGuideDuringTheSearchLetsTheScreenSleep()
    {
        // With Bluetooth on and the permission granted up front, the first step shows no dialog
        // and the arrows lead straight to the search.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PairingActivity guide = guide(openList(), BritetixDevices.STEEL);
        click(page(guide), R.id.guide_right_arrow);
        click(page(guide), R.id.guide_right_arrow);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        guideController.pause().stop().destroy();
        // Destroying the guide in the middle of the search must release the wake lock it took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void nfcGuideWaitsForTheTouchedHeadsetToConnect()
    {
        // NFC on: the list opens the NFC guide for this model.
        Host.nfc(app, "on");
        PairingListActivity list = openList();
        PairingActivity guide = guide(list, BritetixDevices.ECLIPSE);
        assertTrue(page(guide) instanceof PairingNFCFragment);

        Host.connect(app, "Britetix Eclipse", 80);
        // The connection the user would make by touching the headset to the phone finishes the
        // guide with result 1.
        idle(1000);

        assertTrue(guide.isFinishing());
        assertEquals(1, shadowOf(guide).getResultCode());
    }

    @Test
    public void nfcGuideFailsAfterAMinuteAndItsRetryOrTheBluetoothFallbackRelaunchesTheGuide()
    {
        Host.nfc(app, "on");
        PairingListActivity list = openList();
        PairingActivity guide = guide(list, BritetixDevices.STEEL);
        // 61 s is just past the one-minute wait, after which the guide shows its failure page.
        idle(61000);
        assertTrue(page(guide) instanceof PairingFailedFragment);

        click(page(guide), R.id.pairing_retry);
        assertTrue(guide.isFinishing());
        assertEquals(PairingListActivity.LAUNCH_NFC_PAIRING, shadowOf(guide).getResultCode());
        // Returning the retry result makes the list start the guide again, with guide_nfc set; NFC
        // is switched off first so the new guide offers its dialog.
        shadowOf(list).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        guide = guide(list, null);
        assertTrue(guideIntent.getBooleanExtra("guide_nfc", false));

        // NFC is off: the guide offers the settings or Bluetooth; Bluetooth relaunches it without NFC.
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(PairingListActivity.LAUNCH_BLUETOOTH_PAIRING, shadowOf(guide).getResultCode());
        shadowOf(list).receiveResult(guideIntent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        guide(list, null);
        assertFalse(guideIntent.getBooleanExtra("guide_nfc", true));
        assertEquals(BritetixDevices.STEEL.numericId(), guideIntent.getIntExtra("device_id", -1));
    }

    @Test
    public void speakerphonesOpenTheirManualInsteadOfAGuide()
    {
        PairingListActivity list = openList();
        // The speakerphone model opens the manual page rather than a pairing guide.
        list.onItemSelected(new DeviceListDevice(BritetixDevices.TOUR));
        assertEquals(ManPageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void talk55GuideOpensWithItsOwnFirstStep()
    {
        PairingActivity guide = guide(openList(), BritetixDevices.TALK_55);
        String text = ((TextView) page(guide).getView().findViewById(R.id.guide_view_text)).getText().toString();
        // The first step's text is formatted with the model's display name.
        assertEquals(app.getString(R.string.pairing_text_step_1_talk_55, app.getString(R.string.headset_talk_55)), text);
    }
}
