/*
 * Sends OpenKit's log output to log4j instead of the DefaultLogger output. The constructors only
 * hand the level, and the stream if given, to DefaultLogger.
 */
package com.dynatrace.salesforce.connector;

import com.dynatrace.openkit.api.LogLevel;
import com.dynatrace.openkit.util.DefaultLogger;

import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynatraceLogger extends DefaultLogger {
	public final static Logger log = LogManager.getLogger(Main.class);

	public DynatraceLogger(LogLevel logLevel) {
		super(logLevel);
	}

	public DynatraceLogger(LogLevel logLevel, PrintStream outputStream) {
		super(logLevel, outputStream);
	}

	// Maps the OpenKit level to the log4j level of the same name
	@Override
	public void log(LogLevel level, final String message, final Throwable t) {
		// If the level name is unknown, log4j's Level.toLevel falls back to DEBUG.
		log.log(Level.toLevel(level.toString()), message, t);
	}
}
