/*
 * Checks the find-my-headset tile of the main screen: the first tap opens a three-page guide with
 * id "guide_fmj", and paging through it opens the map flow, marked "FMJ". A second tap skips the
 * guide and opens the Play services gate directly. The pager's current page is read back through
 * its FragmentStatePagerAdapter.
 */
package com.britetix.assist.ui.guide;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.britetix.assist.ui.GooglePlayServicesTestActivity;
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

/** The info guides that the main screen's tiles show on first use. */
@RunWith(RobolectricTestRunner.class)
public class GuideFragmentActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
    }

    private static View pageView(GuideFragmentActivity guide)
    {
        // Asks the adapter for the fragment at the pager's current position and returns its view,
        // so the text and arrows of the page being shown are checked.
        return ((FragmentStatePagerAdapter) guide.getViewPager().getAdapter()).getItem(guide.getViewPager().getCurrentItem()).getView();
    }

    @Test
    public void findMyHeadsetTileShowsItsGuideOnceThenGoesStraightToTheMap()
    {
        Host.installCompanion(app, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The services run between create and start, so the connector is bound before the screen
        // becomes visible.
        Host.runServices(app);
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        Host.connect(app, "Britetix Eclipse", 80);

        main.findViewById(R.id.find_my_britetix_view).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("guide_fmj", intent.getStringExtra("guide_id"));
        GuideFragmentActivity guide = Robolectric.buildActivity(GuideFragmentActivity.class, intent).setup().get();
        // Idling the main looper lets the pager fill its pages before the page count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, guide.getViewPager().getAdapter().getCount());
        assertEquals(app.getString(R.string.guide_fmj_title), guide.getSupportActionBar().getTitle().toString());
        for (int page = 1; page <= 3; page++) {
            TextView text = pageView(guide).findViewById(R.id.guide_view_text_03);
            assertEquals(app.getString(page == 1 ? R.string.guide_fmj_text_s1 : page == 2 ? R.string.guide_fmj_text_s2 : R.string.guide_fmj_text_s3),
                    text.getText().toString());
            // The right arrow on the third page closes the guide, so the loop makes three clicks;
            // the one-second idle lets each page change finish.
            pageView(guide).findViewById(R.id.guide_right_arrow).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(guide.isFinishing());
        assertEquals("FMJ", shadowOf(guide).getNextStartedActivity().getStringExtra("STARTED_FROM"));

        // The guide has been seen once, so this tap goes straight to the Play services gate with
        // no guide.
        main.findViewById(R.id.find_my_britetix_view).performClick();
        assertEquals(GooglePlayServicesTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
