package com.dynatrace.openkit.api;

import java.time.Instant;

/**
 * One user's session. Its actions and their values are sent once each action is left.
 */
public interface Session {

    /**
     * Tags the session with the user, at the given time in epoch milliseconds.
     */
    void identifyUser(String userTag, long timestamp);

    /**
     * Opens an action that starts at the given time in epoch milliseconds.
     */
    Action enterAction(String actionName, long timestamp);

    /**
     * Ends the session now.
     */
    void end();

    /**
     * Ends the session at the given time.
     */
    void end(Instant endTime);
}
