/*
 * Abstract contract shared by event models: identity, client and event-time getters, plus
 * reportProperties, which writes each model's values onto an OpenKit Action, with user details
 * optional.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;

import java.time.Instant;

public abstract class Event {
    public abstract String getLoginKey();
    public abstract String getSourceIp();
    public abstract String getPlatform();
    public abstract String getBrowser();
    public abstract Instant getEventDate();
    public abstract String getUsername();
    public abstract String getUserId();
    public abstract void reportProperties(Action action, boolean includeUserInformation);
}
