/*
 * Reads each streamed event map into a Report model and forwards it to the process method of the
 * connector from DynatraceConnector.getDynatraceConnector(), logging the raw map at debug level
 * first.
 */
package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.Report;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportConsumer implements OpenKitConsumer {
    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));

        try {
            Report report = new Report(event);
            DynatraceConnector.getDynatraceConnector().process(report);
        } catch (Exception ex) {
            // Errors from parsing or processing are only logged at warn, with the map, message and
            // stack trace; accept never passes an Exception back to its caller.
            log.warn(
                String.format(
                    "Could not parse the event: %s, error: %s, stacktrace: %s",
                    event,
                    ex.getMessage(),
                    Arrays.toString(ex.getStackTrace())
                ),
                ex);
        }
        
    }

}
