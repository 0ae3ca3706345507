/*
 * Runs a firmware update end to end under Robolectric against the Host helper's companion. connect
 * sets up a firmware offer with English and German, creates MainActivity, starts the services and
 * connects an Eclipse at 80 %. until pumps looper time, Host.settle and real sleeps together,
 * because the work crosses services, worker threads and the companion. Each test then drives
 * FirmwareUpdateActivity from the intent that MainActivity started. It checks the result code and
 * the version or languages the companion reports afterwards. tearDown undoes connect: it
 * disconnects, stops the services and winds the main screen down.
 */
package com.britetix.assist.fwu;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.ui.device.firmwareupdate.UpgradingFirmwareFragment;
import com.britetix.assist.ui.start.MainActivity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware update through the app's screens, connector, FirmwareModule and FirmwareService, and the companion stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest
{
    /**
     * One Application instance serves the Host calls and the notification manager lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    /**
     * Records whether connect resumed the main screen, so that tearDown pauses and stops only a
     * resumed one.
     */
    private boolean mainResumed;

    /** The main screen (resumed or only created) and the connector that it starts, with the headset connected. */
    private MainActivity connect(boolean resumeMain, String offeredVersion)
    {
        // Host.companion is used two lines down, so the companion has to be installed first.
        Host.installCompanion(app, 1);
        List<LanguageDefinition> languages = new ArrayList<>();
        for (FirmwareLanguage language : new FirmwareLanguage[]{FirmwareLanguage.en_US, FirmwareLanguage.de_DE}) {
            LanguageDefinition definition = new LanguageDefinition();
            // Code and name come from FirmwareLanguage, so the language-change test can compare
            // against cultureCode().
            definition.code = language.cultureCode();
            definition.name = language.name();
            languages.add(definition);
        }
        // The offered version decides the case: 1.1.0 for the update tests, 1.0.0 for the language
        // change.
        Host.companion.offerFirmware(offeredVersion, languages, false);
        main = Robolectric.buildActivity(MainActivity.class).create();
        // The services start after the activity is created and before any resume. The connect
        // comes last, so the headset event reaches running services.
        Host.runServices(app);
        // postCreate(null) stands in for a start with no saved state, completing the steps that
        // setup() would otherwise run.
        if (resumeMain) main.start().postCreate(null).resume().visible();
        mainResumed = resumeMain;
        Host.connect(app, "Britetix Eclipse", 80);
        return main.get();
    }

    @After
    public void tearDown()
    {
        // Disconnecting only when connected means a test that failed before connecting does not
        // fail again here.
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        // The main screen listens to singletons that outlive the test.
        if (mainResumed) main.pause().stop();
        // connect always creates the activity, so destroy runs for every test. Pause and stop come
        // first only for a resumed screen, which keeps the lifecycle order valid.
        main.destroy();
    }

    /** Lets time pass for the app's services, their worker threads and the stand-in until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 300 rounds, each with 100 ms of looper time and a 10 ms real sleep. The looper
        // time lets delayed main-thread posts fire, and the real sleep lets worker threads
        // progress. The condition is checked once more after the loop, so a timeout fails the
        // test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.settle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean dialogShown()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so isShowing is checked as well.
        return dialog != null && dialog.isShowing();
    }

    /** The offer, then the disclaimer: both accepted. */
    private static void acceptOffer() throws InterruptedException
    {
        until(FirmwareUpdateTest::dialogShown);
        Dialog offer = ShadowDialog.getLatestDialog();
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a different dialog becomes the latest one, which is the disclaimer. The
        // second positive click accepts it.
        until(() -> ShadowDialog.getLatestDialog() != offer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private FirmwareUpdateActivity open(MainActivity main)
    {
        // Builds the update screen from the intent that MainActivity started, so the activity gets
        // the same extras the app set.
        return Robolectric.buildActivity(FirmwareUpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aNewerFirmwareIsOfferedOnConnectOnTheMainScreenAndInANotification() throws Exception
    {
        connect(true, "1.1.0");
        until(FirmwareUpdateTest::dialogShown);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Besides the dialog, the notification with id 666 must have been posted.
        assertNotNull(shadowOf(notifications).getNotification(666));
    }

    @Test
    public void aSearchFindsTheOfferAndTheFlashLeavesTheHeadsetOnTheNewVersion() throws Exception
    {
        MainActivity main = connect(false, "1.1.0");
        // startFWUWithSearch only starts the screen from main. open then builds and runs that
        // started activity.
        FirmwareUpdateActivity.startFWUWithSearch(main, BritetixDevices.ECLIPSE);
        FirmwareUpdateActivity update = open(main);
        acceptOffer();
        // The activity finishes when the flash is over. until fails the test if that takes longer
        // than its rounds allow.
        until(update::isFinishing);

        assertEquals(FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED, shadowOf(update).getResultCode());
        assertEquals("1.1.0", Host.companion.state().version);
    }

    @Test
    public void aScreenTurnedDuringTheFlashGoesOnFlashingInsteadOfSearchingAgain() throws Exception
    {
        MainActivity main = connect(false, "1.1.0");
        FirmwareUpdateActivity.startFWUWithSearch(main, BritetixDevices.ECLIPSE);
        ActivityController<FirmwareUpdateActivity> update = Robolectric.buildActivity(FirmwareUpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        acceptOffer();
        // Idling runs the posted fragment transactions, so the flashing fragment is in place
        // before the recreate.
        shadowOf(Looper.getMainLooper()).idle();
        update.recreate();
        // After recreation the content frame must hold UpgradingFirmwareFragment, not a fresh
        // search step.
        assertTrue(update.get().getSupportFragmentManager().findFragmentById(R.id.firmware_update_content_frame) instanceof UpgradingFirmwareFragment);
        // The method reference is bound now, to the recreated instance, not the one the test
        // started with.
        until(update.get()::isFinishing);

        assertEquals(FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED, shadowOf(update.get()).getResultCode());
        assertEquals("1.1.0", Host.companion.state().version);
    }

    @Test
    public void aLanguageChangeFlashesTheChosenLanguage() throws Exception
    {
        MainActivity main = connect(false, "1.0.0");
        // No offer has to be accepted here. The chosen language alone drives the flash.
        FirmwareUpdateActivity.startLanguageChange(main, BritetixDevices.ECLIPSE, FirmwareLanguage.de_DE);
        FirmwareUpdateActivity update = open(main);
        until(update::isFinishing);

        assertEquals(FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED, shadowOf(update).getResultCode());
        // availableLanguages must equal German's culture code alone, so only the chosen language
        // was flashed.
        assertEquals(FirmwareLanguage.de_DE.cultureCode(), Host.companion.state().availableLanguages);
    }
}
