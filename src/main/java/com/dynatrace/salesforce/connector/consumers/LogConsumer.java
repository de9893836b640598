/*
 * Only logs each incoming event map at debug level; it builds no model and sends nothing to the
 * connector.
 */
package com.dynatrace.salesforce.connector.consumers;

import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogConsumer implements Consumer<Map<String, Object>>{

    private static final Logger log = LogManager.getLogger("dynatrace-connector");

    @Override
    public void accept(Map<String, Object> event) {
        log.debug(String.format("accept(%s)", event));
    }
    
}
