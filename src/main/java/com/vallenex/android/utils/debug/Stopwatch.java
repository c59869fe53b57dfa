package com.vallenex.android.utils.debug;

import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

/**
 * Measures and logs how long something took.
 */
public class Stopwatch {
    private static final String TAG = "Stopwatch";

    private final String tag;
    private final long startMillis;
    /**
     * -1 marks a running watch. Differences of elapsedRealtime are never negative, so a stopped
     * watch never holds -1.
     */
    private long elapsedMillis = -1;

    private Stopwatch(String tag) {
        this.tag = tag;
        // elapsedRealtime is monotonic and counts deep sleep, so changes to the wall clock do not
        // skew the time.
        this.startMillis = SystemClock.elapsedRealtime();
    }

    public static Stopwatch start(String tag) {
        return new Stopwatch(tag);
    }

    /**
     * Stops the watch (only the first call counts) and logs the time.
     *
     * @return the elapsed time in milliseconds
     */
    public synchronized long stop() {
        // Only the first stop fixes the time and logs. Later calls return the same value and log
        // nothing.
        if (elapsedMillis < 0) {
            elapsedMillis = SystemClock.elapsedRealtime() - startMillis;
            ItvLog.d(TAG, tag + " took " + elapsedMillis + " ms");
        }
        return elapsedMillis;
    }

    /**
     * @return the time between start and stop, or until now while still running, in milliseconds
     */
    public synchronized long getElapsedTime() {
        // Synchronized with stop, so the check and the read see one state.
        return elapsedMillis >= 0 ? elapsedMillis : SystemClock.elapsedRealtime() - startMillis;
    }
}
