/*
 * Connects the public API to a single BeaconSender. The constructor starts the sender's thread at
 * once, before any session exists. Every session it creates shares that sender and this class's
 * timing provider.
 */
package com.dynatrace.openkit.core;

import com.dynatrace.openkit.api.OpenKit;
import com.dynatrace.openkit.api.Session;
import com.dynatrace.openkit.providers.DefaultTimingProvider;
import com.dynatrace.openkit.providers.TimingProvider;
import com.dynatrace.openkit.util.DefaultLogger;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.X509TrustManager;

/**
 * Records every session's data and hands it to the background beacon sender that it starts.
 */
public class OpenKitImpl implements OpenKit {

    private final BeaconSender beaconSender;
    private final TimingProvider timingProvider = new DefaultTimingProvider();
    /**
     * Session IDs come from this counter, so they run 1, 2, 3 and so on within one OpenKitImpl,
     * even when sessions are created from several threads.
     */
    private final AtomicLong lastSessionId = new AtomicLong();

    public OpenKitImpl(String endpointURL, String applicationID, long deviceID, String agentTechnologyType, String manufacturer,
                       String applicationVersion, X509TrustManager trustManager, DefaultLogger logger) {
        beaconSender = new BeaconSender(endpointURL, applicationID, deviceID, agentTechnologyType, manufacturer,
                applicationVersion, trustManager, logger, timingProvider);
        Thread senderThread = new Thread(beaconSender, "OpenKit-BeaconSender");
        // A daemon thread does not keep the JVM running once the application's own threads have
        // ended.
        senderThread.setDaemon(true);
        senderThread.start();
    }

    @Override
    public boolean waitForInitCompletion(long timeoutMillis) {
        // Blocks the caller for up to timeoutMillis. Sessions can be created before this returns
        // true; their records wait in the queue until the status request is answered.
        return beaconSender.waitForInit(timeoutMillis);
    }

    @Override
    public Session createSession(String clientIp, String version, Instant start, long deviceId, String platform, String browser) {
        long sessionId = lastSessionId.incrementAndGet();
        // The start record is queued when the session is created, before any of the session's
        // actions are left, so it comes first in the beacon.
        beaconSender.add(BeaconSender.record("sessionStart", "session", sessionId, "clientIp", clientIp, "version", version,
                "start", start.toEpochMilli(), "deviceId", deviceId, "platform", platform, "browser", browser));
        return new SessionImpl(beaconSender, timingProvider, sessionId);
    }
}
