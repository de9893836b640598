/*
 * Holds one list-view event taken from a streamed event map and reports its values to an OpenKit
 * Action. The constructor unpacks the nested "payload" map into final fields with String, double,
 * long and Instant types. reportProperties then sends each reported value under its payload key,
 * all sharing the event date in epoch milliseconds as timestamp. Source IP and user name follow
 * only when the caller sets the user-information flag.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

/**
 * Every field is final and set only in the constructor, so the object is fixed once created.
 */
public class ListView extends Event {
    private final String appName;
    private final String columnHeaders;
    private final String developerName;
    private final double evaluationTime;
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String eventSource;
    private final String executionIdentifier;
    private final String filterCriteria;
    private final String listViewId;
    private final String loginHistoryId;
    private final String loginKey;
    private final String name;
    /**
     * numberOfColumns and sequence are primitive longs filled from boxed Long payload values. When
     * the key is absent they hold 0, never null.
     */
    private final long numberOfColumns;
    private final String orderBy;
    private final String ownerId;
    private final String policyId;
    private final String policyOutcome;
    private final String queriedEntities;
    private final String records;
    private final String relatedEventIdentifier;
    private final String replayId;
    /**
     * rowsProcessed is a double, so the payload must deliver it as a Double even when the count is
     * a whole number; 0.0 stands in when the key is absent.
     */
    private final double rowsProcessed;
    private final String scope;
    private final long sequence;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String userId;
    private final String username;

    /**
     * Requires a Map under "payload". If it is absent, payload is null and the first payload.get
     * throws NullPointerException. Any String key the payload lacks leaves its field null.
     */
    public ListView(Map<String, Object> event) {
        // get payload
        Map<String, Object> payload = (Map<String, Object>) event.get("payload");

        // extract properties
        this.appName = (String) payload.get("AppName");
        this.columnHeaders = (String) payload.get("ColumnHeaders");
        this.developerName = (String) payload.get("DeveloperName");
        // The default 0.0 applies only to a missing key. A present value of another boxed type
        // fails the Double cast with ClassCastException.
        this.evaluationTime = (Double) payload.getOrDefault("EvaluationTime", 0.0);
        this.eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        this.eventIdentifier = (String) payload.get("EventIdentifier");
        this.eventSource = (String) payload.get("EventSource");
        this.executionIdentifier = (String) payload.get("ExecutionIdentifier");
        this.filterCriteria = (String) payload.get("FilterCriteria");
        this.listViewId = (String) payload.get("ListViewId");
        this.loginHistoryId = (String) payload.get("LoginHistoryId");
        this.loginKey = (String) payload.get("LoginKey");
        this.name = (String) payload.get("Name");
        // The cast needs a boxed Long. An Integer value such as 12 throws ClassCastException even
        // though it would fit in a long. The same holds for Sequence below.
        this.numberOfColumns = (Long) payload.getOrDefault("NumberOfColumns", 0L);
        this.orderBy = (String) payload.get("OrderBy");
        this.ownerId = (String) payload.get("OwnerId");
        this.policyId = (String) payload.get("PolicyId");
        this.policyOutcome = (String) payload.get("PolicyOutcome");
        this.queriedEntities = (String) payload.get("QueriedEntities");
        this.records = (String) payload.get("Records");
        this.relatedEventIdentifier = (String) payload.get("RelatedEventIdentifier");
        this.replayId = (String) payload.get("ReplayId");
        this.rowsProcessed = (Double) payload.getOrDefault("RowsProcessed", 0.0);
        this.scope = (String) payload.get("Scope");
        this.sequence = (Long) payload.getOrDefault("Sequence", 0L);
        this.sessionKey = (String) payload.get("SessionKey");
        this.sessionLevel = (String) payload.get("SessionLevel");
        this.sourceIp = (String) payload.get("SourceIp");
        this.userId = (String) payload.get("UserId");
        this.username = (String) payload.get("Username");
    }

    /**
     * Keeps log text short with only the session keys and developerName. For example, loginKey a,
     * sessionKey b and developerName c give ListView(loginKey=a, sessionKey=b, developerName=c).
     */
    public String toString() {
        return String.format(
            "ListView(loginKey=%s, sessionKey=%s, developerName=%s)",
            this.loginKey, this.sessionKey, this.developerName
        );
    }

    /****************************************************************************
     * Accessors
     ***************************************************************************/

    public String getAppName() {
        return this.appName;
    }

    public String getColumnHeaders() {
        return this.columnHeaders;
    }

    public String getDeveloperName() {
        return this.developerName;
    }

    public double getEvaluationTime() {
        return this.evaluationTime;
    }

    public Instant getEventDate() {
        return this.eventDate;
    }

    public String getEventIdentifier() {
        return this.eventIdentifier;
    }

    public String getEventSource() {
        return this.eventSource;
    }

    public String getExecutionIdentifier() {
        return this.executionIdentifier;
    }

    public String getFilterCriteria() {
        return this.filterCriteria;
    }

    public String getListViewId() {
        return this.listViewId;
    }

    public String getLoginHistoryId() {
        return this.loginHistoryId;
    }

    public String getLoginKey() {
        return this.loginKey;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns 0 both for a missing NumberOfColumns key and for a payload that held zero.
     */
    public long getNumberOfColumns() {
        return this.numberOfColumns;
    }

    public String getOrderBy() {
        return this.orderBy;
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    public String getPolicyId() {
        return this.policyId;
    }

    public String getPolicyOutcome() {
        return this.policyOutcome;
    }

    public String getQueriedEntities() {
        return this.queriedEntities;
    }
    public String getRecords() {
        return this.records;
    }

    public String getRelatedEventIdentifier() {
        return this.relatedEventIdentifier;
    }

    public String getReplayId() {
        return this.replayId;
    }

    public double getRowsProcessed() {
        return this.rowsProcessed;
    }

    public String getScope() {
        return this.scope;
    }

    public long getSequence() {
        return this.sequence;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public String getSessionLevel() {
        return this.sessionLevel;
    }

    public String getSourceIp() {
        return this.sourceIp;
    }

    /**
     * No platform is read for this event type, so every instance returns the same fixed text.
     */
    public String getPlatform() {
        return "Unknown";
    }

    /**
     * Browser is not part of this event's payload handling; callers always get null.
     */
    public String getBrowser() {
        return null;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUsername() {
        return this.username;
    }

    /****************************************************************************
     * Helper Methods
     ***************************************************************************/

    public void reportProperties(Action action, boolean includeUserInformation) {
        // One timestamp from the event date is shared by all values sent below. eventDate must be
        // non-null, or toEpochMilli throws NullPointerException before the first value is sent.
        long timestamp = this.getEventDate().toEpochMilli();
        action.reportValue("AppName", this.getAppName(), timestamp);
        action.reportValue("ColumnHeaders", this.getColumnHeaders(), timestamp);
        action.reportValue("DeveloperName", this.getDeveloperName(), timestamp);
        // EvaluationTime and RowsProcessed go through the double overload of reportValue, and
        // NumberOfColumns and Sequence through the long one, so their numeric types are kept
        // rather than turned into text.
        action.reportValue("EvaluationTime", this.getEvaluationTime(), timestamp);
        // The date is sent as ISO-8601 text produced by Instant.toString, alongside its use as the
        // timestamp.
        action.reportValue("EventDate", this.getEventDate().toString(), timestamp);
        action.reportValue("EventIdentifier", this.getEventIdentifier(), timestamp);
        action.reportValue("EventSource", this.getEventSource(), timestamp);
        action.reportValue("ExecutionIdentifier", this.getExecutionIdentifier(), timestamp);
        action.reportValue("FilterCriteria", this.getFilterCriteria(), timestamp);
        action.reportValue("ListViewId", this.getListViewId(), timestamp);
        action.reportValue("LoginHistoryId", this.getLoginHistoryId(), timestamp);
        action.reportValue("LoginKey", this.getLoginKey(), timestamp);
        action.reportValue("Name", this.getName(), timestamp);
        action.reportValue("NumberOfColumns", this.getNumberOfColumns(), timestamp);
        action.reportValue("OrderBy", this.getOrderBy(), timestamp);
        action.reportValue("OwnerId", this.getOwnerId(), timestamp);
        action.reportValue("PolicyId", this.getPolicyId(), timestamp);
        action.reportValue("PolicyOutcome", this.getPolicyOutcome(), timestamp);
        action.reportValue("QueriedEntities", this.getQueriedEntities(), timestamp);
        action.reportValue("Records", this.getRecords(), timestamp);
        action.reportValue("RelatedEventIdentifier", this.getRelatedEventIdentifier(), timestamp);
        action.reportValue("RowsProcessed", this.getRowsProcessed(), timestamp);
        action.reportValue("Scope", this.getScope(), timestamp);
        action.reportValue("Sequence", this.getSequence(), timestamp);
        action.reportValue("SessionKey", this.getSessionKey(), timestamp);
        action.reportValue("SessionLevel", this.getSessionLevel(), timestamp);
        action.reportValue("UserId", this.getUserId(), timestamp);

        // Only SourceIp and Username depend on the flag. UserId above is sent in both cases.
        if (includeUserInformation) {
            action.reportValue("SourceIp", this.getSourceIp(), timestamp);
            action.reportValue("Username", this.getUsername(), timestamp);
        }
    }
}
