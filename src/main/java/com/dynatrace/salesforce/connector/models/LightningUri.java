/*
 * Turns one streamed event map into an immutable record of page-view and device telemetry, then
 * forwards those values to an OpenKit Action. The constructor reads the nested "payload" map once
 * and casts each entry to its field's type. The getters expose those values. reportProperties
 * sends them one at a time, all stamped with the event's own time in epoch milliseconds. Platform
 * and browser are not read from the payload. User name and source IP are sent only when the caller
 * asks for user information.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

/**
 * Every field is final and assigned only in the constructor, so an instance never changes after it
 * is built and can be reported more than once with the same result.
 */
public class LightningUri extends Event {
    private final String appName;
    private final String connectionType;
    private final String deviceId;
    private final String deviceModel;
    private final String devicePlatform;
    private final String deviceSessionId;
    /**
     * duration and effectivePageTime are primitive doubles, so an absent payload key becomes 0.0
     * here rather than null, unlike the String fields beside them.
     */
    private final double duration;
    private final double effectivePageTime;
    /**
     * eventDate supplies the single timestamp attached to every value in reportProperties, so it
     * matters beyond being one more reported field.
     */
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String loginKey;
    private final String operation;
    private final String osName;
    private final String osVersion;
    private final Instant pageStartTime;
    private final String pageUrl;
    private final String previousPageAppName;
    private final String previousPageEntityId;
    private final String previousPageEntityType;
    private final String previousPageUrl;
    private final String queriedEntities;
    private final String recordId;
    private final String relatedEventIdentifier;
    private final String replayId;
    private final String sdkAppType;
    private final String sdkAppVersion;
    private final String sdkVersion;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String userId;
    private final String username;
    private final String userType;

    /**
     * The event must hold a Map under "payload". Without it, payload is null and the first
     * payload.get throws NullPointerException. A String key missing from the payload simply leaves
     * its field null, and each value must already have the Java type it is cast to.
     */
    public LightningUri(Map<String, Object> event) {
        // get payload
        Map<String, Object> payload = (Map<String, Object>) event.get("payload");

        // extract properties
        this.appName = (String) payload.get("AppName");
        this.connectionType = (String) payload.get("ConnectionType");
        this.deviceId = (String) payload.get("DeviceId");
        this.deviceModel = (String) payload.get("DeviceModel");
        this.devicePlatform = (String) payload.get("DevicePlatform");
        this.deviceSessionId = (String) payload.get("DeviceSessionId");
        // getOrDefault supplies 0.0 only when the key is absent. A value that is present but boxed
        // as another type, for example an Integer 3, fails the Double cast with
        // ClassCastException.
        this.duration = (Double) payload.getOrDefault("Duration", 0.0);
        this.effectivePageTime = (Double) payload.getOrDefault("EffectivePageTime", 0.0);
        // The raw text is turned into an Instant by Utils.stringToInstant. PageStartTime below
        // goes through the same conversion, so both fields must arrive in the same text format.
        this.eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        this.eventIdentifier = (String) payload.get("EventIdentifier");
        this.loginKey = (String) payload.get("LoginKey");
        this.operation = (String) payload.get("Operation");
        this.osName = (String) payload.get("OsName");
        this.osVersion = (String) payload.get("OsVersion");
        this.pageStartTime = Utils.stringToInstant((String) payload.get("PageStartTime"));
        this.pageUrl = (String) payload.get("PageUrl");
        this.previousPageAppName = (String) payload.get("PreviousPageAppName");
        this.previousPageEntityId = (String) payload.get("PreviousPageEntityId");
        this.previousPageEntityType = (String) payload.get("PreviousPageEntityType");
        this.previousPageUrl = (String) payload.get("PreviousPageUrl");
        this.queriedEntities = (String) payload.get("QueriedEntities");
        this.recordId = (String) payload.get("RecordId");
        this.relatedEventIdentifier = (String) payload.get("RelatedEventIdentifier");
        this.replayId = (String) payload.get("ReplayId");
        this.sdkAppType = (String) payload.get("SdkAppType");
        this.sdkAppVersion = (String) payload.get("SdkAppVersion");
        this.sdkVersion = (String) payload.get("SdkVersion");
        this.sessionKey = (String) payload.get("SessionKey");
        this.sessionLevel = (String) payload.get("SessionLevel");
        this.sourceIp = (String) payload.get("SourceIp");
        this.userId = (String) payload.get("UserId");
        this.username = (String) payload.get("Username");
        this.userType = (String) payload.get("UserType");
    }

    /**
     * Only the four keys that identify the session and the page go into the text. For example,
     * loginKey a, sessionKey b, operation c and pageUrl d give LightningUri(loginKey=a,
     * sessionKey=b, operation=c, pageUrl=d).
     */
    public String toString() {
        return String.format(
            "LightningUri(loginKey=%s, sessionKey=%s, operation=%s, pageUrl=%s)",
            this.loginKey, this.sessionKey, this.operation, this.pageUrl
        );
    }

    /****************************************************************************
     * Accessors
     ***************************************************************************/

    public String getAppName() {
        return this.appName;
    }

    public String getConnectionType() {
        return this.connectionType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getDevicePlatform() {
        return this.devicePlatform;
    }

    public String getDeviceSessionId() {
        return this.deviceSessionId;
    }

    /**
     * Returns 0.0 both when the payload had no Duration and when it was literally zero; the two
     * cases cannot be told apart from this value.
     */
    public double getDuration() {
        return this.duration;
    }

    public double getEffectivePageTime() {
        return this.effectivePageTime;
    }

    public Instant getEventDate() {
        return this.eventDate;
    }

    public String getEventIdentifier() {
        return this.eventIdentifier;
    }

    public String getLoginKey() {
        return this.loginKey;
    }

    public String getOperation() {
        return this.operation;
    }

    public String getOsName() {
        return this.osName;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public Instant getPageStartTime() {
        return this.pageStartTime;
    }

    public String getPageUrl() {
        return this.pageUrl;
    }

    public String getPreviousPageAppName() {
        return this.previousPageAppName;
    }

    public String getPreviousPageEntityId() {
        return this.previousPageEntityId;
    }

    public String getPreviousPageEntityType() {
        return this.previousPageEntityType;
    }

    public String getPreviousPageUrl() {
        return this.previousPageUrl;
    }

    public String getQueriedEntities() {
        return this.queriedEntities;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public String getRelatedEventIdentifier() {
        return this.relatedEventIdentifier;
    }

    public String getReplayId() {
        return this.replayId;
    }

    public String getSdkAppType() {
        return this.sdkAppType;
    }

    public String getSdkAppVersion() {
        return this.sdkAppVersion;
    }

    public String getSdkVersion() {
        return this.sdkVersion;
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
     * No platform key is read for this event type, so every instance returns the same text
     * whatever its payload held.
     */
    public String getPlatform() {
        return "Unknown";
    }

    /**
     * Browser is not read from the payload either. Callers must expect null here on every
     * instance.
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
        // All values share this one timestamp, taken from the event's date rather than the moment
        // of reporting. eventDate must be non-null, or toEpochMilli throws NullPointerException
        // before anything is sent. For an instant 1.5 seconds after the epoch, the timestamp is
        // 1500.
        long timestamp = this.getEventDate().toEpochMilli();
        action.reportValue("AppName", this.getAppName(), timestamp);
        action.reportValue("ConnectionType", this.getConnectionType(), timestamp);
        action.reportValue("DeviceId", this.getDeviceId(), timestamp);
        action.reportValue("DeviceModel", this.getDeviceModel(), timestamp);
        action.reportValue("DevicePlatform", this.getDevicePlatform(), timestamp);
        action.reportValue("DeviceSessionId", this.getDeviceSessionId(), timestamp);
        // Duration and EffectivePageTime are passed as primitive doubles, so Java picks the
        // numeric overload of reportValue rather than the String one.
        action.reportValue("Duration", this.getDuration(), timestamp);
        action.reportValue("EffectivePageTime", this.getEffectivePageTime(), timestamp);
        // Instants are sent as text through Instant.toString, which produces ISO-8601 form.
        // PageStartTime below is handled the same way and must therefore also be non-null.
        action.reportValue("EventDate", this.getEventDate().toString(), timestamp);
        action.reportValue("EventIdentifier", this.getEventIdentifier(), timestamp);
        action.reportValue("LoginKey", this.getLoginKey(), timestamp);
        action.reportValue("Operation", this.getOperation(), timestamp);
        action.reportValue("OsVersion", this.getOsVersion(), timestamp);
        action.reportValue("PageStartTime", this.getPageStartTime().toString(), timestamp);
        action.reportValue("PageUrl", this.getPageUrl(), timestamp);
        action.reportValue("PreviousPageAppName", this.getPreviousPageAppName(), timestamp);
        action.reportValue("PreviousPageEntityId", this.getPreviousPageEntityId(), timestamp);
        action.reportValue("PreviousPageEntityType", this.getPreviousPageEntityType(), timestamp);
        action.reportValue("PreviousPageUrl", this.getPreviousPageUrl(), timestamp);
        action.reportValue("QueriedEntities", this.getQueriedEntities(), timestamp);
        action.reportValue("RecordId", this.getRecordId(), timestamp);
        action.reportValue("RelatedEventIdentifier", this.getRelatedEventIdentifier(), timestamp);
        action.reportValue("ReplayId", this.getReplayId(), timestamp);
        action.reportValue("SdkAppType", this.getSdkAppType(), timestamp);
        action.reportValue("SdkAppVersion", this.getSdkAppVersion(), timestamp);
        action.reportValue("SdkVersion", this.getSdkVersion(), timestamp);
        action.reportValue("SessionKey", this.getSessionKey(), timestamp);
        action.reportValue("SessionLevel", this.getSessionLevel(), timestamp);
        action.reportValue("OsName", this.getOsName(), timestamp);
        action.reportValue("UserId", this.getUserId(), timestamp);
        action.reportValue("UserType", this.getUserType(), timestamp);

        // Username and SourceIp are the only values held back by the flag. UserId and UserType
        // above are sent either way.
        if (includeUserInformation) {
            action.reportValue("Username", this.getUsername(), timestamp);
            action.reportValue("SourceIp", this.getSourceIp(), timestamp);
        }
    }

    /**
     * Declared after reportProperties, which calls it. Declaration order has no effect on this in
     * Java.
     */
    public String getUserType() {
        return this.userType;
    }
}
