/*
 * Lets Logg hold a logger before configure() supplies the real ones.
 */
package com.britetix.assist.diagnostics;

/**
 * Discards every line.
 */
public final class NoOpLogger implements Logger {

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
    }
}
