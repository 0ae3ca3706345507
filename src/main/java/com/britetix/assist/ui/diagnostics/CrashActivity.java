/*
 * Displays an uncaught exception's message and stack trace, passed as the "MSG" and "TRACE" extras
 * by the handler in CrashUtils, followed by device debug info. The mail button builds a
 * send-multiple email intent whose body repeats the debug info and the trace. Its attachments are
 * the app and service log files, when they can be found, and a chooser lets the user pick the app.
 */
package com.britetix.assist.ui.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.diagnostics.DebugInfo;
import com.britetix.assist.diagnostics.FileLogger;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.R;

import java.io.File;
import java.util.ArrayList;

public final class CrashActivity extends Activity {
    private static final String TAG = "CrashActivity";

    private String message;
    private String trace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before content is set. Its result decides whether
        // the icon drawable is applied.
        boolean leftIconSet = requestWindowFeature(Window.FEATURE_LEFT_ICON); // use this feature to get the magic sad face

        setContentView(R.layout.crash_activity);

        if (leftIconSet) {
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.android_sad);
        }

        setContentView(R.layout.crash_activity);

        // These extras are null if the activity is started without them.
        message = getIntent().getStringExtra("MSG");
        trace = getIntent().getStringExtra("TRACE");

        ((TextView) ViewUtils.findTypedViewById(this, R.id.crash_summary)).setText(message);
        ((TextView) ViewUtils.findTypedViewById(this, R.id.crash_details)).setText(trace + "\n- - - - - - - - - -\n\n" + new DebugInfo(this));
    }

    public void onMailDetailsButton(View view) {
        sendLog();
    }

    private void sendLog() {
        Logg.i(TAG, "Sending crashlog mail");

        String[] recipients = new String[]{"crash.reports@mail.example"};
        // The subject carries the exception's toString, so reports can be told apart by their
        // subject line.
        String subject = "Assist (Android) Crash Log: " + message;

        Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mail.putExtra(Intent.EXTRA_EMAIL, recipients);
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, getMailBody());
        // The message/rfc822 type narrows the chooser to email-capable apps.
        mail.setType("message/rfc822"); // just pick an email app

        ArrayList<Uri> attachments = new ArrayList<>();
        tryAddFileAttachment(attachments, FileLogger.tryGetLogFile(this, AssistApp.instance().assistLog()));
        tryAddFileAttachment(attachments, FileLogger.tryGetLogFile(this, AssistApp.instance().serviceLog()));

        // Attachments are file: URIs, and the list may be empty if neither log file was found.
        mail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

        startActivity(Intent.createChooser(mail, "Send Britetix Assist CrashLog"));
    }

    /**
     * A null file, meaning no log was found, is skipped so the mail can still be sent without it.
     */
    private void tryAddFileAttachment(ArrayList<Uri> attachments, File file) {
        if (file != null) {
            attachments.add(Uri.fromFile(file));
        }
    }

    private String getMailBody() {
        StringBuilder sb = new StringBuilder();
        sb.append(new DebugInfo(this).toString());
        sb.append("\n\n\n").append(trace);
        return sb.toString();
    }
}
