/*
 * Holds the settings an OpenKit needs and turns them into an OpenKitImpl. The three constructor
 * values are fixed, while each with method overwrites one optional setting and returns the same
 * builder. Calls can therefore be chained, and the last call for a setting wins. build() passes
 * every setting straight to the OpenKitImpl constructor and fills in a trust manager and a logger
 * when none was given.
 */
package com.dynatrace.openkit;

import com.dynatrace.openkit.api.LogLevel;
import com.dynatrace.openkit.api.OpenKit;
import com.dynatrace.openkit.core.OpenKitImpl;
import com.dynatrace.openkit.protocol.ProtocolConstants;
import com.dynatrace.openkit.protocol.ssl.SSLStrictTrustManager;
import com.dynatrace.openkit.util.DefaultLogger;

import javax.net.ssl.X509TrustManager;

/**
 * Collects the settings of an OpenKit and builds it. build() starts its background sender.
 */
public class DynatraceOpenKitBuilder {

    private final String endpointURL;
    private final String applicationID;
    private final long deviceID;
    /**
     * Optional settings start from these defaults, so a builder that sets nothing sends the
     * protocol's agent type and an empty manufacturer and application version.
     */
    private String agentTechnologyType = ProtocolConstants.AGENT_TECHNOLOGY_TYPE;
    private String manufacturer = "";
    private String applicationVersion = "";
    /**
     * Stays null until set; build() then substitutes the defaults, so passing null to
     * withTrustManager or withLogger also brings back the default.
     */
    private X509TrustManager trustManager;
    private DefaultLogger logger;

    public DynatraceOpenKitBuilder(String endpointURL, String applicationID, long deviceID) {
        this.endpointURL = endpointURL;
        this.applicationID = applicationID;
        this.deviceID = deviceID;
    }

    public DynatraceOpenKitBuilder withAgentTechnologyType(String agentTechnologyType) {
        this.agentTechnologyType = agentTechnologyType;
        return this;
    }

    public DynatraceOpenKitBuilder withManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public DynatraceOpenKitBuilder withTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
        return this;
    }

    public DynatraceOpenKitBuilder withLogger(DefaultLogger logger) {
        this.logger = logger;
        return this;
    }

    public DynatraceOpenKitBuilder withApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
        return this;
    }

    /**
     * Each call creates a new OpenKitImpl with its own sender thread, so building twice from one
     * builder gives two independent senders. The default logger writes WARN and ERROR to standard
     * output.
     */
    public OpenKit build() {
        return new OpenKitImpl(endpointURL, applicationID, deviceID, agentTechnologyType, manufacturer, applicationVersion,
                trustManager != null ? trustManager : new SSLStrictTrustManager(),
                logger != null ? logger : new DefaultLogger(LogLevel.WARN));
    }
}
