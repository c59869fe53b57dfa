/*
 * Robolectric tests that drive MonitorAgent through a fresh AgentHost per test and check what
 * reached the local monitoring server. MonitoringStandIn.configure must run before logIn, since
 * the configuration is fetched during the login, as the first test asserts. received(kind) then
 * gives each recorded request of that kind as a map of its fields. Most waits go through
 * host.runUntil with a condition and a time limit, because the agent sends after its calls have
 * returned.
 */
package com.lannebex.vdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import standin.MonitoringStandIn;

@RunWith(RobolectricTestRunner.class)
public class MonitorAgentTest {
    private AgentHost host;
    private MonitorAgent agent;

    /**
     * Each test gets its own AgentHost, and the MonitorAgent under test is that host's agent
     * field; tearDown closes the host.
     */
    @Before
    public void setUp() throws Exception {
        host = new AgentHost();
        agent = host.agent;
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void logIn() throws Exception {
        logIn(host.loginAttributes());
    }

    /**
     * agent.login answers OK at once, but the logged-in state comes later, so this allows up to 20
     * s for it and fails the test if it never comes.
     */
    private void logIn(Map<Monitor.LoginAttribute, Object> attributes) throws Exception {
        assertEquals(Monitor.Status.OK, agent.login(attributes));
        assertTrue(host.runUntil(() -> agent.getLoginManager().isLoggedIn(), 20000));
    }

    /**
     * The runUntil result is ignored, so this returns null when no event with that code arrived
     * within 20 s; callers assert non-null themselves.
     */
    private Map<String, String> awaitEvent(String code) throws Exception {
        host.runUntil(() -> event(code) != null, 20000);
        return event(code);
    }

    /**
     * Returns the first recorded event whose di field equals code, or null. It does not wait, so a
     * null only means something after an earlier wait.
     */
    private static Map<String, String> event(String code) {
        for (Map<String, String> event : MonitoringStandIn.received("event")) {
            if (code.equals(event.get("di"))) {
                return event;
            }
        }
        return null;
    }

    private void requestChannel() {
        agent.playbackRequest(Monitor.IdentifiedType.REFERENCE, "channel-7", Monitor.DeliveryType.STREAM,
                Monitor.MediaType.LINEAR_CHANNEL, Monitor.StreamType.VIDEO, Monitor.StartCause.INT_AUTO_VIEWING, null);
    }

    @Test
    public void loginFetchesTheConfigurationAndAppliesItsCategories() throws Exception {
        MonitoringStandIn.configure("session", "active=\"no\"");
        logIn();

        Map<String, String> login = MonitoringStandIn.received("login").get(0);
        assertEquals("tv-app", login.get("app_id"));
        assertEquals("2.7.0.0", login.get("agent_version"));
        assertEquals(MonitorUtils.getDeviceId(host.app), login.get("ME"));
        String session = MonitoringStandIn.sessions().get(0);
        assertEquals(session, MonitoringStandIn.received("config").get(0).get("m"));

        // the session category is off: the channel request is dropped, the application status goes out
        requestChannel();
        agent.applicationStatus(Monitor.AreaType.EPG, Monitor.AppStatus.ACTIVE, 1, 0);
        // Event 24 arriving shows the agent is sending at all, so the missing 160 checked next
        // comes from the session category being off and not from a slow send.
        assertNotNull(awaitEvent("24"));
        assertEquals(null, event("160"));
    }

    @Test
    public void loginWithTheUserIdEncodedLogsInOnce() throws Exception {
        Map<Monitor.LoginAttribute, Object> attributes = host.loginAttributes();
        attributes.put(Monitor.LoginAttribute.ENCODE_USER_ID, true);
        // the stand-in's configuration has no encryption block, and with the default key the id cannot be encoded
        logIn(attributes);

        // Exactly one login request reached the server, so the id that cannot be encoded neither
        // stops the login nor makes it repeat.
        assertEquals(1, MonitoringStandIn.received("login").size());
    }

    @Test
    public void playbackEventReachesTheServer() throws Exception {
        logIn();
        requestChannel();

        Map<String, String> event = awaitEvent("160");
        assertNotNull(event);
        assertEquals(MonitoringStandIn.sessions().get(0), event.get("m"));
        // Fields arrive as hex strings; df is the severity id in hex.
        assertEquals(Integer.toHexString(Monitor.Severity.INFO.getId()), event.get("df"));
        // r2 is zero-padded, so leading zeros are stripped while keeping at least one digit:
        // 0000000a becomes a and 00000000 becomes 0, matching Integer.toHexString.
        assertEquals(Integer.toHexString(Monitor.MediaType.LINEAR_CHANNEL.getValue()), event.get("r2").replaceFirst("^0+(?=.)", ""));
    }

    @Test
    public void dataLoadServerWithoutAPortIsSentWithPortZero() throws Exception {
        logIn();
        requestChannel();
        // The first address has no port and the second has 443.
        assertEquals(Monitor.Status.OK, agent.dataLoadServer("10.0.0.1", "10.0.0.2:443"));

        Map<String, String> event = awaitEvent("258");
        assertNotNull(event);
        assertEquals("0a000001", event.get("d0"));
        // d1 is all zeros, the port of the address that was given without one.
        assertEquals("00000000", event.get("d1"));
    }

    @Test
    public void directEventsBelowTheConfiguredSeverityAreDropped() throws Exception {
        MonitoringStandIn.configure("direct", "active=\"yes\" severity=\"WARNING\"");
        logIn();
        agent.directEvent(900, 1, 0, 0, 0, Monitor.Severity.INFO);
        agent.directEvent(901, 2, 0, 0, 0, Monitor.Severity.ERROR);

        // Waiting for 901 first gives the agent time to send 900 as well, had it passed the
        // severity filter, before 900's absence is checked.
        Map<String, String> sent = awaitEvent("901");
        assertNotNull(sent);
        assertEquals(Integer.toHexString(Monitor.Severity.ERROR.getId()), sent.get("df"));
        assertEquals(null, event("900"));
    }

    @Test
    public void profileSetThenGet() throws Exception {
        logIn();
        // The get waits until the server has recorded the set, so it cannot read the key before
        // the value exists.
        assertEquals(Monitor.Status.OK, agent.profileSet("language", "fr"));
        assertTrue(host.runUntil(() -> !MonitoringStandIn.received("profile-set").isEmpty(), 20000));

        // A one-element array lets the anonymous listener store the response it is handed.
        Monitor.ProfileGetResponse[] got = new Monitor.ProfileGetResponse[1];
        assertEquals(Monitor.Status.OK, agent.profileGet("language", new Monitor.OnProfileGetListener() {
            @Override
            public void onSuccess(Monitor.ProfileGetResponse response) {
                got[0] = response;
            }

            @Override
            public void onError() {
            }
        }));
        assertTrue(host.runUntil(() -> got[0] != null, 20000));
        assertEquals("fr", got[0].getValue());
        // The path joins the viewer, the app id tv-app that the login sends, and the key.
        assertEquals("/mds/get/viewer-1/tv-app/language", MonitoringStandIn.received("profile-get").get(0).get("path"));
    }

    @Test
    public void profileGetOfAnUnknownKeyReportsAnError() throws Exception {
        logIn();
        // Only onError sets the flag, so the wait fails if the unknown key comes back as a value.
        boolean[] failed = new boolean[1];
        agent.profileGet("never-set", new Monitor.OnProfileGetListener() {
            @Override
            public void onSuccess(Monitor.ProfileGetResponse response) {
            }

            @Override
            public void onError() {
                failed[0] = true;
            }
        });
        assertTrue(host.runUntil(() -> failed[0], 20000));
    }

    @Test
    public void queuedEventsAreSentWhenTheConnectionReturns() throws Exception {
        logIn();
        // The port is kept so the server can be started again where the agent still looks for it.
        int port = host.server.getAddress().getPort();
        host.server.stop(0);

        agent.applicationStatus(Monitor.AreaType.EPG, Monitor.AppStatus.ACTIVE, 2, 0);
        // The condition never holds, so this only lets 1000 ms pass for a send attempt; after
        // that, no event 24 may have arrived.
        host.runUntil(() -> false, 1000);
        assertEquals(null, event("24"));

        host.startServer(port);
        // Connectivity is reported by hand both ways: through the network callbacks the agent
        // registered and through the CONNECTIVITY_ACTION broadcast to ConnectivityChangeReceiver.
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();
        receiver.onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver answers by scheduling an alarm aimed back at itself. The test finds that
        // alarm by its target class and keeps its intent, the last match if there are several.
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        Intent settle = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (ConnectivityChangeReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                settle = intent;
            }
        }
        assertNotNull(settle);
        // The reconnect alone does not flush the queue within 500 ms; sending waits for the settle
        // alarm.
        assertFalse(host.runUntil(() -> event("24") != null, 500));

        // the settle alarm goes off
        receiver.onReceive(host.app, settle);
        assertNotNull(awaitEvent("24"));
    }

    @Test
    public void loginWhereTheConfigurationNamesTheSameServerByItsHostNameLogsInOnce() throws Exception {
        // the configuration names the monitor server by host name, the login went to its address
        MonitoringStandIn.configure("monitor", "active=\"yes\" url=\"http://localhost:" + host.server.getAddress().getPort() + "\"");
        logIn();
        // Leaves 500 ms for a second login to reach the server before the count is taken.
        host.runUntil(() -> false, 500);

        assertEquals(1, MonitoringStandIn.received("login").size());
    }

    @Test
    public void aBuildNumberAbove255KeepsTheOtherPartsOfThePackedVersion() {
        // One part is packed per byte with the major part highest, so 2.7.0.x gives 0x020700xx.
        // The low byte is masked off, so this only checks that 300 (0x12C) did not carry into the
        // third part, which would give 0x02070100.
        assertEquals(0x02070000L, MonitorUtils.getVersionLong("2.7.0.300") & ~0xFFL);
    }

    @Test
    public void freeingAStreamHandleEndsItsErrorTimerThread() throws Exception {
        // The count is taken before the handle exists, so the error timer thread of the new handle
        // must be gone again after the free.
        int before = errorTimerThreads();
        agent.freeStreamHandle(agent.getStreamHandle(Monitor.StreamFunction.PLAYBACK_ONLY));
        assertTrue(host.runUntil(() -> errorTimerThreads() == before, 5000));
    }

    /**
     * Counts live ErrorHandlerThread threads across the whole JVM, including those of other
     * handles; the test compares against an earlier count, not against zero.
     */
    private static int errorTimerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("ErrorHandlerThread".equals(thread.getName()) && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }
}
