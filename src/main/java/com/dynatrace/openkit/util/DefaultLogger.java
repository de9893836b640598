/*
 * The named methods filter by level, and log() does the formatting, so the level check and the
 * output format are separate steps. warning, info and debug pass no Throwable, so only error can
 * print a stack trace.
 */
package com.dynatrace.openkit.util;

import com.dynatrace.openkit.api.LogLevel;

import java.io.PrintStream;
import java.time.Instant;

/**
 * Writes the messages at or above its level to a stream, standard out unless another is given.
 * Subclasses can send them elsewhere by overriding {@link #log(LogLevel, String, Throwable)}.
 */
public class DefaultLogger {

    private final LogLevel logLevel;
    private final PrintStream outputStream;

    public DefaultLogger(LogLevel logLevel) {
        // With no stream given, messages go to System.out.
        this(logLevel, System.out);
    }

    public DefaultLogger(LogLevel logLevel, PrintStream outputStream) {
        this.logLevel = logLevel;
        this.outputStream = outputStream;
    }

    public void error(String message, Throwable t) {
        logIfEnabled(LogLevel.ERROR, message, t);
    }

    public void warning(String message) {
        logIfEnabled(LogLevel.WARN, message, null);
    }

    public void info(String message) {
        logIfEnabled(LogLevel.INFO, message, null);
    }

    public void debug(String message) {
        logIfEnabled(LogLevel.DEBUG, message, null);
    }

    private void logIfEnabled(LogLevel level, String message, Throwable t) {
        // LogLevel lists the most severe level first, so a lower ordinal is more severe.
        if (level.ordinal() <= logLevel.ordinal()) {
            // Example: a WARN logger has ordinal 1, so DEBUG (3) and INFO (2) are dropped, while
            // WARN (1) and ERROR (0) are written.
            log(level, message, t);
        }
    }

    /**
     * Does no level check of its own. Each message is one line: the current instant, the level,
     * the thread name in brackets, then the message. Records from the sender show
     * OpenKit-BeaconSender as the thread.
     */
    public void log(LogLevel level, String message, Throwable t) {
        outputStream.println(String.format("%s %s [%s] %s", Instant.now(), level, Thread.currentThread().getName(), message));
        if (t != null) {
            t.printStackTrace(outputStream);
        }
    }
}
