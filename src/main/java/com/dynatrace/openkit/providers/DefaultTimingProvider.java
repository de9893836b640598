package com.dynatrace.openkit.providers;

/**
 * {@link TimingProvider} implementation using current timestamp from {@link System#currentTimeMillis()} in order
 * to represent a timestamp. When waiting a certain amount of time {@link Thread#sleep(long)} is called.
 */
public class DefaultTimingProvider implements TimingProvider {

    static final long MILLIS_TO_NANOS_FACTOR = 1000000;
    /**
     * Offset between wall-clock nanoseconds and the nanoTime origin. It is fixed once here, so
     * later timestamps advance with nanoTime and do not follow later system clock changes.
     */
    private final long referenceTimestampNanos;


    /**
     * Initializes an instance of this type.
     */
    public DefaultTimingProvider() {
        referenceTimestampNanos = System.currentTimeMillis() * MILLIS_TO_NANOS_FACTOR - System.nanoTime();
    }

    /**
     * Get the current system timestamp as returned by {@link System#currentTimeMillis()}.
     *
     * @return The current system milliseconds timestamp.
     */
    @Override
    public long provideTimestampInMilliseconds() {
        long relativeNanoseconds = System.nanoTime();

        // Example: millis 1000 and nanoTime 5,000,000 at construction give an offset of
        // 995,000,000. A later nanoTime of 7,000,000 then gives (995,000,000 + 7,000,000) /
        // 1,000,000 = 1002 ms.
        return (referenceTimestampNanos + relativeNanoseconds) / MILLIS_TO_NANOS_FACTOR;
    }

    /**
     * Cause the current thread to sleep for the specified amount of milliseconds.
     * The given time span is used to invoke {@link Thread#sleep(long)} on the current thread.
     *
     * @param millis The number of milliseconds the caller should block.
     * @throws InterruptedException In case the sleep was interrupted.
     */
    @Override
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
