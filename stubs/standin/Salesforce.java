/*
 * Stand-in for Salesforce's sign-in service and streaming endpoint: one small HTTP server on a
 * loopback port, for running the connector without Salesforce. It is not Salesforce: it accepts
 * one username with its password or with JWTs signed by the connected app's key, and keeps
 * everything in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.util.ajax.JSON;
import org.w3c.dom.Document;

/**
 * Endpoints: the SOAP partner login at /services/Soap/u/&lt;version&gt;, the JWT bearer login at
 * /services/oauth2/token, the Bayeux long-polling endpoint at /cometd/&lt;version&gt;, POST
 * /publish/&lt;channel&gt; to deliver a JSON object as an event, and POST /revoke to forget every
 * token it issued and the streaming clients that used them.
 */
public class Salesforce {
    private static final long CONNECT_TIMEOUT_MILLIS = 10000;
    private static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final String username;
    private final String password;
    private final PublicKey connectedAppKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, StreamingClient> clients = new ConcurrentHashMap<>();
    private final AtomicLong lastReplayId = new AtomicLong();
    private final JSON json = new JSON();

    /**
     * One handshaken Bayeux client: its channels and the events waiting for its next connect.
     */
    private static class StreamingClient {
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        final List<Object> events = new ArrayList<>();
        boolean woken;
    }

    private Salesforce(String username, String password, PublicKey connectedAppKey) {
        this.username = username;
        this.password = password;
        this.connectedAppKey = connectedAppKey;
    }

    public static HttpServer start(int port, String username, String password, String certificateFile) throws Exception {
        PublicKey key;
        try (InputStream in = new FileInputStream(certificateFile)) {
            key = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }
        Salesforce salesforce = new Salesforce(username, password, key);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/services/Soap/u/", salesforce::soapLogin);
        server.createContext("/services/oauth2/token", salesforce::jwtLogin);
        server.createContext("/cometd/", salesforce::bayeux);
        server.createContext("/publish/", salesforce::publish);
        server.createContext("/revoke", salesforce::revoke);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Salesforce stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
    }

    private String issueToken() {
        // Tokens stay valid until /revoke clears them, and every one carries the same fixed org id
        // prefix. Salesforce sessions, by contrast, also expire after a session timeout.
        String token = "00D000000000001!" + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    private void soapLogin(HttpExchange exchange) throws IOException {
        String user = null;
        String pass = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body(exchange).getBytes(StandardCharsets.UTF_8)));
            user = request.getElementsByTagNameNS("*", "username").item(0).getTextContent();
            pass = request.getElementsByTagNameNS("*", "password").item(0).getTextContent();
        } catch (Exception e) {
            // An unreadable request is answered like a wrong password.
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"urn:partner.soap.sforce.com\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
        if (username.equals(user) && password.equals(pass)) {
            // The serverUrl keeps the partner login's shape, the request path followed by an org
            // id. Here it points at this loopback server over plain http with a fixed org id,
            // where Salesforce returns its own https instance host.
            String result = "<loginResponse><result><serverUrl>" + baseUrl(exchange) + exchange.getRequestURI().getPath() + "/00D000000000001</serverUrl>"
                    + "<sessionId>" + issueToken() + "</sessionId><userName>" + username + "</userName></result></loginResponse>";
            respond(exchange, 200, "text/xml", String.format(envelope, result));
        } else {
            respond(exchange, 500, "text/xml", String.format(envelope, "<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode>"
                    + "<faultstring>INVALID_LOGIN: Invalid username, password, security token; or user locked out.</faultstring></soapenv:Fault>"));
        }
    }

    private void jwtLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : body(exchange).split("&")) {
            String[] nameAndValue = field.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
        }
        boolean valid = false;
        try {
            String[] jwt = form.getOrDefault("assertion", "").split("\\.");
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(connectedAppKey);
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            Map<?, ?> claims = (Map<?, ?>) json.fromJSON(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
            // Only the grant type, the SHA256withRSA signature and the sub claim are checked.
            // Salesforce also requires iss to be the connected app's consumer key, aud to be its
            // login URL and exp to lie in the future, so assertions Salesforce refuses can pass
            // here.
            valid = JWT_BEARER_GRANT.equals(form.get("grant_type")) && signature.verify(Base64.getUrlDecoder().decode(jwt[2]))
                    && username.equals(claims.get("sub"));
        } catch (Exception e) {
            // A malformed assertion is refused below like a wrong one.
        }
        if (valid) {
            respond(exchange, 200, "application/json", json.toJSON(Map.of("access_token", issueToken(), "instance_url", baseUrl(exchange), "token_type", "Bearer")));
        } else {
            respond(exchange, 400, "application/json", json.toJSON(Map.of("error", "invalid_grant", "error_description", "invalid assertion")));
        }
    }

    private void bayeux(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            body(exchange);
            respond(exchange, 401, "application/json", "");
            return;
        }
        Object[] messages = (Object[]) json.fromJSON(body(exchange));
        List<Object> replies = new ArrayList<>();
        Map<?, ?> connect = null;
        for (Object message : messages) {
            Map<?, ?> request = (Map<?, ?>) message;
            if ("/meta/connect".equals(request.get("channel"))) {
                connect = request;
            } else {
                replies.add(reply(request));
            }
        }
        if (connect != null) {
            replies.addAll(connect(connect));
        }
        respond(exchange, 200, "application/json", json.toJSON(replies));
    }

    private static Map<String, Object> advice(String reconnect) {
        return Map.of("reconnect", reconnect, "interval", 0, "timeout", CONNECT_TIMEOUT_MILLIS);
    }

    private Map<String, Object> reply(Map<?, ?> request) {
        Object channel = request.get("channel");
        Map<String, Object> reply = new HashMap<>();
        reply.put("channel", channel);
        reply.put("id", request.get("id"));
        reply.put("successful", true);
        if ("/meta/handshake".equals(channel)) {
            String clientId = UUID.randomUUID().toString();
            clients.put(clientId, new StreamingClient());
            reply.put("clientId", clientId);
            reply.put("version", "1.0");
            reply.put("supportedConnectionTypes", List.of("long-polling"));
            reply.put("advice", advice("retry"));
            return reply;
        }
        StreamingClient client = clients.get(String.valueOf(request.get("clientId")));
        reply.put("clientId", request.get("clientId"));
        if (client == null) {
            reply.put("successful", false);
            reply.put("error", "403::Unknown client");
            reply.put("advice", advice("handshake"));
        } else if ("/meta/subscribe".equals(channel)) {
            // The subscription is recorded without reading any replay extension. Salesforce can
            // replay stored events from a given replay id, but here no event is kept after
            // delivery, so a client only gets events published after it subscribes.
            client.channels.add(String.valueOf(request.get("subscription")));
            reply.put("subscription", request.get("subscription"));
        } else if ("/meta/unsubscribe".equals(channel)) {
            client.channels.remove(String.valueOf(request.get("subscription")));
            reply.put("subscription", request.get("subscription"));
        } else if ("/meta/disconnect".equals(channel)) {
            clients.remove(String.valueOf(request.get("clientId")));
            wake(client);
        } else {
            reply.put("successful", false);
            reply.put("error", "400::Unknown channel");
        }
        return reply;
    }

    /**
     * Holds the connect until an event waits for the client, the client is woken, or the timeout
     * passes; then answers with the waiting events followed by the connect reply.
     */
    private List<Object> connect(Map<?, ?> request) {
        StreamingClient client = clients.get(String.valueOf(request.get("clientId")));
        if (client == null) {
            return List.of(reply(request));
        }
        List<Object> replies = new ArrayList<>();
        synchronized (client) {
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MILLIS;
            while (client.events.isEmpty() && !client.woken && System.currentTimeMillis() < deadline) {
                try {
                    client.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            client.woken = false;
            replies.addAll(client.events);
            client.events.clear();
        }
        replies.add(Map.of("channel", "/meta/connect", "id", String.valueOf(request.get("id")), "clientId", request.get("clientId"),
                "successful", true, "advice", advice("retry")));
        return replies;
    }

    private static void wake(StreamingClient client) {
        synchronized (client) {
            client.woken = true;
            client.notifyAll();
        }
    }

    private void publish(HttpExchange exchange) throws IOException {
        String channel = exchange.getRequestURI().getPath().substring("/publish".length());
        Object payload = json.fromJSON(body(exchange));
        if (!"POST".equals(exchange.getRequestMethod()) || !(payload instanceof Map)) {
            respond(exchange, 400, "text/plain", "POST a JSON object to /publish/<channel>\n");
            return;
        }
        long replayId = lastReplayId.incrementAndGet();
        Map<String, Object> event = Map.of("channel", channel, "data", Map.of("payload", payload, "event", Map.of("replayId", replayId)));
        int subscribers = 0;
        for (StreamingClient client : clients.values()) {
            if (client.channels.contains(channel)) {
                synchronized (client) {
                    client.events.add(event);
                    client.notifyAll();
                }
                subscribers++;
            }
        }
        respond(exchange, 200, "application/json", json.toJSON(Map.of("replayId", replayId, "subscribers", subscribers)) + "\n");
    }

    private void revoke(HttpExchange exchange) throws IOException {
        body(exchange);
        tokens.clear();
        clients.values().forEach(Salesforce::wake);
        clients.clear();
        respond(exchange, 200, "text/plain", "All tokens and streaming clients revoked\n");
    }
}
