/*
 * Stand-in for the Salesforce EMP connector library, which no registry serves: own code written
 * from this project's callers. The Bayeux work is done by the CometD client.
 */
package com.salesforce.emp.connector;

import java.net.URL;

/**
 * What a login gives the streaming connector: the bearer token and the Bayeux endpoint.
 */
public record BayeuxParameters(String bearerToken, URL endpoint) {
}
