package com.vallenex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.LoggedInSession;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final BackendServer server;

    /**
     * JUnit builds a new instance for each test, so every test gets its own server, stopped in
     * tearDown.
     */
    public AnalyticsTest() throws Exception {
        server = new BackendServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventsOfTheSessionReachTheAnalyticsServerSignedWithItsKey() throws Exception {
        ItvSession session = LoggedInSession.start(server, "alice", "alice123");
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the analytics session. If it never appears, the loop just ends and
        // the test goes on.
        while (session.getAnalytics().getSession() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        AnalyticsManager.startWorkerThread();
        AnalyticsEventListenerImpl.applicationStarted(session);
        // Advances the main looper's clock by a minute, running tasks delayed up to then without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        deadline = System.currentTimeMillis() + 10000;
        while (server.analyticsEvents().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // Exactly one event is expected, so a second send of the same start fails the test.
        assertEquals(1, server.analyticsEvents().size());
        JSONObject received = server.analyticsEvents().get(0);
        assertTrue(received.getBoolean("chkValid"));
        assertTrue(received.toString().contains("Application started"));
    }
}
