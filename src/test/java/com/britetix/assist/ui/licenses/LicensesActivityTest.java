/*
 * Opens the licences list, taps two entries by their labels and reads the web page each one opens
 * in ManPageActivity, checking that both show Apache License 2.0 text.
 */
package com.britetix.assist.ui.licenses;

import com.britetix.assist.ui.manual.ManPageActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.britetix.assist.ui.assistsupport.AssistSupportActivityTest.next;
import static com.britetix.assist.ui.assistsupport.AssistSupportActivityTest.tap;
import static org.junit.Assert.assertTrue;

/** The open-source licences list and each licence's text. */
@RunWith(RobolectricTestRunner.class)
public class LicensesActivityTest
{
    @Test
    public void eachListedLicenceOpensItsText()
    {
        // tap() and next() come from AssistSupportActivityTest: the first clicks the row with that
        // label, the second builds the screen the list started.
        LicensesActivity licences = Robolectric.buildActivity(LicensesActivity.class).setup().get();

        tap(licences, "Google Play Services");
        String notice = Host.webPage(next(licences, ManPageActivity.class).findViewById(R.id.webview));
        // The Play services notice has to name its libraries as well as the licence.
        assertTrue(notice.contains("Google Play services Base and Location") && notice.contains("Apache License, Version 2.0"));

        tap(licences, "HelloCharts");
        String apache = Host.webPage(next(licences, ManPageActivity.class).findViewById(R.id.webview));
        // The HelloCharts entry shows the bare licence text, so the page begins with it.
        assertTrue(apache.startsWith("Apache License, Version 2.0 Licensed under the Apache License"));
    }
}
