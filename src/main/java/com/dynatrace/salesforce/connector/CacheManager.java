/*
 * A timer task that asks the connector singleton to end and remove sessions idle longer than the
 * configured age. It runs on the timer thread that the connector starts.
 */
package com.dynatrace.salesforce.connector;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheManager extends TimerTask {
	private static final Logger log = LogManager.getLogger("dynatrace-connector");
	/**
	 * Parsed once when the class loads; a non-numeric value throws NumberFormatException there,
	 * and the class fails to load.
	 */
	private static final long maxSessionAgeMinutes = Long.parseLong(Main.getEnvironmentVariableOrExit("DYNATRACE_MAX_SESSION_AGE_MINUTES"));

	@Override
	public void run() {
		log.info("Starting session cache cleanup");
		DynatraceConnector dynatraceConnector = DynatraceConnector.getDynatraceConnector();
		// With an age of 60 minutes, a run at 12:00 removes entries last modified before 11:00.
		Instant maxCacheAge = Instant.now().minus(maxSessionAgeMinutes, ChronoUnit.MINUTES);
		int deletedEntries = dynatraceConnector.deleteOldCacheEntries(maxCacheAge);
		log.info(String.format("Deleted %s entries from the cache", deletedEntries));
	}
}
