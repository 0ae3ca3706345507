/*
 * Tests the registration prompt on connecting an Eclipse. connectPrompts clears the notification,
 * connects and disconnects, then reports whether a notification with the address's hash as its id
 * was posted. lastPromptHoursAgo rewrites the stored record's last-prompt time and keeps its count
 * and registered flag, so time moves without waiting. setUp and tearDown give each test a
 * companion, a created main screen and running services, and empty the device database afterwards.
 */
package com.britetix.assist.registration;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The registration prompt's rules on connect: at most 3 prompts, 72 h apart, none once registered. */
@RunWith(RobolectricTestRunner.class)
public class ProductRegistrationModuleTest
{
    /** The Eclipse's Bluetooth address, as Host.connect gives it. */
    private static final String ADDRESS = "00:11:22:33:44:0B";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test reads and writes product records through this repository and expects the app to see
     * them on connect.
     */
    private final PreferenceProductRepository products = new PreferenceProductRepository();

    @Before
    public void setUp()
    {
        Host.installCompanion(app, 1);
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
    }

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        DeviceDbHelper.instance().delete();
    }

    /** Whether the Eclipse's connecting brings up the registration prompt. */
    private boolean connectPrompts()
    {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first ensures that a notification found afterwards was posted by this
        // connect, not left over from an earlier one.
        notifications.cancel(ADDRESS.hashCode());
        Host.connect(app, "Britetix Eclipse", 80);
        // Disconnecting inside the helper leaves each call in the same state, so calls can be
        // chained.
        Host.disconnect(app);
        return shadowOf(notifications).getNotification(ADDRESS.hashCode()) != null;
    }

    /** The stored prompt record, with the last prompt that many hours back. */
    private void lastPromptHoursAgo(long hours)
    {
        // Only the date changes: timesShown and the registered flag are carried over as stored.
        Product product = products.getProduct(ADDRESS);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours));
        products.saveProduct(ADDRESS, new Product(then, product.timesShown(), product.isRegistered()));
    }

    @Test
    public void promptsAgainOnlyAfter72HoursAndAtMostThreeTimes()
    {
        // Trace: the first connect prompts (1 shown) and a second right away does not. At 71 h
        // there is still nothing. At 72 h it prompts (2 shown) and at 72 h again (3 shown). At
        // 1000 h no fourth prompt comes.
        assertTrue(connectPrompts());
        assertFalse(connectPrompts());
        lastPromptHoursAgo(71);
        assertFalse(connectPrompts());
        lastPromptHoursAgo(72);
        assertTrue(connectPrompts());
        lastPromptHoursAgo(72);
        assertTrue(connectPrompts());
        lastPromptHoursAgo(1000);
        assertFalse(connectPrompts());
    }

    @Test
    public void neverPromptsOnceRegistered()
    {
        // The record is marked registered before any connect, so the first connect, which would
        // otherwise prompt, stays silent.
        Product product = products.getProduct(ADDRESS);
        product.register();
        products.saveProduct(ADDRESS, product);
        assertFalse(connectPrompts());
    }
}
