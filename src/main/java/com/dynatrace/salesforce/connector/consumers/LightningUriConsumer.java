/*
 * Converts each streamed event map into a LightningUri model and submits it to the connector from
 * DynatraceConnector.getDynatraceConnector(). The model is built first, so a map the constructor
 * rejects never reaches process.
 */
package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.LightningUri;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LightningUriConsumer implements OpenKitConsumer {

    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));

        try {
            LightningUri lightningUri = new LightningUri(event);
            DynatraceConnector.getDynatraceConnector().process(lightningUri);
        } catch (Exception ex) {
            // Failures are logged at warn with message, stack trace and the throwable itself, then
            // dropped, so no Exception escapes accept.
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
