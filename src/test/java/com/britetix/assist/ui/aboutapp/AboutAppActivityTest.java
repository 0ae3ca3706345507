/*
 * Opens the about screen with a companion installed at version 3 and checks both version fields.
 * It then uses the support test's tap and next helpers to open the privacy policy page and the
 * licences list.
 */
package com.britetix.assist.ui.aboutapp;

import android.app.Application;
import android.widget.TextView;

import com.britetix.assist.ui.licenses.LicensesActivity;
import com.britetix.assist.ui.manual.ManPageActivity;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.britetix.assist.ui.assistsupport.AssistSupportActivityTest.next;
import static com.britetix.assist.ui.assistsupport.AssistSupportActivityTest.tap;
import static org.junit.Assert.assertEquals;

/** The app's and the companion's versions, the legal pages and the licences list. */
@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsBothVersionsAndOpensThePrivacyPolicyAndTheLicencesList()
    {
        Host.installCompanion(app, 3);
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        // installCompanion(app, 3) shows up as "3.0" in the service version field.
        assertEquals("3.0", ((TextView) about.findViewById(R.id.service_version_text_view)).getText().toString());
        assertEquals("2.13.0", ((TextView) about.findViewById(R.id.assist_version_text_view)).getText().toString());

        tap(about, "Privacy policy");
        ManPageActivity policy = next(about, ManPageActivity.class);
        // Host.webPage reads the address loaded into the policy screen's web view.
        assertEquals("https://www.vendor.example/privacy-policy", Host.webPage(policy.findViewById(R.id.webview)));

        tap(about, "Licenses");
        // next asserts the started activity's class, so this line alone checks that the licences
        // list opened.
        next(about, LicensesActivity.class);
    }
}
