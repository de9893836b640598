/*
 * Turns one URI event map into an immutable record and reports its fields to monitoring. The
 * constructor copies each text field from the map's nested "payload" entry. The getters expose the
 * fields, and platform and browser are always "Unknown". reportProperties sends fourteen named
 * values on an OpenKit Action, all stamped with the event time in epoch milliseconds. The source
 * IP and username are added only when the caller requests user information.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

public class Uri extends Event {
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String eventUuid;
    private final String loginKey;
    private final String message;
    private final String name;
    private final String operation;
    private final String operationStatus;
    private final String queriedEntities;
    private final String recordId;
    private final String relatedEventIdentifier;
    private final String replayId;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String userId;
    /**
     * Filled from the "Username" key; it backs both getUsername and getUserName.
     */
    private final String userName;
    private final String userType;

    /**
     * Requires a "payload" map, or the first get throws NullPointerException. Each field must be a
     * String or absent; an absent field stays null, and any other type throws ClassCastException.
     */
    public Uri(Map<String, Object> event) {
        var payload = (Map<String, Object>) event.get("payload");
        eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        eventIdentifier = (String) payload.get("EventIdentifier");
        eventUuid = (String) payload.get("EventUuid");
        loginKey = (String) payload.get("LoginKey");
        message = (String) payload.get("Message");
        name = (String) payload.get("Name");
        operation = (String) payload.get("Operation");
        operationStatus = (String) payload.get("OperationStatus");
        queriedEntities = (String) payload.get("QueriedEntities");
        recordId = (String) payload.get("RecordId");
        relatedEventIdentifier = (String) payload.get("RelatedEventIdentifier");
        replayId = (String) payload.get("ReplayId");
        sessionKey = (String) payload.get("SessionKey");
        sessionLevel = (String) payload.get("SessionLevel");
        sourceIp = (String) payload.get("SourceIp");
        userId = (String) payload.get("UserId");
        userName = (String) payload.get("Username");
        userType = (String) payload.get("UserType");
    }

    @Override
    public String toString() {
        // Shows the login key, session key, name and operation; other fields are left out of the
        // text.
        return String.format("Uri(loginKey=%s, sessionKey=%s, name=%s, operation=%s)", loginKey, sessionKey, name, operation);
    }

    @Override
    public Instant getEventDate() {
        return eventDate;
    }

    /**
     * The shared getter returns the same value as getUserName below, so code working on any Event
     * gets the name from the "Username" key.
     */
    @Override
    public String getUsername() {
        return userName;
    }

    @Override
    public void reportProperties(Action action, boolean includeUserInformation) {
        // Every value below carries the event's own time in epoch milliseconds. A null event date
        // throws here, before any value is sent.
        var timestamp = getEventDate().toEpochMilli();
        // Instant.toString gives the date as ISO-8601 text in UTC, separate from the numeric
        // timestamp.
        action.reportValue("EventDate", getEventDate().toString(), timestamp);
        action.reportValue("EventIdentifier", getEventIdentifier(), timestamp);
        action.reportValue("LoginKey", getLoginKey(), timestamp);
        action.reportValue("Message", getMessage(), timestamp);
        action.reportValue("Name", getName(), timestamp);
        action.reportValue("Operation", getOperation(), timestamp);
        action.reportValue("OperationStatus", getOperationStatus(), timestamp);
        action.reportValue("QueriedEntities", getQueriedEntities(), timestamp);
        action.reportValue("RecordId", getRecordId(), timestamp);
        action.reportValue("RelatedEventIdentifier", getRelatedEventIdentifier(), timestamp);
        action.reportValue("SessionKey", getSessionKey(), timestamp);
        action.reportValue("SessionLevel", getSessionLevel(), timestamp);
        action.reportValue("UserId", getUserId(), timestamp);
        action.reportValue("UserType", getUserType(), timestamp);
        // The source IP and username are the only values that depend on includeUserInformation.
        // They are sent after the fourteen unconditional ones.
        if (includeUserInformation) {
            action.reportValue("SourceIp", getSourceIp(), timestamp);
            action.reportValue("Username", getUsername(), timestamp);
        }
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public String getEventUuid() {
        return eventUuid;
    }

    @Override
    public String getLoginKey() {
        return loginKey;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getOperation() {
        return operation;
    }

    public String getOperationStatus() {
        return operationStatus;
    }

    public String getQueriedEntities() {
        return queriedEntities;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getRelatedEventIdentifier() {
        return relatedEventIdentifier;
    }

    public String getReplayId() {
        return replayId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSessionLevel() {
        return sessionLevel;
    }

    @Override
    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * No payload key feeds platform or browser, so both return the fixed text "Unknown".
     */
    @Override
    public String getPlatform() {
        return "Unknown";
    }

    @Override
    public String getBrowser() {
        return "Unknown";
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }
}
