/*
 * Drives the main screen into the battery details screen while a headset is connected and has a
 * logged battery history. It then checks the remaining-time tiles, the graph and the recharge
 * suggestion. The helper taps the battery bar, builds the details screen from the intent that tap
 * started, and waits until the graph has points and a width. The test opens the screen twice from
 * the same main screen: first with four logged levels plus the current one, then after the records
 * for the headset's address are deleted.
 */
package com.britetix.assist.ui.battery;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britetix.assist.app.AssistApp;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The battery bar of the main screen opens the details of the connected headset. */
@RunWith(RobolectricTestRunner.class)
public class BatteryDetailsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Disconnects only when a headset is still connected, but stops services in every case. A
        // test that fails midway therefore still lets the next one start with no connection.
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    /** The details screen that the battery bar opens, once its graph task has finished. */
    private BatteryDetailsActivity openFromBatteryBar(MainActivity main) throws InterruptedException
    {
        // The tap only records the intent it starts. The next line builds the activity from that
        // intent and runs it up to resumed.
        main.findViewById(R.id.main_view_connected_progressbar_view).performClick();
        BatteryDetailsActivity details = Robolectric.buildActivity(BatteryDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        BatteryGraphView graph = details.findViewById(R.id.graphview);
        // Polls at most 100 times, with 20 ms of real sleep between main-looper drains, so it
        // waits about 2 s for the points. The sleep gives work off the main thread time to finish.
        // If the points never arrive, the loop ends and the assertions fail rather than hanging.
        for (int i = 0; i < 100 && graph.pointSet == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The frames in which the graph takes its width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return details;
    }

    private static String text(BatteryDetailsActivity details, int id)
    {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void tilesGraphAndRechargeEstimateFollowTheLoggedLevels() throws Exception
    {
        // Only create runs before the companion is installed and services start. The rest of the
        // lifecycle runs afterwards, so the screen resumes with services already running.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Host.installCompanion(app, 1);
        Host.runServices(app);
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        // The headset connects, receives a history of four logged levels, then reports 60. Settle
        // lets those updates reach the app before the screen opens.
        Host.connect(app, "Britetix Halo Smart", 80);
        Host.history(app, "100@40,90@30,80@20,70@10");
        Host.companion.setBattery(60);
        Host.settle();

        BatteryDetailsActivity details = openFromBatteryBar(main);
        // 17 h talk, 15 h music and 22 days standby at 60 %.
        assertEquals("10 hours", text(details, R.id.battery_time_talk_value));
        // The asserted times are those full times taken at 0.6: 17 × 0.6 = 10.2 shows as 10, 15 ×
        // 0.6 = 9, and 22 × 0.6 = 13.2 shows as 13.
        assertEquals("9 hours", text(details, R.id.battery_time_music_value));
        assertEquals("13 days", text(details, R.id.battery_time_standby_value));
        BatteryGraphView graph = details.findViewById(R.id.graphview);
        float[] points = graph.pointSet.points;
        // The last graph point is the current level as a fraction, so 60 % gives 0.6.
        assertEquals(0.6f, points[points.length - 1], 0.001f);
        assertTrue(graph.getWidth() > 0);
        // While records exist, the suggestion row is visible and its text begins with the fixed
        // phrase.
        assertEquals(View.VISIBLE, details.findViewById(R.id.battery_time_recharge_suggestion).getVisibility());
        assertTrue(text(details, R.id.battery_time_recharge_suggestion_value).startsWith("Recharge before"));

        // No records: an empty graph and no estimate.
        AssistApp.instance().dbDeviceRepository().battery().deleteAll(Host.companion.state().bluetoothAddress);
        // Reopening from the same main screen reads the emptied records; the first details screen
        // is left as it is.
        details = openFromBatteryBar(main);
        graph = details.findViewById(R.id.graphview);
        // Even with no points the graph still gets a width, and the suggestion is removed with
        // GONE rather than left visible.
        assertEquals(0, graph.pointSet.points.length);
        assertTrue(graph.getWidth() > 0);
        assertEquals(View.GONE, details.findViewById(R.id.battery_time_recharge_suggestion).getVisibility());
    }
}
