/*
 * Checks the rate-product prompt for a Talk 55. connectPrompts backdates the stored first-connect
 * time for the product id, connects the headset and reports whether that id's rate notification
 * was posted. The test passes through 13 days with no prompt and 14 days with a prompt. It then
 * taps the notification, which must open a browser view carrying the headset's details as query
 * parameters. Finally, a connect at 30 days must not prompt again.
 */
package com.britetix.assist.rateproduct;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt 14 days after the first connect, once; its tap opens the feedback page. */
@RunWith(RobolectricTestRunner.class)
public class RateProductPromptSchedulerTest
{
    /**
     * This product id is used both in the preference key and in the notification id.
     */
    private static final int PID = 2445;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        // Deleting the device database keeps devices recorded here from carrying over into other
        // tests.
        DeviceDbHelper.instance().delete();
    }

    /** Whether the Talk 55's connecting, as if first connected that many days ago, brings up the rate prompt. */
    private boolean connectPrompts(long firstConnectDaysAgo)
    {
        // Writes the first-connect time directly under the key the test relies on, so the age is
        // set without waiting. For example, 13 days puts now one day short of the prompt.
        Preferences.setLong("RATED_PRODUCT_FIRST_CONNECT_PREFIX_" + PID, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(firstConnectDaysAgo));
        Host.connect(app, "Britetix Talk 55", 80);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the base plus the product id, so each product's prompt is looked
        // up separately.
        return shadowOf(notifications).getNotification(RateProductNotification.NOTIFICATION_ID_RATE_YOUR_PRODUCT_BASE + PID) != null;
    }

    @Test
    public void promptComesOnce14DaysAfterTheFirstConnectAndOpensTheFeedbackPage()
    {
        Host.installCompanion(app, 1);
        // The main screen is created but not resumed. runServices then starts the services that
        // react to the connect.
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
        assertFalse(connectPrompts(13));
        // Disconnecting first makes the next call a fresh connect.
        Host.disconnect(app);
        assertTrue(connectPrompts(14));

        // Taps the notification found by its title text.
        Host.tapNotification(app, "How do you like your Britetix Talk 55?", null);
        // The tap opens the browser from the application, so the started activity is read from the
        // application's shadow.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        assertEquals("098D", page.getQueryParameter("pid"));
        assertEquals("1.0.0", page.getQueryParameter("firmware"));
        assertEquals("00112233448D", page.getQueryParameter("esn"));
        assertEquals("false", page.getQueryParameter("skipProdReg"));

        Host.disconnect(app);
        // Even at 30 days no prompt comes, because it has already been shown once.
        assertFalse(connectPrompts(30));
    }
}
