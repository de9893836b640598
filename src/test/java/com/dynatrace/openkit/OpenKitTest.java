/*
 * Drives the public API end to end against a local HTTP endpoint that prints what it receives. It
 * also checks the logger's level filter against a byte buffer. The query-string check depends on
 * the builder's empty default manufacturer and on the sender's fixed parameter order.
 */
package com.dynatrace.openkit;

import com.dynatrace.openkit.api.Action;
import com.dynatrace.openkit.api.LogLevel;
import com.dynatrace.openkit.api.OpenKit;
import com.dynatrace.openkit.api.Session;
import com.dynatrace.openkit.util.DefaultLogger;
import com.dynatrace.salesforce.connector.BeaconRecords;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static com.dynatrace.salesforce.connector.BeaconRecords.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpenKitTest {

    @Test
    void initializationFailsWhenNothingAnswers() throws Exception {
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so every status request is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // An ERROR logger hides the warning that each failed status attempt logs.
        OpenKit openKit = new DynatraceOpenKitBuilder("http://127.0.0.1:" + closedPort + "/mbeacon", "app", 1)
                .withLogger(new DefaultLogger(LogLevel.ERROR)).build();
        // The latch is never counted down, so the wait runs out after 500 ms and returns false.
        assertFalse(openKit.waitForInitCompletion(500));
    }

    @Test
    void beaconsCarryTheSettingsAndOneRecordALine() throws Exception {
        // Port 0 lets the server choose a free port, and url() reports the one it chose.
        try (BeaconRecords beacons = new BeaconRecords(0)) {
            OpenKit openKit = new DynatraceOpenKitBuilder(beacons.url(), "app-7", 1).withApplicationVersion("v9").build();
            assertTrue(openKit.waitForInitCompletion(5000));
            Session session = openKit.createSession("10.1.1.1", "v1", Instant.ofEpochMilli(1000), 42, "Linux", "Firefox");
            Action action = session.enterAction("Save", 1000);
            // The value holds a line break, a tab and a backslash, to check that record escaping
            // keeps it on one line.
            action.reportValue("Description", "first line\nsecond\tcolumn \\ end", 1001);
            action.leaveAction(1500);
            long beforeEnd = System.currentTimeMillis();
            session.end();

            // sessionEnd is queued last, and flush keeps queue order, so once sessionEnd has
            // arrived the earlier records have arrived too.
            List<Map<String, String>> records = beacons.await(received -> !select(received, "record", "sessionEnd").isEmpty());
            assertEquals("first line\\nsecond\\tcolumn \\\\ end", select(records, "key", "Description").get(0).get("value"));
            // The order follows the queue: sessionStart from createSession, then the action record
            // and its value from leaveAction, then sessionEnd from end().
            assertEquals(List.of("sessionStart", "action", "value", "sessionEnd"), records.stream().map(r -> r.get("record")).toList());
            // end() takes the timing provider's current time.
            assertTrue(Math.abs(Long.parseLong(select(records, "record", "sessionEnd").get(0).get("time")) - beforeEnd) < 1000);
            // The agent technology type defaults to the protocol's own.
            assertTrue(beacons.output().contains("type=beacon&application=app-7&applicationVersion=v9&manufacturer=&deviceId=1&agentTechnologyType=okjava&protocolVersion=3"));
        }
    }

    @Test
    void theLoggerWritesOnlyItsLevelAndMoreSevereOnes() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before the buffer is read.
        DefaultLogger logger = new DefaultLogger(LogLevel.WARN, new PrintStream(output, true));
        logger.debug("debug message");
        logger.info("info message");
        logger.warning("warning message");
        logger.error("error message", new IllegalStateException("cause"));
        String written = output.toString();
        assertFalse(written.contains("debug message") || written.contains("info message"));
        assertTrue(written.contains("WARN") && written.contains("warning message"));
        // The cause appears through the stack trace that log() prints after the error line.
        assertTrue(written.contains("ERROR") && written.contains("error message") && written.contains("IllegalStateException: cause"));
    }
}
