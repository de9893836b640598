package com.dynatrace.openkit.providers;

/**
 * Interface providing some basic timing related tasks like retrieving a timestamp and sleeping a certain amount
 * of time.
 */
public interface TimingProvider {

    /**
     * Get the timestamp representing the current time.
     *
     * @return Timestamp in milliseconds, elapsed since January 1, 1970 UTC.
     */
    long provideTimestampInMilliseconds();


    /**
     * Cause the current thread to sleep for the specified amount of milliseconds.
     *
     * @param millis The number of milliseconds the caller should block.
     * @throws InterruptedException In case the sleep was interrupted.
     */
    void sleep(long millis) throws InterruptedException;
}
