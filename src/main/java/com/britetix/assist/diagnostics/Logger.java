package com.britetix.assist.diagnostics;

/**
 * A destination for log lines. The priority is one of the android.util.Log constants (Log.VERBOSE
 * ... Log.ERROR); the throwable may be null.
 */
public interface Logger {
    void log(int priority, String tag, String message, Throwable throwable);
}
