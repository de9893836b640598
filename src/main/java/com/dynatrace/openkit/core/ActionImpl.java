/*
 * Turns each report on one action into a tab-separated line through BeaconSender.record. Every
 * line is tagged with the session ID and the action ID that SessionImpl assigned. The start time
 * given to enterAction is kept only for the action's own record, which is built at leave time
 * together with the end time.
 */
package com.dynatrace.openkit.core;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.openkit.api.WebRequestTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its values and web requests until it is left, then hands them to the sender after the
 * action's own record.
 */
public class ActionImpl implements Action {

    private final BeaconSender beaconSender;
    private final long sessionId;
    private final long actionId;
    private final String name;
    private final long start;
    private final List<String> records = new ArrayList<>();

    ActionImpl(BeaconSender beaconSender, long sessionId, long actionId, String name, long start) {
        this.beaconSender = beaconSender;
        this.sessionId = sessionId;
        this.actionId = actionId;
        this.name = name;
        this.start = start;
    }

    /**
     * Shared by the three overloads. The type string names the overload, and String.valueOf prints
     * the boxed value, so a long 7 becomes value=7 and a double 2.5 becomes value=2.5.
     */
    private Action value(String valueName, String type, Object value, long timestamp) {
        records.add(BeaconSender.record("value", "session", sessionId, "action", actionId, "key", valueName,
                "type", type, "value", value, "time", timestamp));
        return this;
    }

    @Override
    public Action reportValue(String valueName, String value, long timestamp) {
        return value(valueName, "string", value, timestamp);
    }

    @Override
    public Action reportValue(String valueName, long value, long timestamp) {
        return value(valueName, "long", value, timestamp);
    }

    @Override
    public Action reportValue(String valueName, double value, long timestamp) {
        return value(valueName, "double", value, timestamp);
    }

    @Override
    public WebRequestTracer traceWebRequest(String url, long timestamp) {
        // WebRequestTracer has one method, so a lambda serves as the tracer. Nothing is recorded
        // until stop is called; the record then pairs this call's URL and start time with stop's
        // end time and response code.
        return (responseCode, end) -> records.add(BeaconSender.record("webRequest", "session", sessionId, "action", actionId,
                "url", url, "start", timestamp, "end", end, "responseCode", responseCode));
    }

    @Override
    public void leaveAction(long timestamp) {
        // The action record is queued before the buffered ones, which gives the order the tests
        // expect: action first, then its values.
        beaconSender.add(BeaconSender.record("action", "session", sessionId, "action", actionId, "name", name,
                "start", start, "end", timestamp));
        records.forEach(beaconSender::add);
    }
}
