/*
 * Accepts one raw event map per call, builds a ListView model from it and forwards that model to
 * the connector's process method, logging each map at debug level first.
 */
package com.dynatrace.salesforce.connector.consumers;

import com.dynatrace.salesforce.connector.DynatraceConnector;
import com.dynatrace.salesforce.connector.models.ListView;

import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListViewConsumer implements OpenKitConsumer {
    
    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        // String.format runs before log.debug checks the level, so the whole map is rendered to
        // text even when debug is off.
        log.debug(String.format("accept(%s)", event));

        try {
            ListView listView = new ListView(event);
            DynatraceConnector.getDynatraceConnector().process(listView);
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
