/*
 * Starts MonitoringEndpoint on the given port with its output captured in memory, and turns that
 * output back into records that tests can filter. records() reparses the whole buffer on every
 * call, so the results keep growing for as long as the instance lives. await polls records(), and
 * select and awaitAction filter what it returns.
 */
package com.dynatrace.salesforce.connector;

import com.sun.net.httpserver.HttpServer;
import standin.MonitoringEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the monitoring-endpoint stand-in in the test JVM and reads back the records it printed.
 */
public class BeaconRecords implements AutoCloseable {
    /**
     * Written by the endpoint's thread and read by the tests; the PrintStream flushes on every
     * println.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final HttpServer server;

    public BeaconRecords(int port) throws IOException {
        server = MonitoringEndpoint.start(port, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    public String url() {
        // Takes the port from the running server, not from the constructor argument, so it also
        // works when 0 was passed.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mbeacon";
    }

    public String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Every record received so far, as its fields by name, with its record type under "record".
     */
    public List<Map<String, String>> records() {
        List<Map<String, String>> records = new ArrayList<>();
        for (String line : output().split("\n")) {
            // Only lines indented by two spaces are records; every other output line is skipped.
            if (line.startsWith("  ")) {
                // Fields are tab-separated and the first is the record type. Example: a line with
                // action, session=1 and name=a=b gives record=action, session=1, name=a=b, because
                // split with limit 2 keeps any later '=' in the value. Values keep the sender's
                // backslash escapes.
                String[] fields = line.substring(2).split("\t");
                Map<String, String> record = new HashMap<>();
                record.put("record", fields[0]);
                for (int i = 1; i < fields.length; i++) {
                    String[] nameAndValue = fields[i].split("=", 2);
                    record.put(nameAndValue[0], nameAndValue[1]);
                }
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Waits up to 30 s until the records received meet the condition.
     */
    public List<Map<String, String>> await(Predicate<List<Map<String, String>>> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        List<Map<String, String>> records = records();
        // Rechecked every 100 ms. After 30 s, fail() throws with the whole output, so the failed
        // test shows what did arrive.
        while (!condition.test(records)) {
            if (System.currentTimeMillis() > deadline) {
                fail("The monitoring endpoint did not receive the expected records:\n" + output());
            }
            Thread.sleep(100);
            records = records();
        }
        return records;
    }

    /**
     * The records that have all the given fields, given as name, value, name, value...
     */
    public static List<Map<String, String>> select(List<Map<String, String>> records, String... namesAndValues) {
        return records.stream().filter(record -> {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // A record without the field gives null, which never equals the wanted value.
                // Arguments must come in pairs, and passing none selects every record.
                if (!namesAndValues[i + 1].equals(record.get(namesAndValues[i]))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Waits until an action with the given name was received and returns its session ID.
     */
    public String awaitAction(String name) throws InterruptedException {
        // Returns the session of the first matching action in the output.
        return select(await(records -> !select(records, "record", "action", "name", name).isEmpty()), "record", "action", "name", name).get(0).get("session");
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
