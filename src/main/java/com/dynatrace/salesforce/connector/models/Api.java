/*
 * Holds one API event read from the "payload" map of a streamed event, in final fields set once by
 * the constructor. The constructor copies each payload key into a matching field, gives the
 * numeric ones a zero default when the key is absent, and converts EventDate with
 * Utils.stringToInstant. The getters expose these fields, several of them as the Event contract.
 * reportProperties then sends most of them as values on an OpenKit Action, each stamped with
 * EventDate in epoch milliseconds, and adds user details only on request.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

/**
 * Implements every Event method: getBrowser returns a constant, and the other getters return
 * payload fields.
 */
public class Api extends Event {

    private final String additionalInfo;
    private final String apiType;
    private final double apiVersion;
    private final String application;
    private final String client;
    private final String connectedAppId;
    private final long elapsedTime;
    private final double evaluationTime;
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String eventUuid;
    private final String loginHistoryId;
    private final String loginKey;
    private final String operation;
    private final String platform;
    private final String policyId;
    private final String policyOutcome;
    private final String queriedEntities;
    private final String query;
    private final String records;
    private final String relatedEventIdentifier;
    private final String replayId;
    private final double rowsProcessed;
    private final double rowsReturned;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String userAgent;
    private final String userId;
    private final String username;

    /**
     * Expects event to hold a "payload" map; without it payload is null and the first get throws
     * NullPointerException. String fields take whatever the key maps to, so an absent key leaves
     * null, while a value of another type throws ClassCastException.
     */
    public Api(Map<String, Object> event) {
        Map<String, Object> payload = (Map<String, Object>) event.get("payload");
        additionalInfo = (String) payload.get("AdditionalInfo");
        apiType = (String) payload.get("ApiType");
        // getOrDefault substitutes 0.0 only when the key is absent; a key present with a null
        // value yields null, and unboxing it throws NullPointerException. The value must be a
        // Double: an Integer or Long such as 60 throws ClassCastException, because casting Object
        // to double only unboxes a Double.
        apiVersion = (double) payload.getOrDefault("ApiVersion", 0.0);
        application = (String) payload.get("Application");
        client = (String) payload.get("Client");
        connectedAppId = (String) payload.get("ConnectedAppId");
        // Same rule for a Long: 1200L is read, but the Integer 1200 throws ClassCastException, and
        // the 0L default applies only when ElapsedTime is missing.
        elapsedTime = (long) payload.getOrDefault("ElapsedTime", 0L);
        evaluationTime = (double) payload.getOrDefault("EvaluationTime", 0.0);
        // EventDate is converted once here; reportProperties needs a non-null result, because it
        // derives every timestamp from it.
        eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        eventIdentifier = (String) payload.get("EventIdentifier");
        eventUuid = (String) payload.get("EventUuid");
        loginHistoryId = (String) payload.get("LoginHistoryId");
        loginKey = (String) payload.get("LoginKey");
        operation = (String) payload.get("Operation");
        platform = (String) payload.get("Platform");
        policyId = (String) payload.get("PolicyId");
        policyOutcome = (String) payload.get("PolicyOutcome");
        queriedEntities = (String) payload.get("QueriedEntities");
        query = (String) payload.get("Query");
        records = (String) payload.get("Records");
        relatedEventIdentifier = (String) payload.get("RelatedEventIdentifier");
        replayId = (String) payload.get("ReplayId");
        // Row counts are read as Double, so a whole count such as 5 must arrive as 5.0 or the cast
        // fails.
        rowsProcessed = (double) payload.getOrDefault("RowsProcessed", 0.0);
        rowsReturned = (double) payload.getOrDefault("RowsReturned", 0.0);
        sessionKey = (String) payload.get("SessionKey");
        sessionLevel = (String) payload.get("SessionLevel");
        sourceIp = (String) payload.get("SourceIp");
        userAgent = (String) payload.get("UserAgent");
        userId = (String) payload.get("UserId");
        username = (String) payload.get("Username");
    }

    /**
     * Summarises the event by loginKey, sessionKey, operation and apiType only; every other field,
     * including Username and SourceIp, is left out.
     */
    @Override
    public String toString() {
        return String.format(
            "API(loginKey=%s, sessionKey=%s, operation=%s, apiType=%s)",
            loginKey,
            sessionKey,
            operation,
            apiType);
    }

    /**
     * @return the additionalInfo
     */
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * @return the apiType
     */
    public String getApiType() {
        return apiType;
    }

    /**
     * @return the apiVersion
     */
    public double getApiVersion() {
        return apiVersion;
    }

    /**
     * @return the application
     */
    public String getApplication() {
        return application;
    }

    /**
     * @return the client
     */
    public String getClient() {
        return client;
    }

    /**
     * @return the connectedAppId
     */
    public String getConnectedAppId() {
        return connectedAppId;
    }

    /**
     * @return the elapsedTime
     */
    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * @return the evaluationTime
     */
    public double getEvaluationTime() {
        return evaluationTime;
    }

    /**
     * @return the eventDate
     */
    @Override
    public Instant getEventDate() {
        return eventDate;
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
     * @return the loginHistoryId
     */
    public String getLoginHistoryId() {
        return loginHistoryId;
    }

    /**
     * @return the loginKey
     */
    @Override
    public String getLoginKey() {
        return loginKey;
    }

    /**
     * @return the operation
     */
    public String getOperation() {
        return operation;
    }

    /**
     * @return the platform
     */
    @Override
    public String getPlatform() {
        return platform;
    }

    /**
     * @return the browser
     */
    @Override
    public String getBrowser() {
        // Not taken from the payload: every Api reports the same fixed browser name.
        return "Unknown";
    }

    /**
     * @return the policyId
     */
    public String getPolicyId() {
        return policyId;
    }

    /**
     * @return the policyOutcome
     */
    public String getPolicyOutcome() {
        return policyOutcome;
    }

    /**
     * @return the queriedEntities
     */
    public String getQueriedEntities() {
        return queriedEntities;
    }

    /**
     * @return the query
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return the records
     */
    public String getRecords() {
        return records;
    }

    /**
     * @return the relatedEventIdentifier
     */
    public String getRelatedEventIdentifier() {
        return relatedEventIdentifier;
    }

    /**
     * @return the replayId
     */
    public String getReplayId() {
        return replayId;
    }

    /**
     * @return the rowsProcessed
     */
    public double getRowsProcessed() {
        return rowsProcessed;
    }

    /**
     * @return the rowsReturned
     */
    public double getRowsReturned() {
        return rowsReturned;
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
     * @return the sourceIp
     */
    @Override
    public String getSourceIp() {
        return sourceIp;
    }

    /**
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * @return the userId
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * @return the username
     */
    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Sends 24 values, plus Username and SourceIp when includeUserInformation is true;
     * ConnectedAppId, EventUuid, LoginKey and ReplayId stay on the object and are never sent. Each
     * getter's type picks the reportValue overload, so ApiVersion, EvaluationTime and the row
     * counts go as doubles, ElapsedTime as a long and the rest as strings.
     */
    @Override
    public void reportProperties(Action action, boolean includeUserInformation) {
        // All values carry the event's own time: an EventDate one second past the epoch gives
        // 1000. A null EventDate makes toEpochMilli throw NullPointerException before anything is
        // sent.
        long timestamp = getEventDate().toEpochMilli();
        action.reportValue("AdditionalInfo", getAdditionalInfo(), timestamp);
        action.reportValue("ApiType", getApiType(), timestamp);
        action.reportValue("ApiVersion", getApiVersion(), timestamp);
        action.reportValue("Application", getApplication(), timestamp);
        action.reportValue("Client", getClient(), timestamp);
        action.reportValue("ElapsedTime", getElapsedTime(), timestamp);
        action.reportValue("EvaluationTime", getEvaluationTime(), timestamp);
        // Also sent as ISO-8601 text, the form Instant.toString gives, so the date is readable
        // beside the numeric timestamp.
        action.reportValue("EventDate", getEventDate().toString(), timestamp);
        action.reportValue("EventIdentifier", getEventIdentifier(), timestamp);
        action.reportValue("LoginHistoryId", getLoginHistoryId(), timestamp);
        action.reportValue("Operation", getOperation(), timestamp);
        action.reportValue("Platform", getPlatform(), timestamp);
        action.reportValue("PolicyId", getPolicyId(), timestamp);
        action.reportValue("PolicyOutcome", getPolicyOutcome(), timestamp);
        action.reportValue("QueriedEntities", getQueriedEntities(), timestamp);
        action.reportValue("Query", getQuery(), timestamp);
        action.reportValue("Records", getRecords(), timestamp);
        action.reportValue("RelatedEventIdentifier", getRelatedEventIdentifier(), timestamp);
        action.reportValue("RowsProcessed", getRowsProcessed(), timestamp);
        action.reportValue("RowsReturned", getRowsReturned(), timestamp);
        action.reportValue("SessionKey", getSessionKey(), timestamp);
        action.reportValue("SessionLevel", getSessionLevel(), timestamp);
        action.reportValue("UserAgent", getUserAgent(), timestamp);
        action.reportValue("UserId", getUserId(), timestamp);
        // Only these two depend on the flag; UserId is sent either way.
        if (includeUserInformation) {
            action.reportValue("Username", getUsername(), timestamp);
            action.reportValue("SourceIp", getSourceIp(), timestamp);
        }
    }
}
