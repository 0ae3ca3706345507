/*
 * Tests the support menu and provides two helpers that other tests import. tap finds a shown
 * TextView with the given text in an activity's window and clicks it as a user would. next builds
 * the activity the app started next. One test walks from supported devices to a device type to a
 * model and waits for a PDF viewer intent. The other checks the rate-app row's link and that the
 * row loses its highlight after use.
 */
package com.britetix.assist.ui.assistsupport;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.britetix.assist.ui.device.list.DeviceListActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;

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

/** The support menu. */
@RunWith(RobolectricTestRunner.class)
public class AssistSupportActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The user taps the row or the view that shows the text. */
    public static void tap(Activity activity, String text)
    {
        // A frame passes, so that lists lay out their rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // When no shown view matches, the test fails with an AssertionError naming the text.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No " + text + " on the screen");
        View row = view;
        while (!(row.getParent() instanceof AdapterView) && row.getParent() instanceof View) row = (View) row.getParent();
        // List rows are clicked through performItemClick, so the list's item click listener runs
        // with the row's position and id.
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
        }
        // Idling runs the work the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text)
    {
        // Depth-first search that matches only shown views. contentEquals compares by content, so
        // a styled text still matches.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        // The instanceof test in the loop condition makes leaf views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The next activity that the app started, run up to the screen. */
    public static <T extends Activity> T next(Activity from, Class<T> cls)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the app started a different screen than the caller expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @After
    public void tearDown()
    {
        Host.forgetSharedFileRoots();
    }

    @Test
    public void supportedDevicesListTheModelsOfATypeAndOpenTheirManual() throws Exception
    {
        // The manual is opened through Host.startWeb and a PDF viewer set up in Host.
        Host.startWeb();
        Host.setPdfViewer(app, true);
        AssistSupportActivity support = Robolectric.buildActivity(AssistSupportActivity.class).setup().get();
        tap(support, "Supported devices");
        DeviceListActivity devices = next(support, DeviceListActivity.class);
        tap(devices, "Mono headsets");
        tap(devices, "Britetix Eclipse");

        // The viewer intent comes only after work off the main thread. The loop therefore sleeps
        // for real, up to 250 × 20 ms, about 5 s, and idles the looper each round.
        Intent viewer = null;
        for (int i = 0; i < 250 && viewer == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            viewer = shadowOf(devices).getNextStartedActivity();
        }
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets the manual as a PDF whose path ends in the model's name.
        assertTrue(viewer.getData().getPath().endsWith("/Britetix Eclipse.PDF"));
    }

    @Test
    public void rateAppIsHighlightedUntilUsed()
    {
        ActivityController<AssistSupportActivity> controller = Robolectric.buildActivity(AssistSupportActivity.class).setup();
        AssistSupportActivity support = controller.get();
        // The row is found by its string resource, so the test follows whatever text the app
        // shows.
        tap(support, support.getString(R.string.support_feedback_rate_app));
        assertEquals("https://www.vendor.example/nps/jd/feedback?appname=jabraassist_android&appver=2.13.0",
                shadowOf(support).getNextStartedActivity().getDataString());

        // Back from the browser, the row reads as rated and is no longer highlighted.
        controller.pause().resume();
        // Idling applies the changes posted on resume before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is the parent of the text view that now shows the "rate again" text.
        View row = (View) find(support.getWindow().getDecorView(), support.getString(R.string.support_feedback_rate_app_again)).getParent();
        // Reads the colour of the row's background, which must be plain white.
        assertEquals(support.getColor(R.color.white), ((ColorDrawable) row.getBackground()).getColor());
    }
}
