/*
 * Starts the connector by reading configuration from environment variables and building a
 * BearerTokenProvider for one of two login methods. It then logs in, starts an EmpConnector and
 * subscribes a consumer to each enabled event channel. The login channel is always subscribed.
 * Every other channel is subscribed only when its DYNATRACE_CAPTURE_ variable equals true,
 * ignoring case, and that variable must be set even when capture is off. A missing variable, an
 * unknown method, a failed login or any startup exception ends the process with status 1.
 */
package com.dynatrace.salesforce.connector;

import com.dynatrace.salesforce.connector.consumers.ApiConsumer;
import com.dynatrace.salesforce.connector.consumers.ConcurLongRunApexErrConsumer;
import com.dynatrace.salesforce.connector.consumers.LightningUriConsumer;
import com.dynatrace.salesforce.connector.consumers.ListViewConsumer;
import com.dynatrace.salesforce.connector.consumers.LoginConsumer;
import com.dynatrace.salesforce.connector.consumers.LogoutConsumer;
import com.dynatrace.salesforce.connector.consumers.ReportConsumer;
import com.dynatrace.salesforce.connector.consumers.UriConsumer;
import com.salesforce.emp.connector.BayeuxParameters;
import com.salesforce.emp.connector.BearerTokenProvider;
import com.salesforce.emp.connector.EmpConnector;
import com.salesforce.emp.connector.LoginHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {
    /**
     * These are the accepted values of SALESFORCE_AUTHENTICATION_METHOD, compared exactly and
     * case-sensitively by equals.
     */
    public static final String AUTH_METHOD_CONNECTED_APP = "CONNECTED_APP";
    public static final String AUTH_METHOD_USERNAME_PASSWORD = "USERNAME_PASSWORD";

    private final static Logger log = LogManager.getLogger("dynatrace-connector");

    /**
     * When SALESFORCE_URL is unset, this falls back to the default login host; a set but malformed
     * value is not defaulted and throws MalformedURLException.
     */
    public static URL getUrl() throws MalformedURLException {
        String salesforceURL = System.getenv("SALESFORCE_URL");
        if (salesforceURL == null) {
            salesforceURL = "https://login.salesforce.com";
        }
        log.info("Using URL: {}", salesforceURL);
        return new URL(salesforceURL);
    }

    public static void main(String[] args) throws Exception {
        // The method and username are read before any login attempt, so a missing value exits
        // before any network call.
        final String authenticationMethod = getEnvironmentVariableOrExit("SALESFORCE_AUTHENTICATION_METHOD");
        final String username = getEnvironmentVariableOrExit("SALESFORCE_USERNAME");
        final URL url = getUrl();

        try {
            BearerTokenProvider tokenProvider = null;
            if (authenticationMethod.equals(AUTH_METHOD_USERNAME_PASSWORD)) {
                log.info("Attempting to login using username and password");
                final String password = getEnvironmentVariableOrExit("SALESFORCE_PASSWORD");
                // The provider keeps this lambda and runs it when it logs in. A failed login exits
                // the process instead of returning; the return null only satisfies the compiler,
                // which cannot tell that System.exit never returns.
                tokenProvider = new BearerTokenProvider(() -> {
                    try {
                        return LoginHelper.login(url, username, password);
                    } catch (Exception e) {
                        log.fatal(String.format("Error during the login %s", e.getMessage()), e);
                        System.exit(1);
                    }
                    return null;
                });
            } else if (authenticationMethod.equals(AUTH_METHOD_CONNECTED_APP)) {
                log.info("Attempting to login using connected app credentials");
                // The six connected-app and keystore variables are required only on this path; the
                // username-password path reads none of them.
                final String consumerKey = getEnvironmentVariableOrExit("SALESFORCE_CONSUMER_KEY");
                final String audience = getEnvironmentVariableOrExit("SALESFORCE_AUDIENCE");
                final String keystoreLocation = getEnvironmentVariableOrExit("SALESFORCE_KEYSTORE_LOCATION");
                final String keystorePassword = getEnvironmentVariableOrExit("SALESFORCE_KEYSTORE_PASSWORD");
                final String keyName = getEnvironmentVariableOrExit("SALESFORCE_KEY_ALIAS");
                final String keyPassword = getEnvironmentVariableOrExit("SALESFORCE_KEY_PASSWORD");
                tokenProvider = new BearerTokenProvider(() -> {
                    try {
                        return LoginHelper.login(url, username, consumerKey, audience, keystoreLocation, keystorePassword, keyName, keyPassword);
                    } catch (Exception e) {
                        log.fatal(String.format("Error during the login %s", e.getMessage()), e);
                        System.exit(1);
                    }
                    return null;
                });
            } else {
                log.fatal("The authentication method '{}' is not valid.", authenticationMethod);
                System.exit(1);
            }
            // The first login runs here, before the connector exists; the same provider is then
            // passed to the connector through setBearerTokenProvider.
            final BayeuxParameters params = tokenProvider.login();
            final EmpConnector empConnector = new EmpConnector(params);
            empConnector.setBearerTokenProvider(tokenProvider);
            // This waits up to 30 seconds for the connector to start; a timeout or failure throws
            // and is handled by the catch below.
            empConnector.start().get(30, TimeUnit.SECONDS);

            // REPLAY_FROM_TIP subscribes to new events only, so events published while the process
            // was not running are not replayed.
            final long replay = EmpConnector.REPLAY_FROM_TIP;
            // Each subscription waits up to 5 seconds to be confirmed, and a failure aborts the
            // remaining subscriptions through the catch.
            empConnector.subscribe("/event/LoginEventStream", replay, new LoginConsumer()).get(5, TimeUnit.SECONDS);
            if (getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_LOGOUT").equalsIgnoreCase("true")) {
                empConnector.subscribe("/event/LogoutEventStream", replay, new LogoutConsumer()).get(5, TimeUnit.SECONDS);
            }
            if (getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_LIGHTNING_URI").equalsIgnoreCase("true")) {
                empConnector.subscribe("/event/LightningUriEventStream", replay, new LightningUriConsumer()).get(5, TimeUnit.SECONDS);
            }
            if (getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_REPORT").equalsIgnoreCase("true")) {
                empConnector.subscribe("/event/ReportEventStream", replay, new ReportConsumer()).get(5, TimeUnit.SECONDS);
            }
            if (getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_LISTVIEW").equalsIgnoreCase("true")) {
                empConnector.subscribe("/event/ListViewEventStream", replay, new ListViewConsumer()).get(5, TimeUnit.SECONDS);
            }
            if (getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_API").equalsIgnoreCase("true")) {
                empConnector.subscribe("/event/ApiEventStream", replay, new ApiConsumer()).get(5, TimeUnit.SECONDS);
            }
            if (getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_URI").equalsIgnoreCase("true")) {
                empConnector.subscribe("/event/UriEventStream", replay, new UriConsumer()).get(5, TimeUnit.SECONDS);
            }
            if (getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_CONCUR_LONG_RUN_APEX_ERR").equalsIgnoreCase("true")) {
                // Unlike the other channel names, this one has no Stream suffix.
                empConnector.subscribe("/event/ConcurLongRunApexErrEvent", replay, new ConcurLongRunApexErrConsumer()).get(5, TimeUnit.SECONDS);
            }
        } catch (Exception exception) {
            // Like missing variables or failed logins, a failed handshake or subscription ends the
            // process with status 1.
            log.error(exception.getStackTrace());
            log.fatal(String.format("Error starting the salesforce connector %s", exception.getMessage()), exception);
            System.exit(1);
        }
    }

    /**
     * This returns the value or ends the process, so callers never receive null; a variable that
     * is set but empty counts as set.
     */
    public static String getEnvironmentVariableOrExit(final String key) {
        final String value = System.getenv(key);
        if (value == null) {
            log.fatal("The {} environment variable must be set", key);
            System.exit(1);
        }
        return value;
    }
}
