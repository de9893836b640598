/*
 * Stand-in for the Salesforce EMP connector library, which no registry serves: own code written
 * from this project's callers.
 */
package com.salesforce.emp.connector;

import java.util.function.Supplier;

/**
 * Logs in through the given supplier, once at start and again whenever the streaming endpoint
 * refuses the token.
 */
public class BearerTokenProvider {
    private final Supplier<BayeuxParameters> login;

    public BearerTokenProvider(Supplier<BayeuxParameters> login) {
        this.login = login;
    }

    public BayeuxParameters login() {
        return login.get();
    }
}
