/*
 * Turns one event map into an immutable logout record and reports its fields to monitoring. The
 * constructor copies each field out of the map's nested "payload" entry. The getters return those
 * values, and platform and browser are always "Unknown". reportProperties then sends the fields as
 * named values on an OpenKit Action, all stamped with the event's own time. The source IP and
 * username are sent only when the caller asks for user information.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

public class Logout extends Event {
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String loginKey;
    private final String relatedEventIdentifier;
    private final String replayId;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String userId;
    private final String username;

    /**
     * Reads only the nested "payload" map. If there is no payload, the first get throws
     * NullPointerException, and a field holding a non-String value fails its cast with
     * ClassCastException. An absent key just leaves its field null.
     */
    public Logout(Map<String, Object> event) {
        var payload = (Map<String, Object>) event.get("payload");
        eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        eventIdentifier = (String) payload.get("EventIdentifier");
        loginKey = (String) payload.get("LoginKey");
        relatedEventIdentifier = (String) payload.get("RelatedEventIdentifier");
        replayId = (String) payload.get("ReplayId");
        sessionKey = (String) payload.get("SessionKey");
        sessionLevel = (String) payload.get("SessionLevel");
        sourceIp = (String) payload.get("SourceIp");
        userId = (String) payload.get("UserId");
        username = (String) payload.get("Username");
    }

    @Override
    public String toString() {
        // Only the login key, session key and source IP are shown; every other field is left out
        // of the text.
        return String.format("Logout(loginKey=%s, sessionKey=%s, sourceIp=%s)", loginKey, sessionKey, sourceIp);
    }

    @Override
    public Instant getEventDate() {
        return eventDate;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    @Override
    public String getLoginKey() {
        return loginKey;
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

    @Override
    public String getPlatform() {
        // The constructor reads no platform or browser key, so both return the fixed text
        // "Unknown", as they do in Report and Uri.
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

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void reportProperties(Action action, boolean includeUserInformation) {
        // Every value carries the event's time in epoch milliseconds, not the time of reporting. A
        // null event date throws here, before any value is sent.
        var timestamp = getEventDate().toEpochMilli();
        action.reportValue("LoginKey", getLoginKey(), timestamp);
        // The source IP and username are sent only when includeUserInformation is true. The other
        // seven values are sent either way.
        if (includeUserInformation) {
            action.reportValue("SourceIp", getSourceIp(), timestamp);
        }
        // The date goes as Instant.toString's ISO-8601 text in UTC, alongside the numeric
        // timestamp.
        action.reportValue("EventDate", getEventDate().toString(), timestamp);
        action.reportValue("EventIdentifier", getEventIdentifier(), timestamp);
        action.reportValue("SessionKey", getSessionKey(), timestamp);
        action.reportValue("UserId", getUserId(), timestamp);
        if (includeUserInformation) {
            action.reportValue("Username", getUsername(), timestamp);
        }
        action.reportValue("ReplayId", getReplayId(), timestamp);
        action.reportValue("SessionLevel", getSessionLevel(), timestamp);
    }
}
