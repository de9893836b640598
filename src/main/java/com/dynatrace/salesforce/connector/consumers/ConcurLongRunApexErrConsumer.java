package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.ConcurLongRunApexErrEvent;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurLongRunApexErrConsumer implements OpenKitConsumer {
    
    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    /**
     * Builds the event model and forwards it. A missing or non-numeric CurrentValue or LimitValue
     * makes the constructor throw. That error and any processing error are only logged.
     */
    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));

        try {
            ConcurLongRunApexErrEvent evt = new ConcurLongRunApexErrEvent(event);
            DynatraceConnector.getDynatraceConnector().process(evt);
        } catch (Exception ex) {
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
