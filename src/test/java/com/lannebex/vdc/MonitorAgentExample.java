package com.lannebex.vdc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.MonitoringStandIn;

/**
 * The monitoring agent joined to the monitoring stand-in: initialise, log in, report a channel
 * playback with its consumption method, a generic attribute and its duration, log out, and print
 * what the stand-in received.
 * Run: mvn -q test -Dtest=MonitorAgentExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorAgentExample {

    @Test
    public void run() throws Exception {
        // The host has already reset MonitoringStandIn, started its server and initialised the
        // agent.
        AgentHost host = new AgentHost();
        MonitorAgent agent = host.agent;
        System.out.println("monitoring stand-in at " + host.url);

        agent.login(host.loginAttributes());
        // logged in once the agent reports its configuration loaded (event 83)
        host.runUntil(() -> MonitoringStandIn.received("event").stream().anyMatch(e -> "83".equals(e.get("di"))), 20000);

        // One timestamp for start and stop: stopping at now + 60000 makes a 60 s playback.
        long now = System.currentTimeMillis();
        Map<Monitor.GenericAttributeKey, String> attributes = new HashMap<>();
        attributes.put(Monitor.GenericAttributeKey.KEY_0, "sports");
        agent.playbackRequest(Monitor.IdentifiedType.REFERENCE, "channel-7", Monitor.DeliveryType.STREAM,
                Monitor.MediaType.LINEAR_CHANNEL, Monitor.StreamType.VIDEO, Monitor.StartCause.INT_AUTO_VIEWING,
                null, "live", attributes, null);
        // 1800000 ms is 30 minutes.
        agent.metadataDuration(1800000);
        agent.playbackStartedAudio(now, "en");
        agent.playbackStartedVideo(now, 1280, 720);
        // stopping sends 161 (stopped) and 164 (last second in error), the last event here
        agent.playbackStopped(now + 60000, Monitor.EndCause.UPDOWN);
        host.runUntil(() -> MonitoringStandIn.received("event").stream().anyMatch(e -> "164".equals(e.get("di"))), 20000);

        agent.logout();
        // Waits for the logout request before the server is stopped, so that request is not lost.
        host.runUntil(() -> !MonitoringStandIn.received("logout").isEmpty(), 20000);
        host.server.stop(0);

        // Request kinds are printed in this order, each with every request received.
        for (String kind : new String[]{"login", "config", "event", "devicestring", "metadata", "logout"}) {
            for (Map<String, String> request : MonitoringStandIn.received(kind)) {
                if (!"metadata".equals(kind)) {
                    // Bodies are left out of the printout, except for metadata.
                    request.remove("body");
                }
                System.out.println(kind + " " + request);
            }
        }
        System.out.println("debug log lines: " + MonitoringStandIn.received("debug").size());
    }
}
