/*
 * Opens the quick start guide from the device details hub for a connected headset. It checks that
 * the how-to lines appear as bullets and that a disconnect closes both the guide and the hub. Both
 * controllers are fields so teardown destroys the guide first, then the hub.
 */
package com.britetix.assist.ui.device.details;

import android.app.Application;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick start guide, opened from the device details hub. */
@RunWith(RobolectricTestRunner.class)
public class QuickStartGuideActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DeviceDetailsActivity> details;
    private ActivityController<QuickStartGuideActivity> guide;

    @After
    public void tearDown()
    {
        if (guide != null) guide.pause().stop().destroy();
        if (details != null) details.pause().stop().destroy();
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    @Test
    public void showsTheGuideAsBulletsAndClosesWhenTheHeadsetDisconnects()
    {
        Host.installCompanion(app, 1);
        ActivityController<MainActivity> main = Host.startMainScreen(app);
        Host.connect(app, "Britetix Eclipse", 80);
        main.get().findViewById(R.id.connection_view).performClick();
        details = Robolectric.buildActivity(DeviceDetailsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        details.get().findViewById(R.id.qsg).performClick();
        guide = Robolectric.buildActivity(QuickStartGuideActivity.class, shadowOf(details.get()).getNextStartedActivity()).setup();

        // Each line is its string resource with a "- " prefix, so the expected text is built from
        // the resource rather than fixed.
        assertEquals("- " + app.getString(R.string.device_qsg_answer_call_1),
                ((TextView) guide.get().findViewById(R.id.qsg_howto_answer_call_1)).getText().toString());
        assertEquals("- " + app.getString(R.string.device_qsg_reject_call_2),
                ((TextView) guide.get().findViewById(R.id.qsg_howto_reject_call_2)).getText().toString());

        // No settle or looper idle follows the disconnect, so both screens must already be
        // finishing when the call returns.
        Host.disconnect(app);
        assertTrue(guide.get().isFinishing());
        assertTrue(details.get().isFinishing());
    }
}
