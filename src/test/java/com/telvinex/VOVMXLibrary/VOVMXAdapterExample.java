package com.telvinex.VOVMXLibrary;

import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.MonitoringStandIn;

/**
 * The bridge joined to its hosts: VOVMXAdapter built on the application, enabled on the player engine
 * stand-in behind the licence check on player parameter 65608 (the example's own call marks the engine
 * licensed), the player playing, pausing, seeking and stopping an on-demand stream, and the events the
 * monitoring agent sent on to the monitoring stand-in.
 * Run: mvn -q test -Dtest=VOVMXAdapterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class VOVMXAdapterExample {

    @Test
    public void run() throws Exception {
        MonitorHost host = new MonitorHost();
        // Marked before the player is built and the adapter enabled; without it enabling attaches
        // no export listener.
        VOCommonPlayerImpl.markLicensedForTests(true);
        VOVMXAdapter adapter = new VOVMXAdapter(host.app);
        final VOCommonPlayerImpl player = host.newPlayer();
        System.out.println("player parameter 65608 (analytics export type): " + player.getParameter(65608));
        adapter.enableVOVMXAdapter(player);
        // The result is ignored, so the example carries on even when login times out.
        host.runUntil(() -> MonitorAgent.getInstance().getLoginManager().isLoggedIn(), 20000);
        System.out.println("logged in to the monitoring stand-in at " + host.url);

        // An array lets the anonymous listener set the flag from inside.
        final boolean[] opened = new boolean[1];
        player.setOnEventListener(new VOCommonPlayerListener() {
            @Override
            public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
                System.out.println("player event " + id);
                if (id == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED) {
                    opened[0] = true;
                    // The open is asynchronous, so playback starts only from its finish event.
                    player.start();
                }
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            }

            @Override
            public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj) {
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            }
        });
        player.open(host.url + "/hls/movie.m3u8", VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC,
                VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, null);
        host.runUntil(() -> opened[0], 10000);
        // A condition that is never true makes runUntil a plain wait that keeps services and the
        // looper running for the whole time.
        host.runUntil(() -> false, 2000);
        player.pause();
        host.runUntil(() -> false, 500);
        // 12000 ms lies in the second segment, which covers 10 to 20 s.
        player.setPosition(12000);
        player.start();
        host.runUntil(() -> false, 1500);
        player.stop();
        host.runUntil(() -> false, 1000);
        adapter.disableVOVMXAdapter();
        // Waits until the logout has reached MonitoringStandIn before the received events are
        // printed.
        host.runUntil(() -> !MonitoringStandIn.received("logout").isEmpty(), 10000);

        for (Map<String, String> event : MonitoringStandIn.received("event")) {
            System.out.println("monitoring stand-in received event di=" + event.get("di") + " d=" + event.get("d0") + ":" + event.get("d1")
                    + ":" + event.get("d2") + ":" + event.get("d3") + " r2(media type)=" + event.get("r2"));
        }
        // Printed in hex to compare with the r2 fields above.
        System.out.println("media type on demand = " + Integer.toHexString(Monitor.MediaType.ON_DEMAND.getValue()));
        host.close();
    }
}
