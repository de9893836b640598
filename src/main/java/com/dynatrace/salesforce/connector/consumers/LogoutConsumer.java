/*
 * Wraps each streamed event map in a Logout model and sends it to the connector's process method;
 * a debug line records the map before anything else happens.
 */
package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.Logout;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogoutConsumer implements OpenKitConsumer {
    
    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));

        try {
            Logout logout = new Logout(event);
            DynatraceConnector.getDynatraceConnector().process(logout);
        } catch (Exception ex) {
            // Both steps share one try, so a bad map and a processing failure end the same way: a
            // warn entry with the map and stack trace, and no exception back to the caller.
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
