/*
 * Turns one report event map into an immutable record and sends its fields to an OpenKit Action.
 * The constructor copies text fields straight from the nested "payload" map. Numeric and boolean
 * fields fall back to zero or false when their key is absent. reportProperties sends the values
 * under fixed names, each stamped with the event time in epoch milliseconds. The source IP and
 * username are added only when user information is requested. Platform and browser have no payload
 * source and return "Unknown".
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

public class Report extends Event {
    private final String columnHeaders;
    private final String dashboardId;
    private final String dashboardName;
    private final String description;
    private final String displayedFieldEntities;
    /**
     * Primitive, so a key absent from the payload becomes 0.0 rather than null; the same holds for
     * the other numeric fields and isScheduled.
     */
    private final double evaluationTime;
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String eventSource;
    private final String executionIdentifier;
    private final String exportFileFormat;
    private final String format;
    private final String groupedColumnHeaders;
    private final boolean isScheduled;
    private final String loginHistoryId;
    private final String loginKey;
    private final String name;
    private final long numberOfColumns;
    private final String operation;
    private final String ownerId;
    private final String policyId;
    private final String policyOutcome;
    private final String queriedEntities;
    private final String records;
    private final String relatedEventIdentifier;
    private final String replayId;
    private final String reportId;
    private final double rowsProcessed;
    private final String scope;
    private final long sequence;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String userId;
    private final String username;

    /**
     * Needs a "payload" map inside the event, or the first get throws NullPointerException. String
     * fields take null when their key is absent and throw ClassCastException when the value has
     * another type.
     */
    public Report(Map<String, Object> event) {
        var payload = (Map<String, Object>) event.get("payload");
        columnHeaders = (String) payload.get("ColumnHeaders");
        dashboardId = (String) payload.get("DashboardId");
        dashboardName = (String) payload.get("DashboardName");
        description = (String) payload.get("Description");
        displayedFieldEntities = (String) payload.get("DisplayedFieldEntities");
        // The 0.0 default applies only when the key is absent. A key present with a null value is
        // returned as null and fails on unboxing. A value stored as another number type, such as
        // an Integer, fails the Double cast.
        evaluationTime = (Double) payload.getOrDefault("EvaluationTime", 0.0);
        eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        eventIdentifier = (String) payload.get("EventIdentifier");
        eventSource = (String) payload.get("EventSource");
        executionIdentifier = (String) payload.get("ExecutionIdentifier");
        exportFileFormat = (String) payload.get("ExportFileFormat");
        format = (String) payload.get("Format");
        groupedColumnHeaders = (String) payload.get("GroupedColumnHeaders");
        // As with the numbers, false is used only for an absent key; a present value must be a
        // Boolean.
        isScheduled = (Boolean) payload.getOrDefault("IsScheduled", false);
        loginHistoryId = (String) payload.get("LoginHistoryId");
        loginKey = (String) payload.get("LoginKey");
        name = (String) payload.get("Name");
        // Must arrive as a Long. An Integer such as 5 fails the (Long) cast, because boxed types
        // do not widen, while an absent key gives 0.
        numberOfColumns = (Long) payload.getOrDefault("NumberOfColumns", 0L);
        operation = (String) payload.get("Operation");
        ownerId = (String) payload.get("OwnerId");
        policyId = (String) payload.get("PolicyId");
        policyOutcome = (String) payload.get("PolicyOutcome");
        queriedEntities = (String) payload.get("QueriedEntities");
        records = (String) payload.get("Records");
        relatedEventIdentifier = (String) payload.get("RelatedEventIdentifier");
        replayId = (String) payload.get("ReplayId");
        reportId = (String) payload.get("ReportId");
        // Read like EvaluationTime: an absent key gives 0.0, and a present value must be a Double.
        rowsProcessed = (Double) payload.getOrDefault("RowsProcessed", 0.0);
        scope = (String) payload.get("Scope");
        // Same rule as NumberOfColumns: an absent key gives 0, and a present value must already be
        // a Long.
        sequence = (Long) payload.getOrDefault("Sequence", 0L);
        sessionKey = (String) payload.get("SessionKey");
        sessionLevel = (String) payload.get("SessionLevel");
        sourceIp = (String) payload.get("SourceIp");
        userId = (String) payload.get("UserId");
        username = (String) payload.get("Username");
    }

    @Override
    public String toString() {
        // Shows the keys that link the report to a login and session, plus its name and operation;
        // all other fields are left out of the text.
        return String.format("Report(loginKey=%s, sessionKey=%s, name=%s, operation=%s)", loginKey, sessionKey, name, operation);
    }

    public String getColumnHeaders() {
        return columnHeaders;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayedFieldEntities() {
        return displayedFieldEntities;
    }

    public double getEvaluationTime() {
        return evaluationTime;
    }

    @Override
    public Instant getEventDate() {
        return eventDate;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public String getEventSource() {
        return eventSource;
    }

    public String getExecutionIdentifier() {
        return executionIdentifier;
    }

    public String getExportFileFormat() {
        return exportFileFormat;
    }

    public String getFormat() {
        return format;
    }

    public String getGroupedColumnHeaders() {
        return groupedColumnHeaders;
    }

    /**
     * Named without the get prefix, following the bean convention for booleans; the field shares
     * the name.
     */
    public boolean isScheduled() {
        return isScheduled;
    }

    public String getLoginHistoryId() {
        return loginHistoryId;
    }

    @Override
    public String getLoginKey() {
        return loginKey;
    }

    public String getName() {
        return name;
    }

    public long getNumberOfColumns() {
        return numberOfColumns;
    }

    public String getOperation() {
        return operation;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyOutcome() {
        return policyOutcome;
    }

    public String getQueriedEntities() {
        return queriedEntities;
    }

    public String getRecords() {
        return records;
    }

    public String getRelatedEventIdentifier() {
        return relatedEventIdentifier;
    }

    public String getReplayId() {
        return replayId;
    }

    public String getReportId() {
        return reportId;
    }

    public double getRowsProcessed() {
        return rowsProcessed;
    }

    public String getScope() {
        return scope;
    }

    public long getSequence() {
        return sequence;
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
        // The constructor reads no platform or browser key, so both are the fixed text "Unknown".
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
        // One timestamp, taken from the event date and not the clock, is shared by every value
        // sent below. A null event date throws here, before anything is reported.
        var timestamp = getEventDate().toEpochMilli();
        action.reportValue("ColumnHeaders", getColumnHeaders(), timestamp);
        action.reportValue("DashboardId", getDashboardId(), timestamp);
        action.reportValue("DashboardName", getDashboardName(), timestamp);
        action.reportValue("Description", getDescription(), timestamp);
        action.reportValue("DisplayedFieldEntities", getDisplayedFieldEntities(), timestamp);
        // The date is also sent as ISO-8601 text from Instant.toString, so it is readable as a
        // value and not only as the timestamp.
        action.reportValue("EventDate", getEventDate().toString(), timestamp);
        action.reportValue("EventIdentifier", getEventIdentifier(), timestamp);
        action.reportValue("EventIdentifier", getEventIdentifier(), timestamp);
        action.reportValue("EventSource", getEventSource(), timestamp);
        action.reportValue("ExecutionIdentifier", getExecutionIdentifier(), timestamp);
        action.reportValue("ExportFileFormat", getExportFileFormat(), timestamp);
        action.reportValue("GroupedColumnHeaders", getGroupedColumnHeaders(), timestamp);
        action.reportValue("LoginHistoryId", getLoginHistoryId(), timestamp);
        action.reportValue("LoginKey", getLoginKey(), timestamp);
        // The long column count is passed as a number and not as text, so it reaches reportValue's
        // numeric form.
        action.reportValue("NumberOfColumns", getNumberOfColumns(), timestamp);
        action.reportValue("Operation", getOperation(), timestamp);
        action.reportValue("OwnerId", getOwnerId(), timestamp);
        action.reportValue("PolicyId", getPolicyId(), timestamp);
        action.reportValue("PolicyOutcome", getPolicyOutcome(), timestamp);
        action.reportValue("QueriedEntities", getQueriedEntities(), timestamp);
        action.reportValue("Records", getRecords(), timestamp);
        action.reportValue("RelatedEventIdentifier", getRelatedEventIdentifier(), timestamp);
        action.reportValue("ReplayId", getReplayId(), timestamp);
        action.reportValue("ReportId", getReportId(), timestamp);
        // Sent as a double, unlike the scheduled flag below, which is first turned into text.
        action.reportValue("RowsProcessed", getRowsProcessed(), timestamp);
        // The flag becomes the text "true" or "false" and is reported under the name "Scheduled",
        // without the "Is" prefix of its payload key.
        action.reportValue("Scheduled", Boolean.toString(isScheduled()), timestamp);
        action.reportValue("Scope", getScope(), timestamp);
        action.reportValue("SessionKey", getSessionKey(), timestamp);
        action.reportValue("SessionLevel", getSessionLevel(), timestamp);
        action.reportValue("UserId", getUserId(), timestamp);
        // The source IP and username come last and only when includeUserInformation is true; every
        // other value above is sent unconditionally.
        if (includeUserInformation) {
            action.reportValue("SourceIp", getSourceIp(), timestamp);
            action.reportValue("Username", getUsername(), timestamp);
        }
    }
}
