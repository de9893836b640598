package com.dynatrace.openkit.api;

/**
 * A web request traced on an action.
 */
public interface WebRequestTracer {

    /**
     * Stops the trace with the request's response code, at the given time in epoch milliseconds.
     */
    void stop(int responseCode, long timestamp);
}
