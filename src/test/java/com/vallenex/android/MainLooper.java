package com.vallenex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds: the app's network answers arrive on other threads and are delivered
 * on the main thread.
 */
public final class MainLooper {

    private MainLooper() {
    }

    /** @return whether the condition held within the time */
    public static boolean runUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns true
        // even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Each round idles the main looper, then sleeps 10 ms so other threads can post their
            // answers.
            Thread.sleep(10);
        }
        return true;
    }

    /** Fails the test unless the condition holds within 20 s. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        assertTrue("timed out waiting for " + what, runUntil(done, 20000));
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor("the condition", done);
    }
}
