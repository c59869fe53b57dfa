package com.vallenex.android.itvfusion.devices.shared;

import static com.vallenex.android.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/** What the main screen reports to the analytics server of the session's end points. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAnalyticsTest {

    /**
     * Shared by every test in the class, so each test reads only the events from the index it
     * noted at its start.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        // The licensed flag is static and mainScreen sets it, so it is cleared here or it would
        // carry into later tests.
        VOCommonPlayerImpl.markLicensedForTests(false);
        // Releases the multi-screen manager the main screen started, so the next test's screen
        // starts its own.
        StbManager.release();
    }

    private static SharedMain mainScreen() throws Exception {
        // A static field, so it is set on every call and a value left by another test cannot carry
        // over.
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        StandInLogin.login(server, "alice", "alice123");
        VOCommonPlayerImpl.markLicensedForTests(true);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Plays the channel; the player's render view gets its surface from the display, as on screen. */
    private static void play(SharedMain main, TvChannel channel) throws Exception {
        main.startPlaybackOf(channel, false);
        // The null check comes first because there is no current playback until the player has
        // started.
        waitFor("playing " + channel.getUri(), () -> main.getCurrentPlayback() != null
                && channel.getUri().equals(main.getCurrentPlayback().getUri()));
    }

    /** Events received from index from on, moving the clock on by the send period until one of the type came. */
    private static List<JSONObject> receivedUntil(int from, int type) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Gives up after twenty seconds of wall time and returns what came, so the caller's
        // assertion prints those events.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the main looper's clock on a minute, so events held for the send
            // period go out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // Lets requests sent off the main thread reach the server before its list is read.
            Thread.sleep(100);
            // The server's list only grows, so it is rebuilt from `from` each round and no event
            // is counted twice.
            events.clear();
            List<JSONObject> all = server.analyticsEvents();
            // from must not exceed the list's size; events of earlier tests are left out.
            for (JSONObject received : all.subList(from, all.size())) {
                events.add(received.getJSONObject("event"));
                // Stops at the first event of the type; events after it in the same round are not
                // returned.
                if (received.getJSONObject("event").getInt("10") == type) {
                    return events;
                }
            }
        }
        return events;
    }

    private static int indexOfType(List<JSONObject> events, int type) throws Exception {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getInt("10") == type) {
                return i;
            }
        }
        // -1 when no event has the type, which the assertions compare against.
        return -1;
    }

    @Test
    public void aLoginAndAPlayReachTheAnalyticsServerSignedAsTheCodeSigns() throws Exception {
        // Taken before the screen opens, so only this test's events are counted.
        int from = server.analyticsEvents().size();
        SharedMain main = mainScreen();
        TvChannel channel = main.getManagers().epg.getChannelLineup()[0];
        play(main, channel);

        // LOGIN (101) when the main screen opens, TUNE_IN (51) of the channel (object type 1)
        List<JSONObject> events = receivedUntil(from, 51);
        assertTrue(events.toString(), indexOfType(events, 101) >= 0);
        int tuneIn = indexOfType(events, 51);
        assertTrue(events.toString(), tuneIn >= 0);
        // Field "13" holds the object type and "14" the object id, as the comment above gives
        // them.
        assertEquals(1, events.get(tuneIn).getInt("13"));
        assertEquals(channel.getAnalyticsObjectId(), events.get(tuneIn).getString("14"));

        // chk = MD5(private key of the analytics end point + token), puid = its service provider id
        JSONObject received = server.analyticsEvents().get(from + tuneIn);
        JSONObject headers = received.getJSONObject("headers");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                ("standin-analytics-key" + headers.getString("token")).getBytes(StandardCharsets.US_ASCII));
        // signum 1 keeps the number positive, and %032x pads to 32 lowercase hex digits, so a
        // digest starting 0x0a reads "0a…".
        assertEquals(String.format("%032x", new BigInteger(1, md5)), headers.getString("chk"));
        assertEquals("sp-standin", headers.getString("puid"));
        // chkValid is the server's own verdict on the signature.
        assertTrue(received.getBoolean("chkValid"));
    }

    @Test
    public void aChannelLeftWithinHalfAMinuteIsNotReported() throws Exception {
        int from = server.analyticsEvents().size();
        SharedMain main = mainScreen();
        TvChannel[] lineup = main.getManagers().epg.getChannelLineup();
        play(main, lineup[0]);
        // a channel rated for everyone at any hour (the second one shows a TV-MA film at times)
        play(main, lineup[3]);

        // only the channel watched on: its TUNE_IN (51), none for the first and no TUNE_OUT (52)
        List<JSONObject> events = receivedUntil(from, 51);
        int tuneIn = indexOfType(events, 51);
        assertTrue(events.toString(), tuneIn >= 0);
        assertEquals(lineup[3].getAnalyticsObjectId(), events.get(tuneIn).getString("14"));
        // Only events up to the first TUNE_IN are collected.
        assertEquals(events.toString(), -1, indexOfType(events, 52));
    }
}
