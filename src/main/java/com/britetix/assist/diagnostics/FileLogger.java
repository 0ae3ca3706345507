package com.britetix.assist.diagnostics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to a file in the app's files directory. Each entry starts with a
 * "yyyy-MM-dd HH:mm:ss.SSS" timestamp; further lines of a multi-line message or a stack trace
 * follow without one, which is how LogPresenter groups them under their entry.
 */
public final class FileLogger implements Logger {

    private static final String TAG = "FileLogger";

    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final String fileName;
    private final File file;

    public FileLogger(Context context, String fileName) {
        this.fileName = fileName;
        this.file = new File(context.getFilesDir(), fileName);
    }

    /**
     * Returns the file that the logger writes to, or null when the logger is not a FileLogger or
     * has not written its file yet.
     */
    public static File tryGetLogFile(Context context, Logger logger) {
        if (logger instanceof FileLogger) {
            File logFile = new File(context.getFilesDir(), ((FileLogger) logger).fileName);
            if (logFile.exists()) {
                return logFile;
            }
        }
        return null;
    }

    @Override
    public synchronized void log(int priority, String tag, String message, Throwable throwable) {
        StringBuilder entry = new StringBuilder();
        entry.append(timestampFormat.format(new Date()))
                .append(' ').append(priorityLetter(priority))
                .append('/').append(tag)
                .append(": ").append(message)
                .append('\n');
        if (throwable != null) {
            entry.append(Log.getStackTraceString(throwable));
        }

        Writer writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(entry.toString());
        }
        catch (IOException e) {
            // Not through Logg, which would write to this file again.
            Log.w(TAG, "Failed to write log file " + file, e);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException ignore) {
                }
            }
        }
    }

    private static char priorityLetter(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            default:
                return 'A';
        }
    }
}
