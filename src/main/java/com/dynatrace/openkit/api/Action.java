/*
 * Declares what a caller can record on one action; ActionImpl keeps it all until leaveAction.
 */
package com.dynatrace.openkit.api;

/**
 * A named step of a session, with the values reported on it and the web requests it made.
 * Timestamps are epoch milliseconds.
 */
public interface Action {

    /**
     * The overloads differ only in the value's type, and each returns an Action, so reports can be
     * chained.
     */
    Action reportValue(String valueName, String value, long timestamp);

    Action reportValue(String valueName, long value, long timestamp);

    Action reportValue(String valueName, double value, long timestamp);

    /**
     * Starts tracing a web request to the given URL at the given time.
     */
    WebRequestTracer traceWebRequest(String url, long timestamp);

    /**
     * Closes the action at the given time and hands it to the sender.
     */
    void leaveAction(long timestamp);
}
