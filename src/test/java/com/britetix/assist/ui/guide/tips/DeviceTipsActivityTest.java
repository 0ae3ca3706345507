/*
 * Opens the tips pages for a connected neckband: main screen, connection tile, device details,
 * then its tips entry. Each step builds the activity from the intent its predecessor started. The
 * name given to Host.connect decides which set of tips opens and on which page it starts. The
 * tests check headers, titles and the arrow labels while paging forward and back, and on which
 * click the screen finishes.
 */
package com.britetix.assist.ui.guide.tips;

import android.app.Application;
import android.widget.TextView;

import com.britetix.assist.ui.device.details.DeviceDetailsActivity;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tips pages of the connected neckband, opened from the device details hub. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTipsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can close both screens; they stay null when a test fails before opening
     * them.
     */
    private ActivityController<DeviceDetailsActivity> details;
    private ActivityController<DeviceTipsActivity> tips;

    @After
    public void tearDown()
    {
        // Closes the screens in the reverse order of opening, then disconnects and stops the
        // services.
        if (tips != null) tips.pause().stop().destroy();
        if (details != null) details.pause().stop().destroy();
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    private DeviceTipsActivity openTips(String bluetoothName)
    {
        Host.installCompanion(app, 1);
        ActivityController<MainActivity> main = Host.startMainScreen(app);
        // The Bluetooth name given here selects which tips and which first page the screen shows.
        Host.connect(app, bluetoothName, 80);
        main.get().findViewById(R.id.connection_view).performClick();
        details = Robolectric.buildActivity(DeviceDetailsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        details.get().findViewById(R.id.tips).performClick();
        tips = Robolectric.buildActivity(DeviceTipsActivity.class, shadowOf(details.get()).getNextStartedActivity()).setup();
        return tips.get();
    }

    private static String text(DeviceTipsActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void haloSmartTipsPageForwardAndBackAndFinishOnTheLastPage()
    {
        DeviceTipsActivity activity = openTips("Britetix Halo Smart");
        assertEquals(app.getString(R.string.tips_audrey_header_1), text(activity, R.id.guide_view_head));
        // On the first page the left arrow reads cancel rather than back.
        assertEquals(app.getString(R.string.map_button_cancel), text(activity, R.id.guide_left_arrow));

        // Six clicks move from page 1 to page 7, the last page, whose right arrow reads finish.
        for (int page = 1; page < 7; page++) activity.findViewById(R.id.guide_right_arrow).performClick();
        assertEquals(app.getString(R.string.tips_audrey_title_7), activity.getSupportActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.pairing_guide_finish_button), text(activity, R.id.guide_right_arrow));

        activity.findViewById(R.id.guide_left_arrow).performClick();
        assertEquals(app.getString(R.string.tips_audrey_header_6), text(activity, R.id.guide_view_head));
        assertEquals(app.getString(R.string.next), text(activity, R.id.guide_right_arrow));

        // From page 6, the first click only moves to page 7; the second click, on the last page,
        // closes the screen.
        activity.findViewById(R.id.guide_right_arrow).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.guide_right_arrow).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void elite25eTipsStartOnTheirOwnFirstPageWhoseCancelCloses()
    {
        DeviceTipsActivity activity = openTips("Britetix Elite 25e");
        // This model's tips begin on the second header, not the first.
        assertEquals(app.getString(R.string.tips_audrey_header_2), text(activity, R.id.guide_view_head));

        // That page's left arrow is its cancel, so it closes the screen instead of going back.
        activity.findViewById(R.id.guide_left_arrow).performClick();
        assertTrue(activity.isFinishing());
    }
}
