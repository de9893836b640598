/*
 * Runs LoadGenerator in its own JVM, pointed at a local BeaconRecords endpoint, and waits for
 * session 1 to end. It then checks that the session has an action of each kind, a web request
 * answered with 200, a long value of 20, a client IP matching the reported SourceIp, and a user
 * identification. It also checks that the beacon query carries the application id from
 * DYNATRACE_APPLICATION_ID.
 */
package com.dynatrace.salesforce.connector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.dynatrace.salesforce.connector.BeaconRecords.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadGeneratorTest {

    @Test
    void theEndpointReceivesEachCyclesActions(@TempDir Path dir) throws Exception {
        // The endpoint's url() reaches the child through DYNATRACE_BEACON_URL. Try-with-resources
        // closes the endpoint only after the finally block below has destroyed the child.
        try (BeaconRecords beacons = new BeaconRecords(0)) {
            JavaProcess loadGenerator = new JavaProcess(LoadGenerator.class, Map.of("DYNATRACE_BEACON_URL", beacons.url(),
                    "DYNATRACE_APPLICATION_ID", "load-test", "DYNATRACE_LOG_LEVEL", "WARN",
                    "DYNATRACE_CAPTURE_USER_DETAILS", "true", "DYNATRACE_MAX_SESSION_AGE_MINUTES", "60"), dir.resolve("output.txt"));
            try {
                // Waits for a sessionEnd record of session 1, so that the assertions below read
                // that session's records once it has ended.
                List<Map<String, String>> records = beacons.await(received -> !select(received, "record", "sessionEnd", "session", "1").isEmpty());
                List<Map<String, String>> session = select(records, "session", "1");
                // Only name prefixes are compared, because the part after the dash varies per
                // action; Logout has no suffix at all.
                for (String prefix : List.of("Login - ", "LightningUri - ", "Report - ", "ConcurLongRunApexErrEvent - ", "Logout")) {
                    assertTrue(session.stream().anyMatch(record -> "action".equals(record.get("record")) && record.get("name").startsWith(prefix)), prefix);
                }
                assertFalse(select(session, "record", "webRequest", "responseCode", "200").isEmpty());
                assertFalse(select(session, "record", "value", "key", "CurrentValue", "type", "long", "value", "20").isEmpty());
                // Ties two record kinds together: the clientIp on the session start must equal the
                // value of the SourceIp key the generator reported.
                assertEquals(select(session, "record", "sessionStart").get(0).get("clientIp"), select(session, "key", "SourceIp").get(0).get("value"));
                assertFalse(select(session, "record", "identifyUser").isEmpty());
                assertTrue(beacons.output().contains("type=beacon&application=load-test&applicationVersion=v1.0.1&manufacturer=Dynatrace"));
            } finally {
                // Destroying the child in finally keeps a failed assertion from leaving the
                // generator running after the test.
                loadGenerator.process.destroy();
            }
        }
    }
}
