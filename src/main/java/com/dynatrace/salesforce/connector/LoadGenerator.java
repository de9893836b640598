/*
 * Feeds a DynatraceConnector an endless stream of synthetic events, one session per cycle. Each
 * cycle builds a Login, then one to four LightningUri events, one Report, one
 * ConcurLongRunApexErrEvent and one Logout, and passes each to the connector's process method in
 * that order. It then sleeps two seconds. Every follow-up event copies the login's key, source IP
 * and username, and takes its timestamp as an offset from the login's event date so it falls after
 * the login. Every event wraps its fields in a map held under the single key "payload".
 */
package com.dynatrace.salesforce.connector;

import com.dynatrace.salesforce.connector.models.ConcurLongRunApexErrEvent;
import com.dynatrace.salesforce.connector.models.LightningUri;
import com.dynatrace.salesforce.connector.models.Login;
import com.dynatrace.salesforce.connector.models.Logout;
import com.dynatrace.salesforce.connector.models.Report;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static com.dynatrace.salesforce.connector.Utils.formatter;

public class LoadGenerator {

    /**
     * These lists are parallel: generateLogin draws one index from 0 to 3 and reads that position
     * from each list, so one user's country, city, IP prefix, platform, username and browser
     * always match; for example, index 1 gives BR, Brazil, Sao Paulo and the 177.139.44. prefix.
     */
    private static final List<String> countryISOs = Arrays.asList("US", "BR", "DE", "AR");
    private static final List<String> countries = Arrays.asList("United States", "Brazil", "Germany", "Argentina");
    private static final List<String> cities = Arrays.asList("Dallas", "Sao Paulo", "Berlin", "Buenos Aires");
    /**
     * Each prefix ends with a dot because generateLogin appends a last octet from 1 to 255 to form
     * a full IPv4 address.
     */
    private static final List<String> ips = Arrays.asList("72.229.28.", "177.139.44.", "85.214.132.", "32.104.16.");
    private static final List<String> platforms = Arrays.asList("Linux", "Windows", "MacOS", "Android");
    private static final List<String> usernames = Arrays.asList("user.one@company.example", "user.two@company.example", "user.three@company.example", "user.four@company.example");
    private static final List<String> browsers = Arrays.asList("Firefox 88", "Chrome 43", "Internet Explorer 11", "Opera 23");
    /**
     * This list is not part of the parallel set: each LightningUri draws its own index into it,
     * independent of the user's index.
     */
    private static final List<String> operations = Arrays.asList("Read", "Create", "Update", "Delete");

    /**
     * The loop has no exit condition, so the generator runs until the process is stopped; an
     * InterruptedException from the sleep propagates out of main and ends it.
     */
    public static void main(String[] args) throws InterruptedException {
        final DynatraceConnector connector = DynatraceConnector.getDynatraceConnector();

        while (true) {
            final Login login = generateLogin();
            connector.process(login);
            // nextInt(4) returns 0 to 3, so each session gets 1 to 4 page events.
            final List<LightningUri> lightningUris = generateLightningUris(login, 1 + new Random().nextInt(4));
            for (LightningUri lightningUri : lightningUris) {
                connector.process(lightningUri);
            }
            // nextInt(1) always returns 0, so each cycle asks for exactly one report.
            final List<Report> reports = generateReports(login, 1 + new Random().nextInt(1));
            for (Report report : reports) {
                connector.process(report);
            }
            final ConcurLongRunApexErrEvent concurLongRunApexErrEvent = generateConcurLongRunApexErrEvent(login);
            connector.process(concurLongRunApexErrEvent);
            // The logout is built and processed last, and its time lies 24 to 73 seconds after the
            // login, after every other event in the session.
            final Logout logout = generateLogout(login);
            connector.process(logout);
            // Each login is stamped 30 seconds before now while its logout may come up to 73
            // seconds later, so sessions from back-to-back cycles overlap in event time.
            Thread.sleep(2000);
        }
    }


    /**
     * The error event is stamped 5 ms after the login and copies its login key, session key,
     * source IP, user ID and username so it matches that session; its CurrentValue of 20 is above
     * its LimitValue of 18.
     */
    private static ConcurLongRunApexErrEvent generateConcurLongRunApexErrEvent(final Login login) {
        final Map<String, Object> payload = new HashMap<String, Object>();
        final Instant eventTime = Instant.ofEpochMilli(login.getEventDate().toEpochMilli() + 5L);
        payload.put("CreatedDate", formatter.format(eventTime));
        payload.put("CurrentValue", 20);
        payload.put("EventDate", formatter.format(eventTime));
        payload.put("EventIdentifier", "ConcurLongRunApexErrEvent");
        // EventUuid, ReplayId and RequestId each get a new random UUID, so no two generated events
        // share them.
        payload.put("EventUuid", UUID.randomUUID().toString());
        payload.put("LimitValue", 18);
        payload.put("LoginKey", login.getLoginKey());
        payload.put("Quiddity", "Apex");
        payload.put("ReplayId", UUID.randomUUID().toString());
        payload.put("RequestId", UUID.randomUUID().toString());
        payload.put("RequestUri", "/services/data/v51.0/sobjects/Account");
        payload.put("SessionKey", login.getSessionKey());
        payload.put("SessionLevel", "User");
        payload.put("SourceIp", login.getSourceIp());
        payload.put("UserId", login.getUserId());
        payload.put("Username", login.getUsername());
        // Map.of gives an immutable one-entry wrapper and rejects null values, so only the
        // non-null payload map goes into it; any null field values must sit inside the HashMap.
        Map<String, Object> message = Map.of("payload", payload);
        return new ConcurLongRunApexErrEvent(message);
    }

    /**
     * A single random index picks a matching user profile. The login is stamped 30 seconds in the
     * past, so follow-up events placed up to 73 seconds later end at most 43 seconds after the
     * current time.
     */
    private static Login generateLogin() {
        final int randomIndex = new Random().nextInt(4);
        final Instant loginTime = Instant.now().minus(30, ChronoUnit.SECONDS);
        final String username = usernames.get(randomIndex);
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("LoginKey", UUID.randomUUID().toString());
        payload.put("EventDate", formatter.format(loginTime));
        payload.put("CreatedDate", formatter.format(loginTime));
        payload.put("CountryIso", countryISOs.get(randomIndex));
        payload.put("Country", countries.get(randomIndex));
        payload.put("City", cities.get(randomIndex));
        // EvaluationTime is a double in the range [0, 2000).
        payload.put("EvaluationTime", new Random().nextDouble() * 2000);
        payload.put("Platform", platforms.get(randomIndex));
        // The host that LightningUri web requests are traced on.
        payload.put("LoginUrl", "company.my.salesforce.com");
        // The last octet is 1 plus nextInt(255), which gives 1 to 255; for example, index 2 with a
        // draw of 9 gives 85.214.132.10.
        payload.put("SourceIp", ips.get(randomIndex) + (1 + new Random().nextInt(255)));
        payload.put("UserType", "Standard");
        payload.put("Username", username);
        // UserId reuses the username, and the logout, page and report generators copy getUsername
        // into UserId the same way.
        payload.put("UserId", username);
        payload.put("Browser", browsers.get(randomIndex));
        Map<String, Object> message = Map.of("payload", payload);
        return new Login(message);
    }

    private static Logout generateLogout(Login login) {
        // The offset is (24 + 0..49) seconds in milliseconds; for example, a draw of 6 gives 30000
        // ms, so the logout comes 30 seconds after the login.
        final int sessionDuration = (24 + new Random().nextInt(50)) * 1000;
        final Instant logoutTime = Instant.ofEpochMilli(login.getEventDate().toEpochMilli() + sessionDuration);
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("LoginKey", login.getLoginKey());
        payload.put("EventDate", formatter.format(logoutTime));
        payload.put("SourceIp", login.getSourceIp());
        payload.put("Username", login.getUsername());
        payload.put("UserId", login.getUsername());
        Map<String, Object> message = Map.of("payload", payload);
        return new Logout(message);
    }

    /**
     * Builds a Report whose payload consists of fixed literal values, not values drawn from the
     * login. Several fields are null (Operation, PolicyOutcome, RelatedEventIdentifier,
     * RowsReturned, PolicyId), which the inner HashMap accepts.
     */
    private static Report generateBadReport(Login login) {
        final int sessionDuration = (24 + new Random().nextInt(50)) * 1000;
        final Instant reportTime = Instant.ofEpochMilli(login.getEventDate().toEpochMilli() + sessionDuration);
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("EventDate", formatter.format(reportTime));
        payload.put("EvaluationTime", 0.0);
        payload.put("NumberOfColumns", 10L);
        payload.put("Operation", null);
        payload.put("LoginHistoryId", "0Ya3V000020ypygSAA");
        payload.put("Name", "BANNETTE MAJO");
        payload.put("AppName", "one:one");
        payload.put("ColumnHeaders", "AbonnementAssocie__r.Name,JoursRestants__c,Region__c,CaseNumber,Reason,SousMotif__c,Subject,Origin,CreatedDate,ActionMetier__c");
        payload.put("CreatedById", "0050N000006DeDiQAK");
        payload.put("OwnerId", "0053V000002fFKqQAM");
        payload.put("SessionKey", "2mRR8SUOFEvGr9yy");
        payload.put("PolicyOutcome", null);
        payload.put("DeveloperName", "Bannette_Majo");
        payload.put("EventIdentifier", "d4a2e49a-583d-4aa7-8995-605f886621f8");
        payload.put("RelatedEventIdentifier", null);
        payload.put("ExecutionIdentifier", "26b43685-7971-42b0-b119-850191fd9852");
        payload.put("RowsProcessed", 51.0);
        payload.put("RowsReturned", null);
        payload.put("Sequence", 1L);
        payload.put("ListViewId", "00B3V000001ExC1UAK");
        payload.put("EventSource", "Lightning");
        payload.put("SourceIp", "203.0.113.10");
        payload.put("Scope", "entity");
        payload.put("Username", "report.user.ext@customer.example");
        payload.put("UserId", "0053V000002fFKqQAM");
        payload.put("CreatedDate", "2022-08-23T12:46:54.115Z");
        payload.put("LoginKey", "FytJe2Pc+tCRF5GV");
        payload.put("PolicyId", null);
        payload.put("QueriedEntities", "Case");
        payload.put("SessionLevel", "STANDARD}");
        Map<String, Object> message = Map.of("payload", payload);
        return new Report(message);
    }

    /**
     * Builds a LightningUri the same way: a fixed payload with fixed EventDate and PageStartTime
     * strings, identifiers that do not come from the passed login, and null device, SDK and
     * previous-page fields.
     */
    private static LightningUri generateBadLightningUri(Login login) {
        final int sessionDuration = (24 + new Random().nextInt(50)) * 1000;
        final Instant lightningUriTime = Instant.ofEpochMilli(login.getEventDate().toEpochMilli() + sessionDuration);
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("DevicePlatform", "SFX:BROWSER:DESKTOP");
        payload.put("EventDate", "2022-08-23T15:52:57.000Z");
        payload.put("DeviceId", null);
        payload.put("PreviousPageUrl", null);
        payload.put("OsVersion", null);
        payload.put("PreviousPageEntityId", null);
        payload.put("SdkVersion", null);
        payload.put("Operation", "Delete");
        payload.put("AppName", "one:one");
        payload.put("SdkAppType", null);
        payload.put("SdkAppVersion", null);
        payload.put("PageUrl", "/lightning/r/Abonnement__c/a000N00001WX0beQAD/view");
        payload.put("CreatedById", "0050N000006DeDiQAK");
        payload.put("SessionKey", "dhh2+bz0qs5z8xfP");
        payload.put("EffectivePageTime", 0.0);
        payload.put("DeviceSessionId", "22a4a13aa5e3f3957e76ce31a2482f3f8c9577e2");
        payload.put("RecordId", "a013V000008dmmwQAA");
        payload.put("DeviceModel", null);
        payload.put("EventIdentifier", "1f36ea34-d655-4d50-9606-5fd79adf5ea8");
        payload.put("ConnectionType", null);
        payload.put("RelatedEventIdentifier", null);
        payload.put("PageStartTime", "2022-08-23T07:45:14.000Z");
        payload.put("OsName", "OTHER");
        payload.put("Duration", 0.0);
        payload.put("SourceIp", "203.0.113.20");
        payload.put("Username", "page.user.ext@customer.example");
        payload.put("UserId", "0053V000001yWkmQAE");
        payload.put("CreatedDate", "2022-08-23T15:53:01.570Z");
        payload.put("PreviousPageAppName", null);
        payload.put("PreviousPageEntityType", null);
        payload.put("LoginKey", "TeX52CAQ4BjuSF5u");
        payload.put("UserType", "Standard");
        payload.put("SessionLevel", "STANDARD");
        payload.put("QueriedEntities", "AutresPersonnesAssociees__c");
        Map<String, Object> message = Map.of("payload", payload);
        return new LightningUri(message);
    }

    /**
     * Each of the quantity events gets its own random offset of 1 to 16 seconds after the login,
     * and that one time is used for EventDate, CreatedDate and PageStartTime. A quantity of zero
     * or less returns an empty list.
     */
    private static List<LightningUri> generateLightningUris(Login login, int quantity) {
        final List<LightningUri> lightningUris = new ArrayList<LightningUri>();
        for (int i = 0; i < quantity; i++) {
            final int sessionDuration = (1 + new Random().nextInt(16)) * 1000;
            final Instant eventTime = Instant.ofEpochMilli(login.getEventDate().toEpochMilli() + sessionDuration);
            final Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("LoginKey", login.getLoginKey());
            payload.put("EventDate", formatter.format(eventTime));
            payload.put("CreatedDate", formatter.format(eventTime));
            payload.put("PageStartTime", formatter.format(eventTime));
            payload.put("SourceIp", login.getSourceIp());
            payload.put("Username", login.getUsername());
            payload.put("AppName", "one:one");
            // Duration is a double from 2000.0 to 6999.0 in whole steps.
            payload.put("Duration", 2000.0 + new Random().nextInt(5000));
            payload.put("Operation", operations.get(new Random().nextInt(4)));
            // A random UUID fills the record segment of the path, so every generated page URL is
            // distinct.
            payload.put("PageUrl", String.format("/lightning/r/Contact/%s/view", UUID.randomUUID()));
            payload.put("QueriedEntities", "Contact");
            payload.put("UserId", login.getUsername());
            Map<String, Object> message = Map.of("payload", payload);
            lightningUris.add(new LightningUri(message));
        }
        return lightningUris;
    }

    /**
     * Reports use the same 1 to 16 second offset as page events. Apart from the times, the
     * login-derived fields and EvaluationTime (500.0 to 1999.0), every field is a constant.
     */
    private static List<Report> generateReports(Login login, int quantity) {
        final List<Report> reports = new ArrayList<Report>();
        for (int i = 0; i < quantity; i++) {
            final int sessionDuration = (1 + new Random().nextInt(16)) * 1000;
            final Instant eventTime = Instant.ofEpochMilli(login.getEventDate().toEpochMilli() + sessionDuration);
            final Map<String, Object> payload = new HashMap<String, Object>();
            payload.put("LoginKey", login.getLoginKey());
            payload.put("CreatedDate", formatter.format(eventTime));
            payload.put("EventDate", formatter.format(eventTime));
            payload.put("SourceIp", login.getSourceIp());
            payload.put("Username", login.getUsername());
            payload.put("ReportId", "00O09000004e1wx");
            payload.put("RowsProcessed", 8.0);
            payload.put("EvaluationTime", 500.0 + new Random().nextInt(1500));
            payload.put("Operation", "ReportRunFromLightning");
            payload.put("Description", "Which flows run, what’s the status of each interview, and how long do users take to complete the screens?");
            payload.put("Name", "Sample Flow Report: Screen Flows");
            payload.put("NumberOfColumns", 5L);
            // Records holds an empty result as a JSON string, not as a nested map.
            payload.put("Records", "{\"totalSize\":0,\"rows\":[]}");
            payload.put("UserId", login.getUsername());
            payload.put("Scope", "organization");
            Map<String, Object> message = Map.of("payload", payload);
            reports.add(new Report(message));
        }
        return reports;
    }
}
