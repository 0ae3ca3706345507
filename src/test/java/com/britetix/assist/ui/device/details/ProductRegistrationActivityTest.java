/*
 * Walks product registration from the notification posted when a headset connects, through the
 * registration form, to the upload and its result. formFromPrompt calls Host.startWeb, connects a
 * headset and taps the notification's action to get the form. fill types the three fields; send
 * taps send and then pumps work until a toast appears. One test checks an accepted upload and one
 * a failed upload with the server set down. The third checks the form's enabling rule, built
 * straight from its start intent with no prompt or server.
 */
package com.britetix.assist.ui.device.details;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.britetix.assist.db.device.DeviceDbHelper;
import com.britetix.assist.registration.PreferenceProductRepository;
import com.britetix.assist.ui.start.MainActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.Web;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The registration prompt on connect, its form, the upload to the registration server and the result. */
@RunWith(RobolectricTestRunner.class)
public class ProductRegistrationActivityTest
{
    /** The Eclipse's Bluetooth address, as Host.connect gives it. */
    private static final String ADDRESS = "00:11:22:33:44:0B";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Web.setDown is a static switch, so it is reset before anything else for the next test.
        // The device database is deleted last, after the disconnect and stop.
        Web.setDown(false);
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        DeviceDbHelper.instance().delete();
    }

    /** The form that the prompt's "Register now" opens when the Eclipse connects. */
    private ProductRegistrationActivity formFromPrompt()
    {
        Host.startWeb();
        Host.installCompanion(app, 1);
        // The main screen is only created, never resumed, before services run and the headset
        // connects.
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
        Host.connect(app, "Britetix Eclipse", 80);
        Host.tapNotification(app, "Register your Britetix Eclipse", "Register now");
        // The notification action starts the form through the application, so the intent is read
        // from the app's shadow, not from an activity's.
        Intent form = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ProductRegistrationActivity.class, form).setup().get();
    }

    private static void fill(ProductRegistrationActivity form, String first, String last, String mail)
    {
        ((EditText) form.findViewById(R.id.first_name_edit_text)).setText(first);
        ((EditText) form.findViewById(R.id.last_name_edit_text)).setText(last);
        ((EditText) form.findViewById(R.id.email_edit_text)).setText(mail);
    }

    /** Sends the form and lets the upload run until the form shows its result. */
    private static void send(ProductRegistrationActivity form) throws InterruptedException
    {
        form.findViewById(R.id.send_button).performClick();
        // Polls at most 250 times with 20 ms sleeps, about 5 s in all. It stops at the first
        // toast, since both outcomes end in one. Settle runs before each sleep so the reply can be
        // handled.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
            Host.settle();
            Thread.sleep(20);
        }
    }

    @Test
    public void promptOpensTheFormAndTheAcceptedRegistrationMarksTheProductRegistered() throws Exception
    {
        ProductRegistrationActivity form = formFromPrompt();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The prompt notification uses the address's hash code as its id, and tapping its action
        // has removed it.
        assertNull(shadowOf(notifications).getNotification(ADDRESS.hashCode()));

        fill(form, "Ann", "Lee", "ann@mail.example");
        send(form);

        assertEquals(app.getString(R.string.reg_product_registered), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // A new repository reads the stored flag, so the result is what was saved for the address,
        // not state held by the form.
        assertTrue(new PreferenceProductRepository().getProduct(ADDRESS).isRegistered());
        List<String> received = Host.registrationServer.registrations;
        // The last received body is read, because the list may hold bodies from earlier uploads.
        JSONObject registration = new JSONObject(received.get(received.size() - 1));
        // The serial number is the Bluetooth address with its colons removed. The pid 11 matches
        // the "11" that getStartIntent takes in the third test.
        assertEquals("00112233440B", registration.getString("serialNumber"));
        assertEquals(11, registration.getInt("pid"));
        assertEquals("Lee", registration.getString("lastName"));
    }

    @Test
    public void withTheServerDownTheRegistrationFailsAndTheFormStaysForAnotherTry() throws Exception
    {
        ProductRegistrationActivity form = formFromPrompt();
        fill(form, "Ann", "Lee", "ann@mail.example");
        // The server goes down after the form is filled but before sending, so only the upload
        // fails.
        Web.setDown(true);
        send(form);

        assertEquals(app.getString(R.string.reg_request_failed_alert_a), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertFalse(new PreferenceProductRepository().getProduct(ADDRESS).isRegistered());
        // Send is enabled again after the failure, so the same filled form can be sent once more.
        assertTrue(form.findViewById(R.id.send_button).isEnabled());
    }

    @Test
    public void formCanBeSentOnlyWithBothNamesAndAValidEmail()
    {
        ProductRegistrationActivity form = Robolectric.buildActivity(ProductRegistrationActivity.class,
                ProductRegistrationActivity.getStartIntent(app, ADDRESS, "11")).setup().get();
        // Setting text changes the button at once, with no settle, so the rule runs as each field
        // changes.
        fill(form, "Ann", "", "ann@mail.example");
        assertFalse(form.findViewById(R.id.send_button).isEnabled());
        // A first name of a single space counts as empty, so whitespace alone never passes the
        // name rule.
        fill(form, " ", "Lee", "ann@mail.example");
        assertFalse(form.findViewById(R.id.send_button).isEnabled());
        // An email with no dot after the @ is refused. The last fill enables the button only
        // because all three rules hold at once.
        fill(form, "Ann", "Lee", "ann@mail");
        assertFalse(form.findViewById(R.id.send_button).isEnabled());
        fill(form, "Ann", "Lee", "ann@mail.example");
        assertTrue(form.findViewById(R.id.send_button).isEnabled());
    }
}
