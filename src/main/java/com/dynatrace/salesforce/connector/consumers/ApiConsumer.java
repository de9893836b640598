/*
 * Turns each raw streamed event map into an Api model and hands it to the process method of the
 * connector returned by DynatraceConnector.getDynatraceConnector(); every map is logged at debug
 * level first.
 */
package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.Api;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiConsumer implements OpenKitConsumer {
    
    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));

        try {
            Api api = new Api(event);
            DynatraceConnector.getDynatraceConnector().process(api);
        } catch (Exception ex) {
            // Any Exception from building the model or from processing ends here: it is logged at
            // warn with the map and stack trace, and accept returns normally to its caller.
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
