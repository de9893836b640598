/*
 * Shares the UTC timestamp format used to write and parse event dates, and maps a key string to a
 * repeatable numeric device ID.
 */
package com.dynatrace.salesforce.connector;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
    private final static Logger log = LogManager.getLogger("dynatrace-connector");
    /**
     * The Z is a literal character, not a parsed offset; withZone(UTC) lets the formatter format
     * an Instant, so epoch millisecond 5 becomes 1970-01-01T00:00:00.005Z.
     */
    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public static Instant stringToInstant(final String text) {
        return LocalDateTime.parse(text, formatter).toInstant(ZoneOffset.UTC);
    }

    public static long calculateDeviceID(final String key) {
        // A name-based UUID of the key's bytes gives the same high 64 bits for the same key on
        // every run.
        final long id = UUID.nameUUIDFromBytes(key.getBytes()).getMostSignificantBits();
        log.info(String.format("Calculated the deviceId '%s' for key '%s'", id, key));
        return id;
    }
}
