package com.dynatrace.openkit.protocol;

/**
 * Constants shared by the protocol layer. OPENKIT_VERSION and AGENT_TECHNOLOGY_TYPE are sent to
 * the server, so changing them changes what the server sees from this client.
 */
public class ProtocolConstants {

    /**
     * The OpenKit protocol version the OpenKit implements.
     */
    public static final int PROTOCOL_VERSION = 3;

    /**
     * The constant for Dynatrace/Appmon as platform type.
     */
    public static final int PLATFORM_TYPE_OPENKIT = 1;

    /**
     * The agent technology type transferred to AppMon / CWA in order to distinguish between various OpenKit
     * implementation types.
     */
    public static final String AGENT_TECHNOLOGY_TYPE = "okjava";

    /**
     * The version of this OpenKit implementation.
     * This version number is transmitted with every beacon information to notify the server that the supplied
     * behavior of this client might not align with new provided server communication APIs.
     */
    public static final String OPENKIT_VERSION = "8.208.20200";

    /**
     * The Error technology type that is to be reported
     */
    public static final String ERROR_TECHNOLOGY_TYPE = "c";

    /**
     * Response type
     */
    public static final String RESPONSE_TYPE = "json";
}
