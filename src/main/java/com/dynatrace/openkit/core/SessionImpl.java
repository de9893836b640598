/*
 * Gives each session its own action counter and queues session-level records straight away. Action
 * records, by contrast, wait inside ActionImpl until the action is left.
 */
package com.dynatrace.openkit.core;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.openkit.api.Session;
import com.dynatrace.openkit.providers.TimingProvider;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

public class SessionImpl implements Session {

    private final BeaconSender beaconSender;
    private final TimingProvider timingProvider;
    private final long sessionId;
    /**
     * Action IDs count from 1 within each session; together with the session ID they identify an
     * action.
     */
    private final AtomicLong lastActionId = new AtomicLong();

    SessionImpl(BeaconSender beaconSender, TimingProvider timingProvider, long sessionId) {
        this.beaconSender = beaconSender;
        this.timingProvider = timingProvider;
        this.sessionId = sessionId;
    }

    @Override
    public void identifyUser(String userTag, long timestamp) {
        // Queued immediately, so the tag can reach the endpoint before actions that were entered
        // earlier but left later.
        beaconSender.add(BeaconSender.record("identifyUser", "session", sessionId, "tag", userTag, "time", timestamp));
    }

    @Override
    public Action enterAction(String actionName, long timestamp) {
        // Nothing is queued on entering; the start time is kept for the action's record at leave
        // time.
        return new ActionImpl(beaconSender, sessionId, lastActionId.incrementAndGet(), actionName, timestamp);
    }

    @Override
    public void end() {
        // Uses the shared timing provider's clock in epoch milliseconds, which OpenKitTest checks
        // against the wall clock.
        endAt(timingProvider.provideTimestampInMilliseconds());
    }

    @Override
    public void end(Instant endTime) {
        endAt(endTime.toEpochMilli());
    }

    private void endAt(long timestamp) {
        beaconSender.add(BeaconSender.record("sessionEnd", "session", sessionId, "time", timestamp));
    }
}
