package com.dynatrace.openkit.api;

import java.time.Instant;

/**
 * Entry point that creates sessions and sends their data to the beacon endpoint.
 */
public interface OpenKit {

    /**
     * Waits until the first status request to the endpoint was answered.
     *
     * @param timeoutMillis The longest time to wait.
     * @return true once the endpoint answered, false if the wait ran out first.
     */
    boolean waitForInitCompletion(long timeoutMillis);

    /**
     * Starts a session for one device.
     *
     * @param clientIp The client's IP address.
     * @param version The version reported for the session.
     * @param start The session's start time.
     * @param deviceId The ID of the device the session runs on.
     * @param platform The device's platform.
     * @param browser The browser used.
     * @return The new session.
     */
    Session createSession(String clientIp, String version, Instant start, long deviceId, String platform, String browser);
}
