/*
 * Builds a Login model from each streamed event map and passes it to the connector returned by
 * DynatraceConnector.getDynatraceConnector(), after a debug line that records the incoming map.
 */
package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.Login;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginConsumer implements OpenKitConsumer {
    
    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));

        try {
            Login login = new Login(event);
            DynatraceConnector.getDynatraceConnector().process(login);
        } catch (Exception ex) {
            // A construction or processing error is caught, logged at warn with the event and its
            // stack trace, and not rethrown, so the caller sees accept finish normally.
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
