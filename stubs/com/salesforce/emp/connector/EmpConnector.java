/*
 * Stand-in for the Salesforce EMP connector library, which no registry serves: own code written
 * from this project's callers. The Bayeux long polling is done by the CometD client.
 */
package com.salesforce.emp.connector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cometd.client.BayeuxClient;
import org.cometd.client.http.jetty.JettyHttpClientTransport;
import org.cometd.common.HashMapMessage;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Subscribes consumers to Salesforce streaming channels. Every Bayeux request carries the bearer
 * token; when the endpoint answers 401, the connector logs in again through its token provider,
 * handshakes with the new token and subscribes its channels again.
 */
public class EmpConnector {
    public static final long REPLAY_FROM_TIP = -1L;

    private static final Logger log = LogManager.getLogger(EmpConnector.class);

    private final HttpClient httpClient = new HttpClient();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final AtomicBoolean loggingInAgain = new AtomicBoolean();
    private volatile BayeuxParameters parameters;
    private volatile BayeuxClient client;
    private volatile BearerTransport transport;
    private BearerTokenProvider bearerTokenProvider;

    private record Subscription(long replayFrom, Consumer<Map<String, Object>> consumer) {
    }

    public EmpConnector(BayeuxParameters parameters) {
        this.parameters = parameters;
    }

    public void setBearerTokenProvider(BearerTokenProvider bearerTokenProvider) {
        this.bearerTokenProvider = bearerTokenProvider;
    }

    /**
     * Starts the HTTP client, whose threads keep the program running, and handshakes.
     *
     * @return A future completed when the handshake succeeded.
     */
    public Future<Boolean> start() {
        try {
            httpClient.start();
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        return handshake();
    }

    private CompletableFuture<Boolean> handshake() {
        CompletableFuture<Boolean> handshaken = new CompletableFuture<>();
        transport = new BearerTransport(parameters.bearerToken());
        client = new BayeuxClient(parameters.endpoint().toExternalForm(), transport);
        client.handshake(reply -> {
            if (reply.isSuccessful()) {
                handshaken.complete(true);
            } else {
                handshaken.completeExceptionally(new IllegalStateException("The handshake failed: " + reply));
            }
        });
        return handshaken;
    }

    /**
     * @return A future completed when the endpoint confirmed the subscription.
     */
    public Future<Void> subscribe(String channel, long replayFrom, Consumer<Map<String, Object>> consumer) {
        // Unlike the library's EmpConnector, this stub does not check that start was called: a
        // call before start stores the subscription and then fails with a NullPointerException on
        // the unset client. Its future also gives no TopicSubscription that could be cancelled.
        Subscription subscription = new Subscription(replayFrom, consumer);
        subscriptions.put(channel, subscription);
        return subscribe(channel, subscription);
    }

    private CompletableFuture<Void> subscribe(String channel, Subscription subscription) {
        CompletableFuture<Void> subscribed = new CompletableFuture<>();
        HashMapMessage message = new HashMapMessage();
        message.getExt(true).put("replay", Map.of(channel, subscription.replayFrom()));
        client.getChannel(channel).subscribe(message, (sessionChannel, event) -> subscription.consumer().accept(event.getDataAsMap()), reply -> {
            if (reply.isSuccessful()) {
                log.info("Subscribed to {}", channel);
                subscribed.complete(null);
            } else {
                subscribed.completeExceptionally(new IllegalStateException("The subscription failed: " + reply));
            }
        });
        return subscribed;
    }

    private void unauthorized(BearerTransport refused) {
        if (refused != transport || bearerTokenProvider == null || !loggingInAgain.compareAndSet(false, true)) {
            return;
        }
        BayeuxClient refusedClient = client;
        CompletableFuture.runAsync(() -> {
            try {
                log.info("The streaming endpoint refused the token, logging in again");
                refusedClient.abort();
                parameters = bearerTokenProvider.login();
                handshake().get(30, TimeUnit.SECONDS);
                for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
                    subscribe(entry.getKey(), entry.getValue()).get(5, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                log.error("Could not connect again after the new login", e);
            } finally {
                loggingInAgain.set(false);
            }
        });
    }

    private class BearerTransport extends JettyHttpClientTransport {
        private final String bearerToken;

        BearerTransport(String bearerToken) {
            super(new HashMap<>(), httpClient);
            this.bearerToken = bearerToken;
        }

        @Override
        protected void customize(Request request) {
            request.headers(headers -> headers.put(HttpHeader.AUTHORIZATION, "Bearer " + bearerToken));
            request.onResponseBegin(response -> {
                if (response.getStatus() == 401) {
                    unauthorized(this);
                }
            });
        }
    }
}
