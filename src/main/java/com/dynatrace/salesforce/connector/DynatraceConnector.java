/*
 * Turns user events into OpenKit sessions and actions, keeping one cached session per user ID. The
 * single instance is built lazily by getDynatraceConnector: it reads its settings from environment
 * variables, builds the OpenKit client and schedules CacheManager to drop idle sessions. Each
 * process overload finds or opens the user's session through getOrCreateSession, enters an action
 * at the event time, lets the event report its own properties, and leaves the action at the event
 * time plus the event's duration. Logins keep the Login in the cache entry, which LightningUri
 * events need to build full URLs, and logouts end and remove the session.
 */
package com.dynatrace.salesforce.connector;

import com.dynatrace.openkit.DynatraceOpenKitBuilder;
import com.dynatrace.openkit.api.Action;
import com.dynatrace.openkit.api.LogLevel;
import com.dynatrace.openkit.api.OpenKit;
import com.dynatrace.openkit.api.Session;
import com.dynatrace.openkit.api.WebRequestTracer;
import com.dynatrace.openkit.protocol.ssl.SSLStrictTrustManager;
import com.dynatrace.salesforce.connector.models.Api;
import com.dynatrace.salesforce.connector.models.ConcurLongRunApexErrEvent;
import com.dynatrace.salesforce.connector.models.Event;
import com.dynatrace.salesforce.connector.models.LightningUri;
import com.dynatrace.salesforce.connector.models.ListView;
import com.dynatrace.salesforce.connector.models.Login;
import com.dynatrace.salesforce.connector.models.Logout;
import com.dynatrace.salesforce.connector.models.Report;
import com.dynatrace.salesforce.connector.models.Uri;

import java.time.Duration;
import java.time.Instant;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynatraceConnector {
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, which fits in an int.
	 */
	private static final int CACHE_MANAGER_FREQUENCY_MILLIS = 1000 * 60 * 30; // 30 minutes
	private static final int OPENKIT_INIT_TIMEOUT_MILLIS = 10000; // 10 seconds
	/**
	 * Measured against wall-clock time when the event is processed, not against the event date.
	 * The window slides, since each reuse refreshes the entry's modified date.
	 */
	private static final Duration SESSION_USAGE_TIMEOUT = Duration.ofHours(8); // We will start a new session if the events come after more than this

	private static DynatraceConnector dynatraceConnector = null;
	private static final Logger log = LogManager.getLogger("dynatrace-connector");
	private final OpenKit openKit;
	/**
	 * Chooses whether user names or user IDs identify sessions, and is passed on to each event's
	 * reportProperties except in the ListView and ConcurLongRunApexErrEvent overloads.
	 */
	private final boolean captureUserDetails;
	/**
	 * Keyed by user ID and holding one current session per user. The entry is replaced when the
	 * session times out or the login key changes. The cleanup timer and the event processing
	 * lock the connector, so neither changes an entry or session that the other is using.
	 */
	private final ConcurrentHashMap<String, CacheEntry> sessionCache = new ConcurrentHashMap<>();

	/**
	 * Runs once, inside the synchronized getDynatraceConnector, so every setting must be present
	 * before the first event arrives.
	 */
	private DynatraceConnector() {
		final String endpointURL = Main.getEnvironmentVariableOrExit("DYNATRACE_BEACON_URL");
		final String applicationID = Main.getEnvironmentVariableOrExit("DYNATRACE_APPLICATION_ID");
		final String logLevel = Main.getEnvironmentVariableOrExit("DYNATRACE_LOG_LEVEL");

		// Any value other than "true", in any letter case, turns capture off.
		captureUserDetails = Main.getEnvironmentVariableOrExit("DYNATRACE_CAPTURE_USER_DETAILS").equalsIgnoreCase("true");

		log.info(String.format("Capturing user details is %s", captureUserDetails ? "ENABLED" : "DISABLED"));

		// LogLevel.valueOf throws IllegalArgumentException if DYNATRACE_LOG_LEVEL is not the exact
		// name of a LogLevel constant.
		openKit = new DynatraceOpenKitBuilder(endpointURL, applicationID, 0)
				.withAgentTechnologyType("ok-salesforce")
				.withManufacturer("Dynatrace")
				.withTrustManager(new SSLStrictTrustManager())
				.withLogger(new DynatraceLogger(LogLevel.valueOf(logLevel)))
				.withApplicationVersion("v1.0.1")
				.build();

		boolean initialized = openKit.waitForInitCompletion(OPENKIT_INIT_TIMEOUT_MILLIS);
		// A timeout is only logged, and construction goes on with the client that was built.
		if (!initialized) {
			log.error("Could not initialize OpenKit");
		}

		// The delay of 0 starts the first cleanup at once on the timer thread. Its call to
		// getDynatraceConnector blocks on the class lock until this constructor returns and the
		// field is set, so it gets this instance. Timer() starts a non-daemon thread, which keeps
		// the JVM running.
		new Timer().scheduleAtFixedRate(new CacheManager(), 0, CACHE_MANAGER_FREQUENCY_MILLIS);
	}

	/**
	 * Removes and ends the session of every entry whose modified date is strictly before the
	 * timestamp, and returns how many were removed. The lock keeps it from running in the middle
	 * of a process call.
	 */
	public synchronized int deleteOldCacheEntries(Instant timestamp) {
		int deletedEntries = 0;
		log.info(String.format("The cache has %s entries before cleanup", sessionCache.size()));
		// A ConcurrentHashMap key set may be iterated while entries are removed, without
		// ConcurrentModificationException.
		for (String key : sessionCache.keySet()) {
			CacheEntry entry = sessionCache.get(key);
			if (entry.getModifiedDate().compareTo(timestamp) < 0) {
				log.info(String.format("Deleting cache entry '%s' because the created date '%s' is older than '%s'", key, entry.getModifiedDate(), timestamp));
				if (entry.getSession() != null) {
					entry.getSession().end();
				}
				sessionCache.remove(key);
				deletedEntries++;
			}
		}
		log.info(String.format("The cache has %s entries after cleanup", sessionCache.size()));
		return deletedEntries;
	}

	/**
	 * Lazy singleton. The class lock makes sure only one connector, and so only one OpenKit client
	 * and one timer, is ever built.
	 */
	public static synchronized DynatraceConnector getDynatraceConnector() {
		if (dynatraceConnector == null) {
			dynatraceConnector = new DynatraceConnector();
		}
		return dynatraceConnector;
	}

	/**
	 * Called both on reuse and on creation, so the session is identified again with each event's
	 * date as the timestamp.
	 */
	public void identifyUser(Session session, Event event) {
		if (captureUserDetails) {
			log.debug("Reporting username for {} at {}", event.getUsername(), event.getEventDate());
			session.identifyUser(event.getUsername(), event.getEventDate().toEpochMilli());
		} else {
			log.debug("Reporting username for {} at {}", event.getUserId(), event.getEventDate());
			session.identifyUser(event.getUserId(), event.getEventDate().toEpochMilli());
		}
	}

	/**
	 * getOrCreateSession caches an entry without a login. This method then replaces it with one
	 * that holds the Login, so LightningUri events can read the login URL later.
	 */
	public synchronized void process(Login login) {
		log.info(String.format("process(%s)", login));

		Session session = getOrCreateSession(login);
		final long timestamp = login.getEventDate().toEpochMilli();
		Action action = session.enterAction(String.format("Login - %s", login.getLoginType()), timestamp);
		login.reportProperties(action, captureUserDetails);
		// The evaluation time is added in milliseconds, after the cast drops any fraction.
		action.leaveAction(timestamp + (long) login.getEvaluationTime());

		CacheEntry cacheEntry = new CacheEntry(Instant.now(), login, session, login.getLoginKey());
		sessionCache.put(login.getUserId(), cacheEntry);
	}

	/**
	 * A logout for a user with no cached entry is ignored, so no session is opened only to be
	 * closed.
	 */
	public synchronized void process(Logout logout) {
		log.info(String.format("process(%s)", logout));

		CacheEntry cacheEntry = sessionCache.get(logout.getUserId());
		if (cacheEntry != null) {
			Session session = cacheEntry.getSession();
			final long timestamp = logout.getEventDate().toEpochMilli();
			Action action = session.enterAction("Logout", timestamp);
			logout.reportProperties(action, captureUserDetails);
			// Leaving at the start time gives the Logout action zero duration.
			action.leaveAction(timestamp);

			// The session ends at the logout's event date, and removing the entry makes the next
			// event for this user open a new session.
			session.end(logout.getEventDate());
			sessionCache.remove(logout.getUserId());
		}
	}

	public synchronized void process(LightningUri lightningUri) {
		log.info(String.format("process(%s)", lightningUri));

		Session session = getOrCreateSession(lightningUri);
		final long timestamp = lightningUri.getEventDate().toEpochMilli();
		final long endTimestamp = timestamp + (long) lightningUri.getDuration();
		Action action = session.enterAction(String.format("LightningUri - %s (%s)", lightningUri.getOperation(), lightningUri.getPageUrl()), timestamp);
		lightningUri.reportProperties(action, captureUserDetails);

		// A web request is traced only when the cached entry holds a Login, that is, when the
		// latest entry came from process(Login). An entry that getOrCreateSession just created has
		// no login, so nothing is traced then.
		if (lightningUri.getPageUrl() != null) {
			CacheEntry cacheEntry = sessionCache.get(lightningUri.getUserId());
			if (cacheEntry != null && cacheEntry.getLogin() != null) {
				Login login = cacheEntry.getLogin();
				String fullUrl = String.format("https://%s%s", login.getLoginUrl(), lightningUri.getPageUrl());
				WebRequestTracer webRequestTracer = action.traceWebRequest(fullUrl, timestamp);
				// The status is always reported as 200, and the request ends when the action does.
				webRequestTracer.stop(200, endTimestamp);
			}
		}

		action.leaveAction(endTimestamp);
	}

	public synchronized void process(Report report) {
		log.info(String.format("process(%s)", report));

		Session session = getOrCreateSession(report);
		final long timestamp = report.getEventDate().toEpochMilli();
		final long endTimestamp = timestamp + (long) report.getEvaluationTime();
		Action action = session.enterAction(String.format("Report - %s (%s)", report.getOperation(), report.getName()), timestamp);
		report.reportProperties(action, captureUserDetails);
		action.leaveAction(endTimestamp);
	}

	public synchronized void process(Api api) {
		log.info(String.format("process(%s)", api));

		Session session = getOrCreateSession(api);
		final long timestamp = api.getEventDate().toEpochMilli();
		// The elapsed time is added with no cast, unlike the evaluation times in the other
		// overloads.
		final long endTimestamp = timestamp + api.getElapsedTime();
		Action action = session.enterAction(String.format("Api - %s (%s)", api.getOperation(), api.getQuery()), timestamp);
		api.reportProperties(action, captureUserDetails);
		action.leaveAction(endTimestamp);
	}

	public synchronized void process(Uri uri) {
		log.info(String.format("process(%s)", uri));

		Session session = getOrCreateSession(uri);
		final long timestamp = uri.getEventDate().toEpochMilli();
		Action action = session.enterAction(String.format("Uri - %s (%s)", uri.getOperation(), uri.getName()), timestamp);
		uri.reportProperties(action, captureUserDetails);
		// Leaving at the start time gives Uri actions zero duration.
		action.leaveAction(timestamp);
	}

	public synchronized void process(ListView listView) {
		log.info(String.format("process(%s)", listView));

		Session session = getOrCreateSession(listView);
		final long timestamp = listView.getEventDate().toEpochMilli();
		final long endTimestamp = timestamp + (long) listView.getEvaluationTime();
		Action action = session.enterAction(String.format("ListView - %s", listView.getDeveloperName()), timestamp);
		listView.reportProperties(action, true);
		action.leaveAction(endTimestamp);
	}

	/**
	 * Reuses the cached session only when the entry was touched within SESSION_USAGE_TIMEOUT and
	 * its login key equals the event's. Otherwise it opens a new session and replaces the entry.
	 * For example, an entry modified at 09:00 is reused for an event processed at 16:59, but at
	 * 17:01 a new session replaces it.
	 */
	public synchronized Session getOrCreateSession(Event event) {
		CacheEntry cacheEntry = sessionCache.get(event.getUserId());

		if (cacheEntry != null &&
				cacheEntry.getModifiedDate().isAfter(Instant.now().minus(SESSION_USAGE_TIMEOUT)) &&
				cacheEntry.getLoginKey().equals(event.getLoginKey())) {
			log.info(String.format("Reusing session with Login %s and created date %s (%s time ago) for user %s. (current LoginKey is %s)",
					cacheEntry.getLogin(), cacheEntry.getModifiedDate(), Duration.between(Instant.now(), cacheEntry.getModifiedDate()),
					event.getUserId(), event.getLoginKey()));
			// Refreshing the date keeps an active user's session alive past eight hours in total
			// and out of reach of the cleanup.
			cacheEntry.setModifiedDate(Instant.now());
			identifyUser(cacheEntry.getSession(), event);
			return cacheEntry.getSession();
		}

		// Only a log line; a non-Login event still gets a new session below.
		if (event.getClass() != Login.class) {
			// If we did not have a Login before, we still need to start a new OpenKit session
			log.info(String.format("We have received a %s event but did not have a Login with this loginKey, starting a new session.", event));
		}

		Session session = openKit.createSession(event.getSourceIp(), "v1", event.getEventDate(), Utils.calculateDeviceID(event.getUserId()), event.getPlatform(), event.getBrowser());
		identifyUser(session, event);

		// if we reach here, we don't have a session for the event, so create a new one and store it in the cache
		// At this stage, it wouldn't make sense to add a login to the cache entry. Let it have a null.
		// An older entry for this user, timed out or with another login key, has its session ended
		// and is replaced, including its login.
		if (cacheEntry != null) {
			// Ending the session here means a replaced entry leaves no open session behind.
			cacheEntry.getSession().end();
		}
		cacheEntry = new CacheEntry(Instant.now(), null, session, event.getLoginKey());
		sessionCache.put(event.getUserId(), cacheEntry);
		return session;
	}

	public synchronized void process(ConcurLongRunApexErrEvent evt) {
		log.info(String.format("process(%s)", evt));

		Session session = getOrCreateSession(evt);
		final long timestamp = evt.getEventDate().toEpochMilli();
		// Adding 1 makes the action last one millisecond.
		final long endTimestamp = timestamp + 1;
		// %d requires the current and limit values to be integral types, or String.format throws.
		Action action = session.enterAction(String.format("ConcurLongRunApexErrEvent - %s (%d/%d)",
						evt.getQuiddity(),
						evt.getCurrentValue(),
						evt.getLimitValue()),
				timestamp);
		evt.reportProperties(action, true);
		action.leaveAction(endTimestamp);
	}
}
