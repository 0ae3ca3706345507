/*
 * Shows the app's log file as a list of entries and can send it by mail. On create, the file is
 * read line by line, the lines are regrouped into entries newest first by LogPresenter, and the
 * result is shown in a ListView. Tapping an entry copies its text to the clipboard. The mail
 * action attaches the log file, when there is one, and puts debug info in the message body.
 */
package com.britetix.assist.screen.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.assist.diagnostics.DebugInfo;
import com.britetix.assist.diagnostics.FileLogger;
import com.britetix.assist.diagnostics.Logg;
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
    private ListView viewLogEntries;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_viewer);
        // The layout must contain a ListView with this id, since the result is cast to ListView.
        viewLogEntries = (ListView) ViewUtils.findTypedViewById(this, R.id.log_entries);

        final List<String> logEntries = getReformattedLogEntries();

        final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this,
                R.layout.logviewer_item, logEntries);
        viewLogEntries.setAdapter(listAdapter);

        viewLogEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // Assumes each row view is a TextView, which holds only if the item layout's root
                // is one. The text is trimmed before copying.
                final String logItem = ((TextView) view).getText().toString().trim();
                // Uses the older text-only clipboard API, which is why the deprecation warning is
                // suppressed above.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(logItem);
                Toast.makeText(LogViewActivity.this, "Log item copied to clipboard.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onMailLogButton(View v) {
        sendLog();
    }

    private List<String> getReformattedLogEntries() {
        return presenter.present(tryGetLatestLogEntries());
    }

    /**
     * With no log file this returns an empty list, so the screen shows nothing. The placeholder
     * line is added only when a file exists but no lines were read.
     */
    private List<String> tryGetLatestLogEntries() {
        final ArrayList<String> logEntries = new ArrayList<String>();
        final File logFile = FileLogger.tryGetLogFile(this);
        if (null != logFile) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(logFile)));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    logEntries.add(line);
                }
            } catch (final Exception e) {
                Logg.e(TAG, "Failed to read log file", e);
            } finally {
                // The reader is closed whenever it was opened, and a close failure is only logged.
                try {
                    if (null != bufferedReader) {
                        bufferedReader.close();
                    }
                } catch (final IOException e) {
                    Logg.e(TAG, "Failed to close log file", e);
                }
            }
            if (logEntries.isEmpty()) {
                logEntries.add("Log file is empty!");
            }
        }
        return logEntries;
    }

    private void sendLog() {
        Logg.i(TAG, "Sending logfile mail");
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Britetix Assist (Android) LogFile");
        intent.putExtra(Intent.EXTRA_TEXT, new DebugInfo(this).toString());
        // The message/rfc822 type steers the chooser toward mail apps.
        intent.setType("message/rfc822");

        final File sendFile = FileLogger.tryGetLogFile(this);
        if (null != sendFile) {
            // The log is attached as a file Uri only when a log file exists; otherwise the mail
            // carries just the debug text.
            final Uri file = Uri.fromFile(sendFile);
            intent.putExtra(Intent.EXTRA_STREAM, file);
        }

        startActivity(Intent.createChooser(intent, "Send Britetix Assist LogFile"));
    }

    /**
     * A single presenter per activity; it keeps no state between calls apart from its compiled
     * pattern.
     */
    private final LogPresenter presenter = new LogPresenter();
    private static final String TAG = "LogViewActivity";
}
