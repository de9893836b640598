/*
 * Models one login event from a streamed event map and reports it to an OpenKit Action. The
 * constructor unpacks the nested "payload" map into final fields covering client, network,
 * location, policy and user details. reportProperties sends them under their payload key names,
 * apart from the auth service id, all sharing the event date in epoch milliseconds as timestamp.
 * Unlike the list-view and page-view models, browser and platform come from the payload itself.
 * User name and source IP are gated behind a caller flag.
 */
package com.dynatrace.salesforce.connector.models;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.salesforce.connector.Utils;

import java.time.Instant;
import java.util.Map;

/**
 * Every field is final and assigned once in the constructor, so an instance cannot change after
 * construction.
 */
public class Login extends Event {
    private final String additionalInfo;
    private final String apiType;
    private final String apiVersion;
    private final String application;
    private final String authMethodReference;
    private final String authServiceId;
    /**
     * Browser and platform are real payload values here, so their getters may return null when the
     * keys are absent.
     */
    private final String browser;
    private final String cipherSuite;
    private final String city;
    private final String clientVersion;
    private final String country;
    private final String countryIso;
    private final double evaluationTime;
    private final Instant eventDate;
    private final String eventIdentifier;
    private final String httpMethod;
    private final String loginGeoId;
    private final String loginHistoryId;
    private final String loginKey;
    /**
     * Latitude and longitude are primitive doubles, so they cannot be null. A missing coordinate
     * becomes 0.0.
     */
    private final double loginLatitude;
    private final double loginLongitude;
    private final String loginType;
    private final String loginUrl;
    private final String networkId;
    private final String platform;
    private final String policyId;
    private final String policyOutcome;
    private final String postalCode;
    private final String relatedEventIdentifier;
    private final String remoteIdentifier;
    private final String sessionKey;
    private final String sessionLevel;
    private final String sourceIp;
    private final String status;
    private final String subdivision;
    private final String tlsProtocol;
    private final String userId;
    private final String username;
    private final String userType;

    /**
     * Requires a Map under "payload". If it is absent, payload is null and the first payload.get
     * throws NullPointerException. String keys the payload lacks leave their fields null, and each
     * present value must already have the type it is cast to.
     */
    public Login(Map<String, Object> event) {
        // get payload
        Map<String, Object> payload = (Map<String, Object>) event.get("payload");

        // extract properties
        this.additionalInfo = (String) payload.get("AdditionalInfo");
        this.apiType = (String) payload.get("ApiType");
        this.apiVersion = (String) payload.get("ApiVersion");
        this.application = (String) payload.get("Application");
        this.authMethodReference = (String) payload.get("AuthMethodReference");
        this.authServiceId = (String) payload.get("AuthServiceId");
        this.browser = (String) payload.get("Browser");
        this.cipherSuite = (String) payload.get("CipherSuite");
        this.city = (String) payload.get("City");
        this.clientVersion = (String) payload.get("ClientVersion");
        this.country = (String) payload.get("Country");
        this.countryIso = (String) payload.get("CountryIso");
        // Defaults to 0.0 only when the key is absent. A present value boxed as a non-Double type
        // throws ClassCastException.
        this.evaluationTime = (Double) payload.getOrDefault("EvaluationTime", 0.0);
        this.eventDate = Utils.stringToInstant((String) payload.get("EventDate"));
        this.eventIdentifier = (String) payload.get("EventIdentifier");
        this.httpMethod = (String) payload.get("HttpMethod");
        this.loginGeoId = (String) payload.get("LoginGeoId");
        this.loginHistoryId = (String) payload.get("LoginHistoryId");
        this.loginKey = (String) payload.get("LoginKey");
        // When both keys are absent, the location reads as latitude 0.0 and longitude 0.0, which
        // is also a real point on the map. Consumers cannot tell the two cases apart from these
        // values alone.
        this.loginLatitude = (Double) payload.getOrDefault("LoginLatitude", 0.0);
        this.loginLongitude = (Double) payload.getOrDefault("LoginLongitude", 0.0);
        this.loginType = (String) payload.get("LoginType");
        this.loginUrl = (String) payload.get("LoginUrl");
        this.networkId = (String) payload.get("NetworkId");
        this.platform = (String) payload.get("Platform");
        this.policyId = (String) payload.get("PolicyId");
        this.policyOutcome = (String) payload.get("PolicyOutcome");
        this.postalCode = (String) payload.get("PostalCode");
        this.relatedEventIdentifier = (String) payload.get("RelatedEventIdentifier");
        this.remoteIdentifier = (String) payload.get("RemoteIdentifier");
        this.sessionKey = (String) payload.get("SessionKey");
        this.sessionLevel = (String) payload.get("SessionLevel");
        this.sourceIp = (String) payload.get("SourceIp");
        this.status = (String) payload.get("Status");
        this.subdivision = (String) payload.get("Subdivision");
        this.tlsProtocol = (String) payload.get("TlsProtocol");
        this.userId = (String) payload.get("UserId");
        this.username = (String) payload.get("Username");
        this.userType = (String) payload.get("UserType");
    }

    /**
     * Lists the session keys with browser and source IP. For example, loginKey a, sessionKey b,
     * browser c and sourceIp d give Login(loginKey=a, sessionKey=b, browser=c, sourceIp=d).
     */
    public String toString() {
        return String.format(
            "Login(loginKey=%s, sessionKey=%s, browser=%s, sourceIp=%s)",
            this.loginKey, this.sessionKey, this.browser, this.sourceIp
        );
    }

    /****************************************************************************
     * Accessors
     ***************************************************************************/

    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    public String getApiType() {
        return this.apiType;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    public String getApplication() {
        return this.application;
    }

    public String getAuthMethodReference() {
        return this.authMethodReference;
    }

    public String getAuthServiceId() {
        return this.authServiceId;
    }

    /**
     * Returns the payload's Browser text, or null when the payload had none.
     */
    public String getBrowser() {
        return this.browser;
    }

    public String getCipherSuite() {
        return this.cipherSuite;
    }

    public String getCity() {
        return this.city;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public String getCountry() {
        return this.country;
    }

    public String getCountryIso() {
        return this.countryIso;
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

    public String getHttpMethod() {
        return this.httpMethod;
    }

    public String getLoginGeoId() {
        return this.loginGeoId;
    }

    public String getLoginHistoryId() {
        return this.loginHistoryId;
    }

    public String getLoginKey() {
        return this.loginKey;
    }

    public double getLoginLatitude() {
        return this.loginLatitude;
    }

    public double getLoginLongitude() {
        return this.loginLongitude;
    }

    public String getLoginType() {
        return this.loginType;
    }

    public String getLoginUrl() {
        return this.loginUrl;
    }

    public String getNetworkId() {
        return this.networkId;
    }

    /**
     * Returns the payload's Platform text, or null when the key was absent.
     */
    public String getPlatform() {
        return this.platform;
    }

    public String getPolicyId() {
        return this.policyId;
    }

    public String getPolicyOutcome() {
        return this.policyOutcome;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public String getRelatedEventIdentifier() {
        return this.relatedEventIdentifier;
    }

    public String getRemoteIdentifier() {
        return this.remoteIdentifier;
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

    public String getStatus() {
        return this.status;
    }

    public String getSubdivision() {
        return this.subdivision;
    }

    public String getTlsProtocol() {
        return this.tlsProtocol;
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
        // Every value below is stamped with this timestamp from the event date, not the reporting
        // time. eventDate must be non-null, or toEpochMilli throws NullPointerException before
        // anything is sent.
        long timestamp = this.getEventDate().toEpochMilli();
        action.reportValue("AdditionalInfo", this.getAdditionalInfo(), timestamp);
        action.reportValue("ApiType", this.getApiType(), timestamp);
        action.reportValue("ApiVersion", this.getApiVersion(), timestamp);
        action.reportValue("Application", this.getApplication(), timestamp);
        action.reportValue("AuthMethodReference", this.getAuthMethodReference(), timestamp);
        action.reportValue("Browser", this.getBrowser(), timestamp);
        action.reportValue("CipherSuite", this.getCipherSuite(), timestamp);
        action.reportValue("City", this.getCity(), timestamp);
        action.reportValue("ClientVersion", this.getClientVersion(), timestamp);
        action.reportValue("Country", this.getCountry(), timestamp);
        action.reportValue("CountryIso", this.getCountryIso(), timestamp);
        // EvaluationTime goes through the double overload of reportValue, so it keeps its numeric
        // type.
        action.reportValue("EvaluationTime", this.getEvaluationTime(), timestamp);
        // The date also travels as ISO-8601 text from Instant.toString, in addition to serving as
        // the timestamp.
        action.reportValue("EventDate", this.getEventDate().toString(), timestamp);
        action.reportValue("EventIdentifier", this.getEventIdentifier(), timestamp);
        action.reportValue("LoginKey", this.getLoginKey(), timestamp);
        action.reportValue("LoginType", this.getLoginType(), timestamp);
        action.reportValue("Platform", this.getPlatform(), timestamp);
        action.reportValue("SessionKey", this.getSessionKey(), timestamp);
        action.reportValue("SessionLevel", this.getSessionLevel(), timestamp);
        action.reportValue("Status", this.getStatus(), timestamp);
        action.reportValue("UserId", this.getUserId(), timestamp);
        action.reportValue("UserType", this.getUserType(), timestamp);

        // This value is sent under the key "AuthService", not the payload's "AuthServiceId".
        // Anything reading the reported data must use the shorter name.
        action.reportValue("AuthService", this.getAuthServiceId(), timestamp);
        action.reportValue("HttpMethod", this.getHttpMethod(), timestamp);
        action.reportValue("LoginGeoId", this.getLoginGeoId(), timestamp);
        action.reportValue("LoginHistoryId", this.getLoginHistoryId(), timestamp);
        // Both coordinates are sent as doubles. Absent coordinates arrive as 0.0.
        action.reportValue("LoginLatitude", this.getLoginLatitude(), timestamp);
        action.reportValue("LoginLongitude", this.getLoginLongitude(), timestamp);
        action.reportValue("LoginUrl", this.getLoginUrl(), timestamp);
        action.reportValue("NetworkId", this.getNetworkId(), timestamp);
        action.reportValue("PolicyId", this.getPolicyId(), timestamp);
        action.reportValue("PolicyOutcome", this.getPolicyOutcome(), timestamp);
        action.reportValue("PostalCode", this.getPostalCode(), timestamp);
        action.reportValue("RelatedEventIdentifier", this.getRelatedEventIdentifier(), timestamp);
        action.reportValue("RemoteIdentifier", this.getRemoteIdentifier(), timestamp);
        action.reportValue("Subdivision", this.getSubdivision(), timestamp);
        action.reportValue("TlsProtocol", this.getTlsProtocol(), timestamp);

        // Username and SourceIp are the only values held back when the flag is false. UserId and
        // UserType are always sent.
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
