/*
 * Stand-in for the Salesforce EMP connector library, which no registry serves: own code written
 * from this project's callers.
 */
package com.salesforce.emp.connector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.util.ajax.JSON;
import org.w3c.dom.Document;

/**
 * The two Salesforce logins. Each gives the bearer token and the streaming endpoint on the host
 * that Salesforce names in its answer.
 */
public class LoginHelper {
    static final String API_VERSION = "57.0";
    private static final long JWT_LIFETIME_SECONDS = 180;

    private static final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * SOAP partner login with a username and password.
     */
    public static BayeuxParameters login(URL loginEndpoint, String username, String password) throws Exception {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:partner.soap.sforce.com\">"
                + "<env:Body><urn:login><urn:username>" + escapeXml(username) + "</urn:username>"
                + "<urn:password>" + escapeXml(password) + "</urn:password></urn:login></env:Body></env:Envelope>";
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(new URL(loginEndpoint, "/services/Soap/u/" + API_VERSION).toURI())
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "login")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body().getBytes(StandardCharsets.UTF_8)));
        if (response.statusCode() != 200) {
            throw new IllegalStateException(String.format("The login failed with status %d: %s", response.statusCode(), elementText(document, "faultstring")));
        }
        return new BayeuxParameters(elementText(document, "sessionId"), streamingEndpoint(elementText(document, "serverUrl")));
    }

    /**
     * OAuth 2.0 JWT bearer flow, with a JWT signed by the connected app's key from the keystore.
     */
    public static BayeuxParameters login(URL loginEndpoint, String username, String consumerKey, String audience, String keystoreLocation,
                                         String keystorePassword, String keyAlias, String keyPassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(new File(keystoreLocation), keystorePassword.toCharArray());
        PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, keyPassword.toCharArray());
        if (key == null) {
            throw new IllegalStateException(String.format("The keystore has no key named '%s'", keyAlias));
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = new JSON().toJSON(Map.of("iss", consumerKey, "sub", username, "aud", audience,
                "exp", Instant.now().getEpochSecond() + JWT_LIFETIME_SECONDS));
        String signedPart = base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signedPart.getBytes(StandardCharsets.US_ASCII));
        String jwt = signedPart + "." + base64.encodeToString(signature.sign());

        String form = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", StandardCharsets.UTF_8)
                + "&assertion=" + jwt;
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(new URL(loginEndpoint, "/services/oauth2/token").toURI())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException(String.format("The login failed with status %d: %s", response.statusCode(), response.body()));
        }
        Map<?, ?> answer = (Map<?, ?>) new JSON().fromJSON(response.body());
        return new BayeuxParameters((String) answer.get("access_token"), streamingEndpoint((String) answer.get("instance_url")));
    }

    private static URL streamingEndpoint(String serverUrl) throws Exception {
        return new URL(URI.create(serverUrl).toURL(), "/cometd/" + API_VERSION);
    }

    private static String elementText(Document document, String localName) {
        var elements = document.getElementsByTagNameNS("*", localName);
        return elements.getLength() == 0 ? null : elements.item(0).getTextContent();
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
