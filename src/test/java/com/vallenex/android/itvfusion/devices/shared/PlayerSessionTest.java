package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The player session around a title: binge to the next episode, the watched flag, play tracking and the stream limit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PlayerSessionTest extends PlayerTestBase {

    /** A new process: licensed, and with no play tracking left from an earlier login. */
    @Before
    public void licenseAndRestartTracking() {
        // Each test turns the player licence on here and the base class's @After turns it off
        // again. Releasing the tracking manager drops play reports still bound to an earlier
        // test's login.
        VOCommonPlayerImpl.markLicensedForTests(true);
        TrackingDataManager.release();
    }

    /**
     * Polls about every 10 ms and advances the main looper by the same step, so delayed
     * main-thread tasks fire while background work runs in real time. On timeout it returns false
     * rather than throwing, so callers wrap it in assertTrue. The condition is checked first, so
     * one that is already true passes even with a zero timeout.
     */
    protected static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // the main looper's clock keeps step with the wall clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    @Test
    public void inTheEndCreditsTheNextEpisodeIsOfferedAndPlaysAndTheTitleCountsAsWatched() throws Exception {
        SharedMain main = openMain("alice", "alice123");
        Playable episode = asset("s1-s1e1");
        main.startPlaybackOf(episode, true);
        assertTrue(runUntil(() -> main.mPlayer != null && main.mPlayer.isPlaying() && main.getCurrentPlayback() != null, 10000));
        View binge = main.findViewById(R.id.binge_title_tv);
        // Two seconds of looper time pass before the check, so a delayed binge offer would already
        // be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("nothing offered before the credits", binge.isShown());

        // a seek into the last minute: the credits
        dragSeekBar(main, (episode.getDuration() - 30) * 1000);
        // getDuration() is in seconds here and is turned into the milliseconds dragSeekBar takes:
        // an 1800 s episode lands at 1,770,000 ms. Each poll moves the looper a further second on
        // top of runUntil's 10 ms step.
        assertTrue(runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return binge.isShown();
        }, 10000));
        assertEquals("S01 E02 - Whiteout", ((TextView) main.findViewById(R.id.binge_subtitle_tv)).getText().toString());
        // A fresh fetch of the title, not the instance that was started, so the flag comes from
        // the newly fetched title.
        assertTrue(asset("s1-s1e1").isWatched());

        View play = main.findViewById(R.id.binge_play_iv);
        assertTrue(play.isShown());
        play.performClick();
        // The next episode is recognised by its id at the end of the playback uri.
        assertTrue(runUntil(() -> main.getCurrentPlayback() != null && main.getCurrentPlayback().getUri().endsWith("/s1-s1e2") && main.mPlayer.isPlaying(), 10000));
    }

    /** Bob's other device, a plain client of the back-end: a call with its session, the answer's body. */
    private static JSONObject otherDevice(String path, JSONObject body) throws Exception {
        // The first call carries no session. The Authorization header of its answer becomes the
        // session for every later call.
        HttpURLConnection c = (HttpURLConnection) new URL(server.address() + "/xtv-ws-client/api" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (otherSession != null) {
            c.setRequestProperty("Authorization", otherSession);
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            if (otherSession == null) {
                otherSession = c.getHeaderField("Authorization");
            }
            // The "\\A" delimiter makes the whole body a single token, so next() reads all of it.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Static, so the tablet's session lasts across tests in this class, like the per-class server.
     */
    private static String otherSession;

    /**
     * The first call provisions the tablet and opens its session. Returns whether the back end
     * allows the reported play or stop.
     */
    private static boolean otherDevicePlays(boolean play) throws Exception {
        if (otherSession == null) {
            String token = otherDevice("/v1/provision/credentials", new JSONObject().put("username", "bob").put("password", "bob123")
                    .put("identifier", "tablet-2").put("deviceInfo", new JSONObject().put("deviceName", "Bedroom tablet"))).getString("deviceToken");
            otherDevice("/v1/session/bob", new JSONObject().put("deviceToken", token));
        }
        return otherDevice("/user/stats/ins", new JSONObject().put("DeviceRecordRequestData",
                new JSONObject().put("playbackStatus", play ? "play" : "stop"))).getJSONObject("playbackSession").getBoolean("allowed");
    }

    /** The play states this phone reported, in order (the tablet's reports name no device). */
    private static List<String> phoneReports() {
        // Only this phone's reports carry a deviceID, so the tablet's reports are left out.
        return server.trackingReports().stream().filter(r -> r.has("deviceID")).map(r -> r.optString("playbackStatus")).collect(Collectors.toList());
    }

    @Test
    public void overTheStreamLimitTheSecondStreamIsRefusedAndAStopReleasesIt() throws Exception {
        SharedMain main = openMain("bob", "bob123");
        // The tablet takes the account's single stream first.
        assertTrue(otherDevicePlays(true));

        // bob's account allows one stream: this phone's play is reported and refused
        main.startPlaybackOf(asset("m1"), false);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("Your account allows 1 stream. It is playing on Bedroom tablet.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.mPlayer.isActive());
        // The refused play is still reported as streaming.
        assertTrue(phoneReports().contains("streaming"));
        ShadowDialog.getLatestDialog().dismiss();

        // the tablet stops: the phone plays and holds the stream; the phone stops: the tablet may play again
        assertTrue(otherDevicePlays(false));
        main.startPlaybackOf(asset("m1"), false);
        // A count of two means the refused report plus this one.
        assertTrue(runUntil(() -> Collections.frequency(phoneReports(), "streaming") == 2 && main.getCurrentPlayback() != null, 10000));
        // While the phone holds the stream, the tablet is refused.
        assertFalse(otherDevicePlays(true));
        main.mPlayer.stop();
        // The list is not empty here (it holds at least the two streaming reports), so reading its
        // last entry cannot fail.
        assertTrue(runUntil(() -> phoneReports().get(phoneReports().size() - 1).equals("stopped"), 5000));
        assertTrue(otherDevicePlays(true));
    }
}
