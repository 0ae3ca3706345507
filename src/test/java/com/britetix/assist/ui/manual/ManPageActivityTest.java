/*
 * Checks the two source prefixes that ManPageActivity accepts. A browser-prefixed source makes the
 * activity start a viewer for the address after the prefix and then finish itself. An in-app
 * prefixed source loads that address into the activity's own web view and shows the alternative
 * title in the action bar.
 */
package com.britetix.assist.ui.manual;

import android.app.Application;
import android.content.Intent;

import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The link forms that ManPageActivity takes: in the browser, or in the app under another title. */
@RunWith(RobolectricTestRunner.class)
public class ManPageActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the launch intent with a fixed main title, so only the source and the alternative
     * title differ between the cases; the browser case passes null for the alternative title.
     */
    private Intent page(String source, String altTitle)
    {
        return new Intent(app, ManPageActivity.class).putExtra(ManPage.EXTRA_SOURCE, source)
                .putExtra(ManPage.EXTRA_TITLE, "Legal").putExtra(ManPage.EXTRA_ALT_TITLE, altTitle);
    }

    @Test
    public void browserLinksLeaveTheAppAndInAppLinksLoadHere()
    {
        ManPageActivity browser = Robolectric.buildActivity(ManPageActivity.class, page("link_in_browser@https://www.vendor.example/legal/disclaimer", null)).setup().get();
        assertEquals("https://www.vendor.example/legal/disclaimer", shadowOf(browser).getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());

        ManPageActivity inApp = Robolectric.buildActivity(ManPageActivity.class, page("link_in_app@https://www.vendor.example/legal/disclaimer", "Legal disclaimer")).setup().get();
        assertEquals("https://www.vendor.example/legal/disclaimer", Host.webPage(inApp.findViewById(R.id.webview)));
        assertEquals("Legal disclaimer", inApp.getSupportActionBar().getTitle().toString());
    }
}
