/*
 * Takes records from OpenKitImpl, SessionImpl and ActionImpl through add(). add() puts them on a
 * concurrent queue, so any thread may call it. run() owns the sender thread: it makes status
 * requests, then counts down the latch that waitForInit blocks on, then flushes once every
 * interval. Every request URL carries the same query string, built once in the constructor. The
 * unsent field is read and written only by flush, on the sender thread.
 */
package com.dynatrace.openkit.core;

import com.dynatrace.openkit.protocol.ProtocolConstants;
import com.dynatrace.openkit.providers.TimingProvider;
import com.dynatrace.openkit.util.DefaultLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Background sender. It first makes a status request to the beacon URL, retrying until one is
 * answered 2xx, then posts the recorded data at a fixed interval as plain text, one record a line.
 * A post that fails is kept and sent again with the next one.
 */
public class BeaconSender implements Runnable {

    /**
     * Passed to TimingProvider.sleep as the pause between status attempts and between posts.
     */
    static final long STATUS_RETRY_MILLIS = 1000;
    static final long SEND_INTERVAL_MILLIS = 1000;

    private final String endpointURL;
    private final String requestParameters;
    private final SSLSocketFactory socketFactory;
    private final DefaultLogger logger;
    private final TimingProvider timingProvider;
    private final Queue<String> records = new ConcurrentLinkedQueue<>();
    private final CountDownLatch initialized = new CountDownLatch(1);
    /**
     * Holds the body of the last failed post, or is empty. flush puts it in front of the next
     * body, so failed records are resent in their original order.
     */
    private String unsent = "";

    public BeaconSender(String endpointURL, String applicationID, long deviceID, String agentTechnologyType, String manufacturer,
                        String applicationVersion, X509TrustManager trustManager, DefaultLogger logger, TimingProvider timingProvider) {
        this.endpointURL = endpointURL;
        this.logger = logger;
        this.timingProvider = timingProvider;
        // A LinkedHashMap keeps insertion order, so the query always lists the parameters in this
        // sequence; OpenKitTest matches that exact sequence.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("application", applicationID);
        parameters.put("applicationVersion", applicationVersion);
        parameters.put("manufacturer", manufacturer);
        parameters.put("deviceId", String.valueOf(deviceID));
        parameters.put("agentTechnologyType", agentTechnologyType);
        parameters.put("protocolVersion", String.valueOf(ProtocolConstants.PROTOCOL_VERSION));
        parameters.put("platformType", String.valueOf(ProtocolConstants.PLATFORM_TYPE_OPENKIT));
        parameters.put("openKitVersion", ProtocolConstants.OPENKIT_VERSION);
        parameters.put("errorTechnologyType", ProtocolConstants.ERROR_TECHNOLOGY_TYPE);
        parameters.put("responseType", ProtocolConstants.RESPONSE_TYPE);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Only the values are URL-encoded, because the keys are fixed literals. Every pair
            // starts with '&', so the whole string can follow type=... directly.
            query.append('&').append(parameter.getKey()).append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
        }
        requestParameters = query.toString();
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make the TLS context use its defaults;
            // only the trust decision is replaced by the given manager.
            context.init(null, new X509TrustManager[]{trustManager}, null);
            socketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // This runs inside build(), so a missing TLS implementation makes the builder call
            // throw, not the sender thread.
            throw new IllegalStateException("TLS is not available", e);
        }
    }

    /**
     * Builds one record: its type, then name=value fields, separated by tabs. Backslashes, tabs
     * and line breaks in values are escaped, so a record always stays on one line.
     */
    static String record(String type, Object... namesAndValues) {
        StringBuilder line = new StringBuilder(type);
        // Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // when the last value is read. Example: record("sessionEnd", "session", 3, "time", 5000)
        // gives sessionEnd, a tab, session=3, a tab, time=5000.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Backslashes are doubled first, so the backslashes added for tabs and line breaks are
            // not doubled again; a tab inside a value becomes a backslash followed by t. Names are
            // not escaped.
            String value = String.valueOf(namesAndValues[i + 1])
                    .replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
            line.append('\t').append(namesAndValues[i]).append('=').append(value);
        }
        return line.toString();
    }

    void add(String record) {
        records.add(record);
    }

    /**
     * Returns true as soon as run() has counted the latch down, and false when the timeout passes
     * first. An interrupt restores the thread's interrupt flag and also returns false.
     */
    boolean waitForInit(long timeoutMillis) {
        try {
            return initialized.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void run() {
        try {
            // send returns -1 when the endpoint cannot be reached, and -1 is not 2xx, so a refused
            // connection keeps this loop retrying.
            while (!isSuccess(send("status", null))) {
                timingProvider.sleep(STATUS_RETRY_MILLIS);
            }
            logger.info("The beacon endpoint answered the status request");
            // Reached only after a 2xx status answer, so callers blocked in waitForInit are
            // released only then.
            initialized.countDown();
            while (true) {
                // The sleep comes before the flush, so the first post goes out at the earliest one
                // interval after the status answer.
                timingProvider.sleep(SEND_INTERVAL_MILLIS);
                flush();
            }
        } catch (InterruptedException e) {
            // timingProvider.sleep is the only call in either loop that can throw
            // InterruptedException, so an interrupt during a pause ends the thread.
            logger.debug("The beacon sender was interrupted");
        }
    }

    private void flush() {
        // Starts from the unsent text so that resent records come first. Example: a post of two
        // records fails and unsent keeps both lines; the next flush appends a third record after
        // them and posts all three.
        StringBuilder body = new StringBuilder(unsent);
        String record;
        // poll drains whatever add() has queued so far; a record added while this loop runs is
        // either included now or waits for the next flush.
        while ((record = records.poll()) != null) {
            body.append(record).append('\n');
        }
        // When nothing is queued and nothing is unsent, no request is made.
        if (body.length() > 0) {
            unsent = isSuccess(send("beacon", body.toString())) ? "" : body.toString();
        }
    }

    private static boolean isSuccess(int responseCode) {
        // Any code outside 200 to 299, including the -1 for an unreachable endpoint, counts as a
        // failure.
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * Sends a GET without a body, or a POST with one, and returns the response code, or -1 when
     * the endpoint could not be reached.
     */
    private int send(String type, String body) {
        // Adds ? or &, depending on whether the endpoint already has a query, then the type and
        // the fixed parameters; an endpoint with no query gets ?type=status&application=... for
        // the status request.
        String url = endpointURL + (endpointURL.contains("?") ? '&' : '?') + "type=" + type + requestParameters;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The configured socket factory applies only to https endpoints; plain http
            // connections do not use the trust manager.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            // The connection waits at most 10 s to connect and at most 30 s for each read; a
            // timeout is an IOException and so yields -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                // The body is written before getResponseCode, which completes the request and
                // waits for the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int responseCode = connection.getResponseCode();
            // Non-2xx answers carry their body in the error stream, which can be null when there
            // is no body. Reading the stream to its end and closing it lets the JDK reuse the
            // connection.
            try (InputStream in = isSuccess(responseCode) ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.readAllBytes();
                }
            }
            logger.debug(String.format("The %s request was answered %d", type, responseCode));
            return responseCode;
        } catch (IOException e) {
            // Every I/O failure, including a refused connection or a failed TLS handshake, is
            // logged as a warning and turned into -1, so neither loop in run() sees an exception
            // from sending.
            logger.warning(String.format("The %s request to %s failed: %s", type, endpointURL, e));
            return -1;
        }
    }
}
