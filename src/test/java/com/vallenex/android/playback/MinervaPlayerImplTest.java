/*
 * Tests for MinervaPlayerImpl playing HLS video-on-demand streams from a local BackendServer under
 * Robolectric. A single listener records every info code, error code and completion the player
 * reports. Each test opens a resource through play() and then uses two kinds of waiting. runUntil
 * gives background work real time until a condition holds. idleFor moves the main looper's virtual
 * clock on, which reaches timed events such as stream end, retries and play-time ticks. The
 * engine's licence flag is set per test and cleared in tearDown.
 */
package com.vallenex.android.playback;

import static com.vallenex.android.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.remotescheduler.StandInLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/** The app's player on the player engine stand-in, playing the back-end stand-in's streams. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MinervaPlayerImplTest {
    private BackendServer server;
    private MinervaPlayerImpl player;
    /**
     * Info codes in arrival order; tests only ask whether a code is present, so repeated codes do
     * no harm.
     */
    private final List<Integer> infos = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    /**
     * Counts onPlayComplete calls; the seek test expects exactly one, so a second completion would
     * fail it.
     */
    private int completions;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        StandInLogin.login(server, "alice", "alice123");
        player = new MinervaPlayerImpl(RuntimeEnvironment.getApplication());
        player.addPlayerListener(new MinervaPlayerCallback() {
            @Override
            public void onPlayComplete() {
                completions++;
            }

            @Override
            public void onError(int errorCode, int detailCode) {
                errors.add(errorCode);
            }

            @Override
            public void onInfo(int code, int extra, int extra2) {
                infos.add(code);
            }
        });
    }

    @After
    public void tearDown() {
        // The licence flag is set through a static call on the engine class, so it is cleared
        // here; otherwise the licence-less test could run licensed.
        VOCommonPlayerImpl.markLicensedForTests(false);
        server.stop();
    }

    private void play(String path) {
        // The URL is the server's own address plus the stream path, so every test reaches
        // whichever server instance is current.
        PlayableResource resource = new PlayableResourceImpl(false, PlayableResource.Protocol.HLS, server.address() + path, "vod-1", null, 0, 0);
        player.setVideoUrl(resource, PlayMode.VOD, 0);
        player.setVideoSurface(new Surface(new SurfaceTexture(0)));
    }

    @Test
    public void playsSeeksAndStops() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        play("/stream/vod/movie-1/index.m3u8");

        assertTrue(runUntil(() -> infos.contains(MinervaPlayerCallback.Code.START), 10000));
        assertTrue(player.isPlaying());
        // The stream is 20000 ms long, and the seek below relies on that length.
        assertEquals(20000, player.getPlayerDuration());

        // Seeking to 15000 of 20000 ms leaves 5 s of stream, so the 6 s idle below passes the end
        // with 1 s to spare.
        player.seekTo(15000);
        assertTrue(runUntil(() -> infos.contains(MinervaPlayerCallback.Code.SEEK_COMPLETE), 5000));
        assertTrue(player.getCurrentPosition() >= 15000);

        // the stream ends 5 s after the seek: play complete (the main looper's clock is moved on)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, completions);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void playTimeStopsCountingWhenPlaybackStops() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        play("/stream/vod/movie-1/index.m3u8");
        assertTrue(runUntil(() -> infos.contains(MinervaPlayerCallback.Code.START), 10000));
        // Element 0 goes up by 10 over a 10 s idle, so it counts play time in whole seconds.
        int started = player.mProvider.getTrackingInfo()[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(started + 10, player.mProvider.getTrackingInfo()[0]);

        // a minute after the stop, the play time is still what it was at the stop
        player.stopPlayback();
        // Snapshot taken after the stop; the 60 s idle that follows must leave it unchanged.
        int stopped = player.mProvider.getTrackingInfo()[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(stopped, player.mProvider.getTrackingInfo()[0]);
    }

    @Test
    public void withoutALicenceNothingPlaysAndTheErrorComesAfterTheRetries() throws Exception {
        play("/stream/vod/movie-1/index.m3u8");
        // idle() runs only what is already due and does not move the clock, so the first refusal
        // is still waiting for its retry.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("retrying, not reported yet", errors.isEmpty());

        // three retries, 1 s, 2 s and 3 s apart, each refused by the engine's licence check
        for (int i = 0; i < 4; i++) {
            // Four rounds of 4 s give 16 s of virtual time, well past the 1 + 2 + 3 = 6 s of retry
            // delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The condition is never true, so this only gives background work 200 ms of real time
            // between rounds.
            runUntil(() -> false, 200);
        }
        // Exactly one error arrives once the retries run out, not one error per attempt.
        assertEquals(1, errors.size());
        assertTrue(!infos.contains(MinervaPlayerCallback.Code.START));
    }

    @Test
    public void aFailedOpenIsRetriedAndThenPlays() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        // The port is kept so that the restarted server answers at the same address the resource
        // URL was built from.
        int port = server.port();
        server.stop();
        play("/stream/vod/movie-1/index.m3u8");
        // The open fails against the stopped server, but no error is reported because a retry is
        // pending.
        runUntil(() -> false, 500);
        assertTrue(errors.isEmpty());

        server = new BackendServer(port).start();
        // The 2 s of virtual time covers the first retry delay, and that retry now reaches the
        // restarted server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(runUntil(() -> infos.contains(MinervaPlayerCallback.Code.START), 10000));
        assertTrue(errors.isEmpty());
    }
}
