package com.telvinex.VOVMXLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannebex.vdc.Monitor;
import com.lannebex.vdc.MonitorAgent;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The bridge from the player engine's analytics export to the monitoring agent and its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VOVMXAdapterTest {
    private MonitorHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test: a fresh server and agent setup, closed again in tearDown.
        host = new MonitorHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static VOOSMPType.VO_OSMP_RETURN_CODE open(VOCommonPlayerImpl player, String url) {
        return player.open(url, VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC,
                VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, null);
    }

    @Test
    public void playerAnalyticsBecomeTheAgentsStreamEvents() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        VOVMXAdapter adapter = new VOVMXAdapter(host.app);
        final VOCommonPlayerImpl player = host.newPlayer();
        adapter.enableVOVMXAdapter(player);
        // Asserted so a failed login shows here rather than as a missing event later.
        assertTrue(host.runUntil(() -> MonitorAgent.getInstance().getLoginManager().isLoggedIn(), 20000));
        player.setOnEventListener(new VOCommonPlayerListener() {
            @Override
            public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
                if (id == VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED) {
                    player.start();
                }
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            }

            @Override
            public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj) {
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            }
        });

        open(player, host.url + "/hls/movie.m3u8");

        // the packet's open, start and playing become the agent's playback request of a stream by URL (event 251),
        // on-demand as the player reports it
        assertTrue(host.runUntil(() -> MonitorHost.event("251") != null, 20000));
        Map<String, String> request = MonitorHost.event("251");
        // r2 may carry leading zeros; the pattern strips them but keeps the last character, e.g.
        // "000a" becomes "a" and "0000" becomes "0".
        assertEquals(Integer.toHexString(Monitor.MediaType.ON_DEMAND.getValue()), request.get("r2").replaceFirst("^0+(?=.)", ""));

        // disabling while a packet waits to be parsed (the pause's) lets that packet's runner finish
        player.pause();
        // Idling delivers the pause's work so a packet is waiting when disabling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling runs on its own thread so a deadlock fails the join below instead of hanging
        // the test.
        Thread disabling = new Thread(adapter::disableVOVMXAdapter);
        disabling.start();
        disabling.join(10000);
        assertFalse("disableVOVMXAdapter deadlocked", disabling.isAlive());
    }

    @Test
    public void unlicensedPlayerIsNotBridged() {
        // No licence is marked here, and tearDown cleared any earlier one.
        VOVMXAdapter adapter = new VOVMXAdapter(host.app);
        VOCommonPlayerImpl player = host.newPlayer();
        adapter.enableVOVMXAdapter(player);

        open(player, host.url + "/hls/movie.m3u8");

        // licence check failed: no export listener was attached, so the player keeps no records for one
        assertEquals("[]", player.getAnalyticsVoExportPacket());
    }
}
