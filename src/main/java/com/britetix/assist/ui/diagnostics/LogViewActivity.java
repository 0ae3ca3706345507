/*
 * Shows one of two app log files as a scrollable list, newest entry first, and can mail that file.
 * start packs a LogFile constant into the intent, and onCreate reads it back, loads the file's
 * lines through FileLogger, groups them with LogPresenter and binds them to the list. Tapping an
 * item copies its text to the clipboard. tryGetLogFile maps the constant to a file and serves both
 * the display and the attachment in sendLog.
 */
package com.britetix.assist.ui.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.diagnostics.DebugInfo;
import com.britetix.assist.diagnostics.FileLogger;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.features.CrashInterceptFeature;
import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogViewActivity extends Activity {

    private static final String TAG = "LogViewActivity";
    private static final String INTENT_EXTRA_LOGFILE = "LOGFILE";

    /**
     * Static, so one instance is shared by every LogViewActivity.
     */
    private static final CrashInterceptFeature featureCrashIntercept = new CrashInterceptFeature();

    public static void start(final Context context, final LogFile logFileToOpen) {
        final Intent i = new Intent(context, LogViewActivity.class);
        // Enum constants are Serializable, which is how onCreate reads this back with
        // getSerializableExtra.
        i.putExtra(INTENT_EXTRA_LOGFILE, logFileToOpen);
        context.startActivity(i);
    }

    private final LogPresenter presenter = new LogPresenter();

    private LogFile logFile;
    private ListView viewLogEntries;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashUtils.wireUnhandledExceptionHandlerToCrashActivityIfFeatureEnabled(this, featureCrashIntercept);
        // Null when the activity is started without this extra, for example not through start.
        // tryGetLogFile then switches on null and throws NullPointerException.
        this.logFile = (LogFile) getIntent().getSerializableExtra(INTENT_EXTRA_LOGFILE);
        setContentView(R.layout.log_viewer);
        setTitle(this.logFile + " LOG FILE");

        viewLogEntries = ViewUtils.findTypedViewById(this, R.id.log_entries);

        final List<String> logEntries = getReformattedLogEntries();

        // This ArrayAdapter constructor needs the root of logviewer_item to be a TextView, which
        // the click handler also casts to.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.logviewer_item, logEntries);
        viewLogEntries.setAdapter(adapter);
        viewLogEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final String messageText = ((TextView) view).getText().toString().trim();
                final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Uses the older android.text.ClipboardManager API; setText replaces whatever the
                // clipboard held.
                clipboardManager.setText(messageText);
                Toast.makeText(LogViewActivity.this, "Log item copied to clipboard.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onMailLogButton(final View view) {
        sendLog();
    }

    private List<String> getReformattedLogEntries() {
        final List<String> rawList = tryGetLatestLogEntries();
        return presenter.present(rawList);
    }

    /**
     * Reads the whole file into memory, one entry per line. It returns an empty list when no file
     * is found and a lone placeholder when the file is empty. If reading fails partway, it returns
     * the lines read before the failure, or the placeholder if there were none.
     */
    private List<String> tryGetLatestLogEntries() {
        final List<String> logEntries = new ArrayList<String>();
        final File file = tryGetLogFile();
        if (file != null) {
            BufferedReader br = null;
            try {
                // No charset is given, so the platform default decodes the bytes.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                while ((line = br.readLine()) != null) {
                    logEntries.add(line);
                }
            }
            catch (final Exception e) {
                Logg.e(TAG, "Failed to read log file", e);
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (final IOException e) {
                        Logg.e(TAG, "Failed to close log file", e);
                    }
                }
            }
            if (logEntries.isEmpty())
                logEntries.add("Log file is empty!");
        }
        return logEntries;
    }

    private void sendLog() {
        Logg.i(TAG, "Sending logfile mail");
        // The body carries DebugInfo's text, plus the log file as an attachment when one exists.
        // The message/rfc822 type limits the chooser to apps that handle mail.
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "diagnostics@logs.example"
        });
        i.putExtra(Intent.EXTRA_SUBJECT, "Britetix Assist (Android) LogFile");
        i.putExtra(Intent.EXTRA_TEXT, new DebugInfo(this).toString());
        i.setType("message/rfc822");

        final File file = tryGetLogFile();
        if (file != null) {
            // A content URI from the app's FileProvider: a file URI leaving the app throws.
            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.lanvobex.jabraassist.provider", file));
            // Lets the chosen app read the content URI; without it the receiver cannot open the
            // attachment.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(i, "Send Britetix Assist LogFile"));
    }

    /**
     * Null when FileLogger finds no file for the chosen log. The default branch is unreachable
     * while LogFile has two constants.
     */
    private File tryGetLogFile() {
        File file = null;

        switch (logFile) {
            case BRITETIX_ASSIST:
                file = FileLogger.tryGetLogFile(this, AssistApp.instance().assistLog());
                break;
            case BRITETIX_SERVICE:
                file = FileLogger.tryGetLogFile(this, AssistApp.instance().serviceLog());
                break;
            default:
                break;
        }

        return file;
    }

    public enum LogFile {
        BRITETIX_ASSIST, BRITETIX_SERVICE
    }
}
