/*
 * Each test starts Main in its own JVM against two local HTTP servers: one from Salesforce.start,
 * which handles logins, publishes posted events and accepts a revoke, and a BeaconRecords endpoint
 * that collects what Main forwards. A PKCS12 keystore and its exported certificate are created
 * once with keytool for the connected-app login. Tests publish events, read from each reply how
 * many subscribers the event reached, and then wait for the matching action on the endpoint.
 * startMain registers every process so that stop() destroys it after each test.
 */
package com.dynatrace.salesforce.connector;

import com.sun.net.httpserver.HttpServer;
import standin.Salesforce;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.dynatrace.salesforce.connector.BeaconRecords.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Main as a process, against the Salesforce and monitoring-endpoint stand-ins in the test JVM.
 */
class MainTest {
    private static final String USERNAME = "integration@example.com";
    private static final String PASSWORD = "s3cret";
    private static final String LOGIN_URL = "acme.my.salesforce.com";

    @TempDir
    static Path dir;
    private HttpServer salesforce;
    private String salesforceUrl;
    private BeaconRecords beacons;
    private final List<JavaProcess> processes = new ArrayList<>();

    @BeforeAll
    static void makeKeystore() throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "connector", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=connector",
                "-keystore", dir.resolve("keystore.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        run(keytool, "-exportcert", "-rfc", "-alias", "connector", "-keystore", dir.resolve("keystore.p12").toString(),
                "-storepass", "changeit", "-file", dir.resolve("connector.pem").toString());
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows keytool's messages in the test output. A nonzero exit fails the setup
        // before any test runs.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @BeforeEach
    void startStandIns() throws Exception {
        // Both servers are created anew before each test, so every test reads only the beacon
        // records that its own Main sent.
        salesforce = Salesforce.start(0, USERNAME, PASSWORD, dir.resolve("connector.pem").toString());
        salesforceUrl = "http://127.0.0.1:" + salesforce.getAddress().getPort();
        beacons = new BeaconRecords(0);
    }

    @AfterEach
    void stop() {
        // Destroys every process that startMain launched, including those that already exited,
        // before closing the servers they talk to.
        processes.forEach(p -> p.process.destroy());
        salesforce.stop(0);
        beacons.close();
    }

    private Map<String, String> environment(String authenticationMethod) {
        // Builds a complete environment for both login methods, so each test changes only the
        // method and whatever it wants wrong or missing. Every capture flag starts as true, which
        // is why the username/password test expects an action from every channel.
        Map<String, String> environment = new HashMap<>();
        environment.put("SALESFORCE_AUTHENTICATION_METHOD", authenticationMethod);
        environment.put("SALESFORCE_USERNAME", USERNAME);
        environment.put("SALESFORCE_URL", salesforceUrl);
        environment.put("SALESFORCE_PASSWORD", PASSWORD);
        environment.put("SALESFORCE_CONSUMER_KEY", "consumer-key");
        environment.put("SALESFORCE_AUDIENCE", "https://login.salesforce.com");
        environment.put("SALESFORCE_KEYSTORE_LOCATION", dir.resolve("keystore.p12").toString());
        environment.put("SALESFORCE_KEYSTORE_PASSWORD", "changeit");
        environment.put("SALESFORCE_KEY_ALIAS", "connector");
        environment.put("SALESFORCE_KEY_PASSWORD", "changeit");
        environment.put("DYNATRACE_BEACON_URL", beacons.url());
        environment.put("DYNATRACE_APPLICATION_ID", "main-test");
        environment.put("DYNATRACE_LOG_LEVEL", "INFO");
        environment.put("DYNATRACE_CAPTURE_USER_DETAILS", "true");
        environment.put("DYNATRACE_MAX_SESSION_AGE_MINUTES", "60");
        for (String flag : List.of("LOGOUT", "LIGHTNING_URI", "REPORT", "LISTVIEW", "API", "URI", "CONCUR_LONG_RUN_APEX_ERR")) {
            environment.put("DYNATRACE_CAPTURE_" + flag, "true");
        }
        return environment;
    }

    private JavaProcess startMain(Map<String, String> environment, String name) throws Exception {
        // The log file is named after the caller's name inside the shared directory, so callers
        // must pass distinct names.
        JavaProcess main = new JavaProcess(Main.class, environment, dir.resolve(name + ".log"));
        processes.add(main);
        return main;
    }

    /**
     * Publishes the event on the stand-in and returns how many subscribers it reached.
     */
    private long publish(String channel, String user, Object... namesAndValues) throws Exception {
        Map<String, Object> payload = new HashMap<>(Map.of("UserId", user, "Username", user + "@example.com",
                "LoginKey", "key-" + user, "SourceIp", "10.0.0.9", "EventDate", Utils.formatter.format(Instant.now())));
        // namesAndValues are pairs, a name followed by its value, that add to or replace the
        // common fields. An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            payload.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // The channel path is appended to /publish; for example, /event/UriEventStream is posted
        // to /publish/event/UriEventStream.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(salesforceUrl + "/publish" + channel))
                .POST(HttpRequest.BodyPublishers.ofString(new JSON().toJSON(payload))).build(), HttpResponse.BodyHandlers.ofString());
        // The reply is a JSON object whose subscribers number the Jetty parser returns as a Long.
        // A value of 0 means nobody was subscribed to that channel.
        return (Long) ((Map<?, ?>) new JSON().fromJSON(response.body())).get("subscribers");
    }

    /**
     * Publishes one event on each channel and returns each channel's expected action with the
     * number of subscribers its event reached.
     */
    private Map<String, Long> publishOnEveryChannel(String user) throws Exception {
        // One formatted instant serves as both PageStartTime and CreatedDate.
        String now = Utils.formatter.format(Instant.now());
        // LinkedHashMap keeps the publishing order, so awaitActions waits for the actions in the
        // order the events were sent.
        Map<String, Long> actions = new LinkedHashMap<>();
        // Each key is the action name the test expects from the event's fields. For example,
        // LoginType Remote Access 2.0 gives "Login - Remote Access 2.0", and Quiddity Apex with
        // CurrentValue 12 and LimitValue 10 gives "ConcurLongRunApexErrEvent - Apex (12/10)".
        actions.put("Login - Remote Access 2.0", publish("/event/LoginEventStream", user, "LoginType", "Remote Access 2.0",
                "LoginUrl", LOGIN_URL, "EvaluationTime", 12.5, "Platform", "Linux", "Browser", "Firefox"));
        actions.put("LightningUri - Read (/lightning/r/Contact/1/view)", publish("/event/LightningUriEventStream", user,
                "Operation", "Read", "PageUrl", "/lightning/r/Contact/1/view", "PageStartTime", now, "Duration", 250.0));
        actions.put("Report - ReportRunFromLightning (Pipeline)", publish("/event/ReportEventStream", user,
                "Operation", "ReportRunFromLightning", "Name", "Pipeline", "EvaluationTime", 40.0, "NumberOfColumns", 5L, "RowsProcessed", 8.0));
        actions.put("ListView - AllOpenLeads", publish("/event/ListViewEventStream", user,
                "DeveloperName", "AllOpenLeads", "EvaluationTime", 3.0, "NumberOfColumns", 4L, "Sequence", 1L, "RowsProcessed", 10.0));
        actions.put("Api - Query (SELECT Id FROM Account)", publish("/event/ApiEventStream", user, "Operation", "Query",
                "Query", "SELECT Id FROM Account", "ElapsedTime", 35L, "ApiVersion", 57.0, "RowsProcessed", 1.0, "RowsReturned", 1.0));
        actions.put("Uri - Read (/home)", publish("/event/UriEventStream", user, "Operation", "Read", "Name", "/home"));
        actions.put("ConcurLongRunApexErrEvent - Apex (12/10)", publish("/event/ConcurLongRunApexErrEvent", user,
                "CreatedDate", now, "CurrentValue", 12L, "LimitValue", 10L, "Quiddity", "Apex"));
        // Logout carries only the common fields and is published last.
        actions.put("Logout", publish("/event/LogoutEventStream", user));
        return actions;
    }

    private void awaitActions(Map<String, Long> actions) throws Exception {
        for (Map.Entry<String, Long> action : actions.entrySet()) {
            // An event that reached no subscriber cannot produce an action, so waiting for one
            // would only run into the timeout.
            if (action.getValue() > 0) {
                beacons.awaitAction(action.getKey());
            }
        }
    }

    @Test
    void usernamePasswordLoginForwardsEveryChannelAndLogsInAgainAfterRevoke() throws Exception {
        JavaProcess main = startMain(environment("USERNAME_PASSWORD"), "password");
        // Publishing starts only after this line appears. An event published before its channel is
        // subscribed reaches nobody, and the count check below would fail.
        main.awaitOutput("Subscribed to /event/ConcurLongRunApexErrEvent");

        Map<String, Long> actions = publishOnEveryChannel("005PW");
        // Every event must have reached exactly one subscriber; on failure the message shows the
        // whole map of counts.
        assertTrue(actions.values().stream().allMatch(subscribers -> subscribers == 1), actions.toString());
        awaitActions(actions);
        // Waiting for the sessionEnd record lets the checks below read the session's records after
        // it has ended.
        List<Map<String, String>> records = beacons.await(received -> !select(received, "record", "sessionEnd").isEmpty());
        assertEquals("https://" + LOGIN_URL + "/lightning/r/Contact/1/view", select(records, "record", "webRequest").get(0).get("url"));
        // CurrentValue 12 and ElapsedTime 35 must each appear exactly once, typed as long.
        assertEquals(1, select(records, "key", "CurrentValue", "type", "long", "value", "12").size());
        assertEquals(1, select(records, "key", "ElapsedTime", "type", "long", "value", "35").size());
        assertEquals(List.of("005PW@example.com"), select(records, "record", "identifyUser").stream().map(r -> r.get("tag")).distinct().toList());

        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(salesforceUrl + "/revoke")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        // After the revoke, an event is published every 200 ms until one reaches a subscriber
        // again or 30 s pass. If the time runs out, awaitAction below is the check that fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (publish("/event/UriEventStream", "005PW", "Operation", "Read", "Name", "/after-revoke") == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // Receiving the action for the event published after the revoke shows that forwarding
        // resumed, and the alive check shows that the revoke did not stop Main.
        beacons.awaitAction("Uri - Read (/after-revoke)");
        assertTrue(main.process.isAlive());
    }

    @Test
    void connectedAppLoginForwardsTheFlaggedChannels() throws Exception {
        Map<String, String> environment = environment("CONNECTED_APP");
        // Removing the password shows that the connected-app login runs without it.
        environment.remove("SALESFORCE_PASSWORD");
        environment.put("DYNATRACE_CAPTURE_USER_DETAILS", "false");
        // TRUE must enable the Report channel while yes must not enable the Api channel, so the
        // checks below show which spellings count as true.
        environment.put("DYNATRACE_CAPTURE_REPORT", "TRUE");
        environment.put("DYNATRACE_CAPTURE_API", "yes");
        JavaProcess main = startMain(environment, "connected-app");
        main.awaitOutput("Subscribed to /event/ConcurLongRunApexErrEvent");

        Map<String, Long> actions = publishOnEveryChannel("005CA");
        // Removing the Api entry checks that its event reached no subscriber, and it also keeps
        // the count check and awaitActions to the flagged channels.
        assertEquals(0, actions.remove("Api - Query (SELECT Id FROM Account)"));
        assertTrue(actions.values().stream().allMatch(subscribers -> subscribers == 1), actions.toString());
        awaitActions(actions);
        List<Map<String, String>> records = beacons.records();
        // String.valueOf turns a missing name into the text null, so records without a name don't
        // throw here.
        assertTrue(records.stream().noneMatch(r -> String.valueOf(r.get("name")).startsWith("Api - ")));
        // Without user details the user is identified by ID, and Login reports no name or IP.
        assertEquals(List.of("005CA"), select(records, "record", "identifyUser").stream().map(r -> r.get("tag")).distinct().toList());
        // The Login action's id is used to find the value records attached to that action, and
        // none of them may be Username or SourceIp.
        String loginAction = select(records, "record", "action", "name", "Login - Remote Access 2.0").get(0).get("action");
        assertTrue(select(records, "action", loginAction, "key", "Username").isEmpty());
        assertTrue(select(records, "action", loginAction, "key", "SourceIp").isEmpty());
    }

    @Test
    void missingSettingsUnknownMethodsAndFailedLoginsOrHandshakesExitWithStatusOne() throws Exception {
        Map<String, String> noUsername = environment("USERNAME_PASSWORD");
        noUsername.remove("SALESFORCE_USERNAME");
        Map<String, String> wrongPassword = environment("USERNAME_PASSWORD");
        wrongPassword.put("SALESFORCE_PASSWORD", "wrong");
        Map<String, String> wrongKey = environment("CONNECTED_APP");
        // A subject other than the user whose certificate the server was given must make the token
        // request fail with status 400, as the case message below states.
        wrongKey.put("SALESFORCE_USERNAME", "someone.else@example.com");
        // A login whose instance has no streaming endpoint, so the handshake fails.
        HttpServer noStreaming = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String noStreamingUrl = "http://127.0.0.1:" + noStreaming.getAddress().getPort();
        // Answers every token request with a token and an instance_url pointing at this same
        // server. The handshake then goes to /cometd/57.0 here, a path with no context, so the
        // handshake fails.
        noStreaming.createContext("/services/oauth2/token", exchange -> {
            byte[] answer = new JSON().toJSON(Map.of("access_token", "token", "instance_url", noStreamingUrl)).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        noStreaming.start();
        Map<String, String> failedHandshake = environment("CONNECTED_APP");
        failedHandshake.put("SALESFORCE_URL", noStreamingUrl);
        // Each key is the text the case must log, mapped to the environment that should cause it.
        // Map.of iterates in no fixed order, which is fine because each case runs and ends on its
        // own.
        Map<String, Map<String, String>> cases = Map.of(
                "The SALESFORCE_USERNAME environment variable must be set", noUsername,
                "The authentication method 'OAUTH' is not valid.", environment("OAUTH"),
                "Error during the login The login failed with status 500: INVALID_LOGIN", wrongPassword,
                "Error during the login The login failed with status 400", wrongKey,
                "Error starting the salesforce connector java.lang.IllegalStateException: The handshake failed", failedHandshake);
        for (Map.Entry<String, Map<String, String>> exitCase : cases.entrySet()) {
            // Log names come from the environment's hashCode, so distinct environments get
            // distinct files unless two hashes collide.
            JavaProcess main = startMain(exitCase.getValue(), "exit-" + exitCase.getValue().hashCode());
            // waitFor returns false if the process is still running after 30 s, which fails the
            // case instead of leaving it hanging.
            assertTrue(main.process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, main.process.exitValue(), exitCase.getKey());
            // The case's message must appear in the output together with a FATAL entry; on failure
            // the whole output is shown.
            assertTrue(main.output().contains("FATAL") && main.output().contains(exitCase.getKey()), main.output());
        }
        noStreaming.stop(0);
    }
}
