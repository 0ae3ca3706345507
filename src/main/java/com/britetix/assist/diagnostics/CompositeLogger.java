package com.britetix.assist.diagnostics;

/**
 * Passes every line to each of the given loggers, in the order given.
 */
public final class CompositeLogger implements Logger {

    private final Logger[] loggers;

    public CompositeLogger(Logger... loggers) {
        this.loggers = loggers;
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        for (Logger logger : loggers) {
            logger.log(priority, tag, message, throwable);
        }
    }
}
