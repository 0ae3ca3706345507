package com.britetix.assist.diagnostics;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lanvobex.jabraassist.BuildConfig;

/**
 * The app's log. Lines go to the app logger; the messages exchanged with the companion service go
 * to the service logger. Both discard everything until configure() is called.
 */
public final class Logg {

    public static final boolean DEBUG = BuildConfig.DEBUG;

    private static final String SERVICE_TAG = "BritetixService";

    private static volatile Logger appLogger = new NoOpLogger();
    private static volatile Logger serviceLogger = new NoOpLogger();

    private Logg() {
    }

    public static void configure(Logger app, Logger service) {
        appLogger = app;
        serviceLogger = service;
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, Object object) {
        log(Log.DEBUG, tag, String.valueOf(object), null);
    }

    public static void d(String tag, String message, Throwable throwable) {
        log(Log.DEBUG, tag, message, throwable);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(Log.WARN, tag, message, throwable);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    /**
     * Logs a message sent to the companion service.
     */
    public static void logBritetixServiceCommand(Message message) {
        serviceLogger.log(Log.INFO, SERVICE_TAG, "Command " + describe(message), null);
    }

    /**
     * Logs a message received from the companion service.
     */
    public static void logBritetixServiceEvent(Message message) {
        serviceLogger.log(Log.INFO, SERVICE_TAG, "Event " + describe(message), null);
    }

    private static void log(int priority, String tag, String message, Throwable throwable) {
        appLogger.log(priority, String.valueOf(tag), String.valueOf(message), throwable);
    }

    /**
     * For example "MSG_GET_IDENT_PID_REPLY (119) arg1=0 arg2=0 {pid=8197}". A code that no
     * constant has is named UNKNOWN.
     */
    private static String describe(Message message) {
        StringBuilder text = new StringBuilder();
        BritetixServiceMessage[] names = BritetixServiceMessage.fromCode(message.what);
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                text.append('/');
            }
            text.append(names[i].name());
        }
        text.append(" (").append(message.what).append(')')
                .append(" arg1=").append(message.arg1)
                .append(" arg2=").append(message.arg2);

        // peekData does not create a Bundle when the message has none.
        Bundle data = message.peekData();
        if (data != null && !data.isEmpty()) {
            text.append(" {");
            boolean first = true;
            for (String key : data.keySet()) {
                if (!first) {
                    text.append(", ");
                }
                first = false;
                text.append(key).append('=').append(data.get(key));
            }
            text.append('}');
        }
        return text.toString();
    }
}
