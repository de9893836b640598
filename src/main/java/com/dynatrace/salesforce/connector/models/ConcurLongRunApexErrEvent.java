/*
 * Captures one limit event from the "payload" map of a streamed event: current and limit counts,
 * request details, session keys and user identity, all in final fields. The constructor reads
 * every key with no defaults, the getters satisfy the Event contract, and reportProperties sends
 * the values to an OpenKit Action stamped with EventDate in epoch milliseconds. Platform and
 * browser are not read from the payload and come back as fixed empty strings.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

public class ConcurLongRunApexErrEvent extends Event {
    private final Instant createdDate;
    private final int currentValue;
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String eventUuid;
    private final int limitValue;
    private final String loginKey;
    private final String quiddity;
    private final String replayId;
    private final String requestId;
    private final String requestUri;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String userId;
    private final String username;

    /**
     * @return the createdDate
     */
    public Instant getCreatedDate() {
        return createdDate;
    }

    /**
     * @return the currentValue
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * @return the eventIdentifier
     */
    public String getEventIdentifier() {
        return eventIdentifier;
    }

    /**
     * @return the eventUuid
     */
    public String getEventUuid() {
        return eventUuid;
    }

    /**
     * @return the limitValue
     */
    public int getLimitValue() {
        return limitValue;
    }

    /**
     * @return the quiddity
     */
    public String getQuiddity() {
        return quiddity;
    }

    /**
     * @return the replayId
     */
    public String getReplayId() {
        return replayId;
    }

    /**
     * @return the requestId
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * @return the requestUri
     */
    public String getRequestUri() {
        return requestUri;
    }

    /**
     * @return the sessionKey
     */
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * @return the sessionLevel
     */
    public String getSessionLevel() {
        return sessionLevel;
    }

    /**
     * Unlike Api, nothing here has a default. CurrentValue and LimitValue must be present
     * numbers, such as the Long that the stream gives or the Integer that LoadGenerator puts;
     * they are read as ints. Otherwise intValue() throws NullPointerException or the cast throws
     * ClassCastException.
     */
    public ConcurLongRunApexErrEvent(Map<String, Object> event) {
        // A missing "payload" entry leaves payload null, so the next get throws
        // NullPointerException.
        Map<String, Object> payload = (Map<String, Object>) event.get("payload");
        // reportProperties later calls toString on this value, so it must be non-null for
        // reporting to succeed.
        createdDate = Utils.stringToInstant((String) payload.get("CreatedDate"));
        // intValue narrows without error: a Double 12.9 becomes 12, and a Long of 4294967301 keeps
        // only its low 32 bits, giving 5.
        currentValue = ((Number) payload.get("CurrentValue")).intValue();
        eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        eventIdentifier = (String) payload.get("EventIdentifier");
        eventUuid = (String) payload.get("EventUuid");
        limitValue = ((Number) payload.get("LimitValue")).intValue();
        loginKey = (String) payload.get("LoginKey");
        quiddity = (String) payload.get("Quiddity");
        replayId = (String) payload.get("ReplayId");
        requestId = (String) payload.get("RequestId");
        requestUri = (String) payload.get("RequestUri");
        sessionKey = (String) payload.get("SessionKey");
        sessionLevel = (String) payload.get("SessionLevel");
        sourceIp = (String) payload.get("SourceIp");
        userId = (String) payload.get("UserId");
        username = (String) payload.get("Username");
    }

    @Override
    public String toString() {
        // Prints all 16 fields, including Username and SourceIp, which reportProperties sends only
        // on request.
        return "ConcurrentLongRunningApexError [createdDate=" + createdDate + ", currentValue=" + currentValue
                + ", eventDate=" + eventDate + ", eventIdentifier=" + eventIdentifier + ", eventUuid=" + eventUuid
                + ", limitValue=" + limitValue + ", loginKey=" + loginKey + ", quiddity=" + quiddity + ", replayId="
                + replayId + ", requestId=" + requestId + ", requestUri=" + requestUri + ", sessionKey=" + sessionKey
                + ", sessionLevel=" + sessionLevel + ", sourceIp=" + sourceIp + ", userId=" + userId + ", username="
                + username + "]";
    }

    @Override
    public String getLoginKey() {
        return loginKey;
    }

    @Override
    public String getSourceIp() {
        return sourceIp;
    }

    @Override
    public String getPlatform() {
        // Neither platform nor browser is read from the payload, so both getters return constant
        // empty strings.
        return "";
    }

    @Override
    public String getBrowser() {
        return "";
    }

    @Override
    public Instant getEventDate() {
        return eventDate;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void reportProperties(Action action, boolean includeUserInformation) {
        // Reads the eventDate field directly where Api calls the getter; every value gets the same
        // epoch-millisecond stamp, and a null date throws before any value is sent.
        long timestamp = eventDate.toEpochMilli();
        // CreatedDate goes as ISO-8601 text and is not used for the timestamp; EventDate itself is
        // never sent as a value.
        action.reportValue("CreatedDate", getCreatedDate().toString(), timestamp);
        // CurrentValue and LimitValue go through the int reportValue overload, matching their
        // narrowed fields.
        action.reportValue("CurrentValue", getCurrentValue(), timestamp);
        action.reportValue("EventIdentifier", getEventIdentifier(), timestamp);
        // Unlike Api, this model sends EventUuid, LoginKey and ReplayId.
        action.reportValue("EventUuid", getEventUuid(), timestamp);
        action.reportValue("LimitValue", getLimitValue(), timestamp);
        action.reportValue("LoginKey", getLoginKey(), timestamp);
        action.reportValue("Quiddity", getQuiddity(), timestamp);
        action.reportValue("ReplayId", getReplayId(), timestamp);
        action.reportValue("RequestId", getRequestId(), timestamp);
        action.reportValue("RequestUri", getRequestUri(), timestamp);
        action.reportValue("SessionKey", getSessionKey(), timestamp);
        action.reportValue("SessionLevel", getSessionLevel(), timestamp);
        action.reportValue("UserId", getUserId(), timestamp);
        // Only Username and SourceIp depend on the flag; Platform and Browser are never sent.
        if (includeUserInformation) {
            action.reportValue("Username", getUsername(), timestamp);
            action.reportValue("SourceIp", getSourceIp(), timestamp);
        }
    }
}
