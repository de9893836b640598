/*
 * Holds one user's cached OpenKit session along with the Login that started it, which may be null,
 * and the login key it belongs to. The modified date is the only field whose changes matter
 * outside: it decides whether the session is reused and when cleanup removes the entry.
 */
package com.dynatrace.salesforce.connector;

import com.dynatrace.openkit.api.Session;
import com.dynatrace.salesforce.connector.models.Login;

import java.time.Instant;

public class CacheEntry {
    private Instant modifiedDate;
    private final Login login;
    private final Session session;
    private final String loginKey;
    /**
     * Starts false, since it is never set in the constructor.
     */
    private boolean userIdentified;

    public CacheEntry(Instant createdDate, Login login, Session session, String loginKey) {
        this.modifiedDate = createdDate;
        this.login = login;
        this.session = session;

        // A null key is stored as "", so getLoginKey never returns null and equals calls on it
        // cannot throw.
        if (loginKey == null) {
            loginKey = "";
        }
        this.loginKey = loginKey;
    }

    public Login getLogin() {
        return login;
    }

    public Session getSession() {
        return session;
    }

    public Instant getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Instant modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public boolean isUserIdentified() {
        return userIdentified;
    }

    public void setUserIdentified(boolean userIdentified) {
        this.userIdentified = userIdentified;
    }

    public String getLoginKey() {
        return loginKey;
    }
}
