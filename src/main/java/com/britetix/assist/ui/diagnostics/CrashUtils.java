/*
 * Routes uncaught exceptions from any thread to CrashActivity, but only when the given feature
 * flag is on. The installed handler logs the exception and launches CrashActivity in a new task,
 * with the message and full stack trace as extras. It then ends the process.
 */
package com.britetix.assist.ui.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.features.CrashInterceptFeature;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashUtils {
    private static final String TAG = "CrashActivity";

    public static void wireUnhandledExceptionHandlerToCrashActivityIfFeatureEnabled(Activity activity, CrashInterceptFeature feature) {
        // When the feature is disabled, the current default handler is left untouched.
        if (feature.isEnabled()) {
            wireUnhandledExceptionHandlerToCrashActivity(activity);
        }
    }

    /**
     * Replaces the process-wide default handler. The handler keeps only the application context
     * of the last activity to call this, and launches from it.
     */
    private static void wireUnhandledExceptionHandlerToCrashActivity(final Activity activity) {
        final Context context = activity.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Logg.e(TAG, "Unhandled exception fell through!", ex);

                Intent intent = new Intent(context, CrashActivity.class);

                StringWriter trace = new StringWriter();
                // Printing the stack trace into a StringWriter captures the full trace, including
                // causes, as one string.
                ex.printStackTrace(new PrintWriter(trace));

                // NEW_TASK is set because the launch comes from an application context, not from
                // an activity.
                intent.putExtra("MSG", ex.toString())
                        .putExtra("TRACE", trace.toString())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
                // The process exits right after the launch, and the previous default handler is
                // never called.
                System.exit(0);
            }
        });
    }
}
