/*
 * Exercises the manuals list under Robolectric. setUp starts Host's web server and builds the
 * activity, and each test taps a model's row by its visible text. With a PDF viewer present, the
 * downloaded file is handed to the viewer through a content URI. With no viewer, a store search is
 * offered. With the web set down, a toast names the manual. tearDown brings the web back up and
 * calls Host.forgetSharedFileRoots, so the next test starts from the same state.
 */
package com.britetix.assist.ui.manuals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.Web;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import static com.britetix.assist.ui.assistsupport.AssistSupportActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A model's manual downloaded from the vendor's site and handed to a PDF viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ManualsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ManualsActivity manuals;

    @Before
    public void setUp()
    {
        Host.startWeb();
        manuals = Robolectric.buildActivity(ManualsActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        Web.setDown(false);
        Host.forgetSharedFileRoots();
    }

    /** Lets the download run until the app starts a viewer or shows a toast. */
    private Intent awaitDownload() throws InterruptedException
    {
        // Polls up to 250 times at 20 ms each, about 5 seconds, because the download runs off the
        // main thread. A shown toast ends the loop early and yields null, which is how the failure
        // test tells a failed download from a started viewer.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            // Each pass drains the main looper so that callbacks posted by the download run before
            // the started-activity queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(manuals).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    @Test
    public void manualIsDownloadedAndHandedToThePdfViewer() throws Exception
    {
        Host.setPdfViewer(app, true);
        tap(manuals, "Britetix Eclipse");
        Intent viewer = awaitDownload();

        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The viewer reads the file that the app's FileProvider shares from the download cache.
        assertEquals("content://com.lanvobex.jabraassist.provider/manuals/Britetix%20Eclipse.PDF", viewer.getDataString());
        // ISO-8859-1 maps every byte to exactly one char, so the binary PDF never fails to decode
        // and its header and title text can be matched directly.
        String pdf = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "Britetix Eclipse.PDF").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Britetix Eclipse - User manual)"));
    }

    @Test
    public void withoutAViewerAStoreSearchIsOffered() throws Exception
    {
        // No viewer is registered in this test, so the tap opens a dialog instead of downloading,
        // and its positive button leads to the store search.
        tap(manuals, "Britetix Eclipse");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://search?q=PDF", shadowOf(manuals).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedDownloadSaysWhichManual() throws Exception
    {
        Host.setPdfViewer(app, true);
        Web.setDown(true);
        tap(manuals, "Britetix Steel");
        assertNull(awaitDownload());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Britetix Steel"));
    }
}
