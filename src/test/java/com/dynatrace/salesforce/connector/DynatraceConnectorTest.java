/*
 * Feeds hand-built event payloads to one shared connector. It then checks, through the records the
 * endpoint printed, how sessions are created, reused, ended and skipped. Each test waits for
 * actions by name before it reads records, because the records reach the endpoint from the
 * sender's background thread. One BeaconRecords instance serves every test, so every check filters
 * by a session ID or by a value unique to that test's users.
 */
package com.dynatrace.salesforce.connector;

import com.dynatrace.salesforce.connector.models.LightningUri;
import com.dynatrace.salesforce.connector.models.Login;
import com.dynatrace.salesforce.connector.models.Logout;
import com.dynatrace.salesforce.connector.models.Report;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.dynatrace.salesforce.connector.BeaconRecords.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connector's rules, through the connector that the JVM's environment configures (set by the
 * build) and the monitoring-endpoint stand-in it sends to. Each test uses users of its own.
 */
class DynatraceConnectorTest {
    private static BeaconRecords beacons;
    private static DynatraceConnector connector;

    @BeforeAll
    static void start() throws Exception {
        // The port comes from the test.beacon.port system property; without it, Integer.parseInt
        // throws NumberFormatException and @BeforeAll fails.
        beacons = new BeaconRecords(Integer.parseInt(System.getProperty("test.beacon.port")));
        connector = DynatraceConnector.getDynatraceConnector();
    }

    @AfterAll
    static void stop() {
        beacons.close();
    }

    /**
     * Builds the map the event classes are constructed from: a single payload entry holding the
     * common fields. Extra pairs are put afterwards, so they override a default, as the logout
     * with its own EventDate does.
     */
    private static Map<String, Object> event(String user, String loginKey, Object... namesAndValues) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("UserId", user);
        payload.put("Username", user + "@example.com");
        payload.put("LoginKey", loginKey);
        payload.put("SourceIp", "10.0.0.7");
        payload.put("EventDate", Utils.formatter.format(Instant.now()));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            payload.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return Map.of("payload", payload);
    }

    /**
     * LoginUrl supplies the host that the web-request test expects in front of the page path.
     */
    private static Login login(String user, String loginKey) {
        return new Login(event(user, loginKey, "LoginType", user, "LoginUrl", "acme.my.salesforce.com"));
    }

    private static Report report(String user, String loginKey, String name) {
        return new Report(event(user, loginKey, "Operation", "Run", "Name", name));
    }

    /**
     * A random UUID keeps each user, and so its device ID, user name and action names, unique
     * among the tests that share the endpoint.
     */
    private static String newUser() {
        return "user-" + UUID.randomUUID();
    }

    @Test
    void sessionsAreReusedOnlyWithTheSameLoginKey() throws Exception {
        String user = newUser();
        // One login with key-1 and a report on the same key, then two reports on key-2.
        connector.process(login(user, "key-1"));
        connector.process(report(user, "key-1", user + "-first"));
        connector.process(report(user, "key-2", user + "-second"));
        connector.process(report(user, "key-2", user + "-third"));

        String loginSession = beacons.awaitAction("Login - " + user);
        assertEquals(loginSession, beacons.awaitAction("Report - Run (" + user + "-first)"));
        String secondSession = beacons.awaitAction("Report - Run (" + user + "-second)");
        // A different login key opens a new session, and later events with that key reuse it.
        assertNotEquals(loginSession, secondSession);
        assertEquals(secondSession, beacons.awaitAction("Report - Run (" + user + "-third)"));
        List<Map<String, String>> records = beacons.records();
        // The new login key ends the login's session.
        assertEquals(1, select(records, "record", "sessionEnd", "session", loginSession).size());
        // Both sessions start with the device ID that Utils.calculateDeviceID derives from the
        // user.
        assertEquals(2, select(records, "record", "sessionStart", "deviceId", String.valueOf(Utils.calculateDeviceID(user))).size());
        // DYNATRACE_CAPTURE_USER_DETAILS is true in the test environment.
        assertTrue(select(records, "record", "identifyUser", "session", loginSession).stream().allMatch(r -> r.get("tag").equals(user + "@example.com")));
        // The Login action and the first report both ran in the login's session, so each of these
        // values was reported twice there.
        assertEquals(2, select(records, "session", loginSession, "key", "Username", "value", user + "@example.com").size());
        assertEquals(2, select(records, "session", loginSession, "key", "SourceIp", "value", "10.0.0.7").size());
    }

    @Test
    void logoutEndsTheSessionAndUnknownUsersAreIgnored() throws Exception {
        String user = newUser();
        String stranger = newUser();
        // A fixed instant whose epoch milliseconds must appear as the session's end time.
        Instant logoutDate = Instant.parse("2026-01-02T03:04:05.678Z");
        connector.process(login(user, "key"));
        connector.process(new Logout(event(user, "key", "EventDate", Utils.formatter.format(logoutDate))));
        // A second logout, and a logout from a user with no login, must add no records.
        connector.process(new Logout(event(user, "key")));
        connector.process(new Logout(event(stranger, "key")));
        String marker = newUser();
        // The marker's login is processed last, and the test waits for its action before checking
        // that the earlier events added nothing further.
        connector.process(login(marker, "key"));

        String session = beacons.awaitAction("Login - " + user);
        beacons.awaitAction("Login - " + marker);
        List<Map<String, String>> records = beacons.records();
        // Only one Logout action reached the session, although two logouts were processed.
        assertEquals(1, select(records, "record", "action", "session", session, "name", "Logout").size());
        // The session has a single sessionEnd, and its time is the first logout's EventDate in
        // epoch milliseconds.
        assertEquals(List.of(String.valueOf(logoutDate.toEpochMilli())),
                select(records, "record", "sessionEnd", "session", session).stream().map(r -> r.get("time")).toList());
        // The stranger left no record carrying its device ID or its user tag.
        assertTrue(select(records, "deviceId", String.valueOf(Utils.calculateDeviceID(stranger))).isEmpty());
        assertTrue(select(records, "tag", stranger + "@example.com").isEmpty());
    }

    @Test
    void theWebRequestIsTracedOnlyWhenTheLoginIsCached() throws Exception {
        String user = newUser();
        String withoutLogin = newUser();
        connector.process(login(user, "key"));
        // PageStartTime and a Duration of 250.0 set the traced request's start and end.
        connector.process(new LightningUri(event(user, "key", "Operation", "Read", "PageUrl", "/lightning/" + user,
                "PageStartTime", Utils.formatter.format(Instant.now()), "Duration", 250.0, "PreviousPageEntityType", "Account")));
        // The same kind of event, but with no earlier login and no Duration.
        connector.process(new LightningUri(event(withoutLogin, "key", "Operation", "Read", "PageUrl", "/lightning/" + withoutLogin,
                "PageStartTime", Utils.formatter.format(Instant.now()))));

        String session = beacons.awaitAction("LightningUri - Read (/lightning/" + user + ")");
        String otherSession = beacons.awaitAction("LightningUri - Read (/lightning/" + withoutLogin + ")");
        List<Map<String, String>> records = beacons.records();
        Map<String, String> webRequest = select(records, "record", "webRequest", "session", session).get(0);
        // The URL is built from the https scheme, the login's LoginUrl and the event's PageUrl.
        assertEquals("https://acme.my.salesforce.com/lightning/" + user, webRequest.get("url"));
        assertEquals("200", webRequest.get("responseCode"));
        // The end time is the start time plus the Duration, here 250.
        assertEquals(Long.parseLong(webRequest.get("start")) + 250, Long.parseLong(webRequest.get("end")));
        // Without a cached login the action is still sent, but no web request is traced.
        assertTrue(select(records, "record", "webRequest", "session", otherSession).isEmpty());
        // Other event fields, such as PreviousPageEntityType, are reported as action values.
        assertEquals(1, select(records, "session", session, "key", "PreviousPageEntityType", "value", "Account").size());
    }

    @Test
    void deleteOldCacheEntriesEndsAndDropsOnlyTheOlderEntries() throws Exception {
        String old = newUser();
        String fresh = newUser();
        connector.process(login(old, "key"));
        // The 5 ms pauses put the old login before the cutoff and the fresh one after it.
        Thread.sleep(5);
        Instant cutoff = Instant.now();
        Thread.sleep(5);
        connector.process(login(fresh, "key"));

        // At least one, not exactly one, because entries left by earlier tests in the shared
        // connector can also be older than the cutoff.
        assertTrue(connector.deleteOldCacheEntries(cutoff) >= 1);
        // After the purge, the old user's report must open a new session, while the fresh user's
        // report reuses its login session.
        connector.process(report(old, "key", old));
        connector.process(report(fresh, "key", fresh));

        String oldSession = beacons.awaitAction("Login - " + old);
        String freshSession = beacons.awaitAction("Login - " + fresh);
        assertNotEquals(oldSession, beacons.awaitAction("Report - Run (" + old + ")"));
        assertEquals(freshSession, beacons.awaitAction("Report - Run (" + fresh + ")"));
        List<Map<String, String>> records = beacons.records();
        // Dropping an entry also ends its session, and the kept entry's session stays open.
        assertEquals(1, select(records, "record", "sessionEnd", "session", oldSession).size());
        assertTrue(select(records, "record", "sessionEnd", "session", freshSession).isEmpty());
    }
}
