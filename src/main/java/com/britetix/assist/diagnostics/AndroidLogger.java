/*
 * Sends each line to logcat through Log.println at the given priority, appending the throwable's
 * stack trace to the message text when one is passed.
 */
package com.britetix.assist.diagnostics;

import android.util.Log;

/**
 * Writes to the Android log (logcat).
 */
public final class AndroidLogger implements Logger {

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, message);
    }
}
