/*
 * Creates a Uri model from each streamed event map and gives it to the connector's process method,
 * after first logging the map at debug level.
 */
package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.Uri;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UriConsumer implements OpenKitConsumer {
    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));
        
        try {
            Uri uri = new Uri(event);
            DynatraceConnector.getDynatraceConnector().process(uri);
        } catch (Exception ex) {
            // Whatever Exception the constructor or process throws is logged at warn together with
            // the event and stack trace and then swallowed, so accept completes either way.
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
