package com.britetix.assist.diagnostics;

/**
 * Simple message log used by the service and receiver code. AppLog.msg("Pid", pid) logs "Pid 8197"
 * through Logg, as a debug line, once init(true) has been called.
 */
public final class AppLog {

    private static final String TAG = "AppLog";

    private static volatile boolean enabled = false;

    private AppLog() {
    }

    public static void init(boolean enable) {
        enabled = enable;
    }

    /**
     * Joins the values with single spaces; a null value is written as "null".
     */
    public static void msg(Object... values) {
        if (!enabled || values == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(values[i]);
        }
        Logg.d(TAG, text.toString());
    }
}
