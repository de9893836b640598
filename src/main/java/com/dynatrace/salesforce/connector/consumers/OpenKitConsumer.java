/*
 * Marker subtype of Consumer over event maps, adding no methods.
 */
package com.dynatrace.salesforce.connector.consumers;

import java.util.Map;
import java.util.function.Consumer;

public interface OpenKitConsumer extends Consumer<Map<String, Object>>{

}
