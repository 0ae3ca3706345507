/*
 * Opens the diagnostics screens directly, without going through the main screen, and follows the
 * log files they handle. The first test goes from the diagnostics list to the app log viewer. It
 * then connects a headset so the battery log holds entries, exports and deletes that log, imports
 * it back through the picker, and finally shows a crash report. The second test puts a file logger
 * into the app by reflection and checks that the log is mailed as a content URI the receiving app
 * may read.
 */
package com.britetix.assist.ui.diagnostics;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.FileLogger;
import com.britetix.assist.ui.start.MainActivity;
import com.britetix.assist.util.Action;
import com.lanvobex.jabraassist.Host;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diagnostics screens, opened directly as on a dev build. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsScreensTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        if (HeadsetStatus.getInstance().isConnected()) Host.disconnect(app);
        Host.stopServices();
        Host.forgetSharedFileRoots();
    }

    @Test
    public void logViewerOpensFromDiagnosticsAndTheBatteryLogGoesOutAndBackIn()
    {
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        assertEquals("RELEASE", diagnostics.findPreference(DiagnosticsPreferences.Version.KEY_BUILD_TYPE).getSummary().toString());
        Preference appLog = diagnostics.findPreference(DiagnosticsPreferences.Misc.KEY_LOGS_APP_VIEW);
        ListView list = diagnostics.getListView();
        // The preference is found by identity among the list's items and clicked at its position,
        // with null passed as the row view.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == appLog) list.performItemClick(null, i, i);
        }
        Intent logView = shadowOf(diagnostics).getNextStartedActivity();
        // The started intent names the log file by an enum in the LOGFILE extra, and the viewer is
        // built from that same intent.
        assertEquals(LogViewActivity.LogFile.BRITETIX_ASSIST, logView.getSerializableExtra("LOGFILE"));
        Robolectric.buildActivity(LogViewActivity.class, logView).setup();

        Host.installCompanion(app, 1);
        Robolectric.buildActivity(MainActivity.class).create();
        Host.runServices(app);
        Host.connect(app, "Britetix Halo Smart", 80);
        Host.companion.setBattery(70);
        Host.settle();
        String mac = Host.companion.state().bluetoothAddress;
        BatteryLogViewActivity batteryLog = Robolectric.buildActivity(BatteryLogViewActivity.class,
                BatteryLogViewActivity.startIntent(app, mac, BritetixDevices.HALO_SMART)).setup().get();
        ListView entries = batteryLog.findViewById(R.id.log_entries);
        // By this point two entries are logged for the address, and the second ends in the level
        // 70 set after the connect.
        assertEquals(2, entries.getCount());
        assertTrue(entries.getItemAtPosition(1).toString().endsWith(" : 70"));

        // Export runs before delete, so the picker below has exactly one saved log to offer. new
        // Date(0) asks for every level since the epoch, and that list is empty after the delete.
        batteryLog.onExportButton(null);
        batteryLog.onDeleteButton(null);
        assertTrue(AssistApp.instance().dbDeviceRepository().battery().loggedLevels(mac, new Date(0)).isEmpty());

        // A one-element array lets the anonymous Action set a flag the test reads later, since a
        // captured local must be effectively final.
        final boolean[] imported = {false};
        AlertDialog picker = BatteryLog.createSavedBatteryLogPicker(batteryLog, new Action() {
            @Override
            public void invoke() {
                imported[0] = true;
            }
        });
        picker.show();
        assertEquals(1, picker.getListView().getCount());
        // Choosing the only saved log runs the Action and puts both entries back.
        picker.getListView().performItemClick(null, 0, 0);
        assertTrue(imported[0]);
        assertEquals(2, AssistApp.instance().dbDeviceRepository().battery().loggedLevels(mac, new Date(0)).size());

        // The crash screen shows its MSG extra as the summary; the TRACE extra is passed in but
        // not checked.
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, new Intent(app, CrashActivity.class)
                .putExtra("MSG", "java.lang.IllegalStateException").putExtra("TRACE", "at Foo.bar(Foo.java:1)")).setup().get();
        assertEquals("java.lang.IllegalStateException", crash.<TextView>findViewById(R.id.crash_summary).getText().toString());
    }

    @Test
    public void theMailedLogFileIsContentThatTheMailAppMayRead() throws Exception
    {
        // As on a dev build, the app logs to its file.
        FileLogger logger = new FileLogger(app, "BritetixAssist.log");
        // Reflection writes the logger into the app instance's private assistLog field, so the
        // viewer has a file holding one line to send.
        Field assistLog = AssistApp.class.getDeclaredField("assistLog");
        assistLog.setAccessible(true);
        assistLog.set(AssistApp.instance(), logger);
        logger.log(android.util.Log.INFO, "Test", "headset connected", null);

        LogViewActivity logView = Robolectric.buildActivity(LogViewActivity.class, new Intent(app, LogViewActivity.class)
                .putExtra("LOGFILE", LogViewActivity.LogFile.BRITETIX_ASSIST)).setup().get();
        logView.onMailLogButton(null);
        // The started intent carries the mail intent in EXTRA_INTENT, and the log travels in the
        // mail's EXTRA_STREAM.
        Intent mail = shadowOf(logView).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI under the app's provider authority, and the
        // read-permission flag lets the mail app open it.
        assertEquals("content", log.getScheme());
        assertEquals("com.lanvobex.jabraassist.provider", log.getAuthority());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
