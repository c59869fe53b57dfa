/*
 * Starts a fresh BackendServer and a logged-in session for each test and drives the session's
 * EpgDataManager. A page request for a time window runs in the background, so the tests poll
 * isEpgCollected before they read a channel's cached programmes. The second test then builds two
 * adjacent EpgPage.EpgData windows and merges them. A window is a start in milliseconds plus a
 * length in seconds.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.MainLooper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTvGuideTest {

    private BackendServer server;
    private ItvSession session;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        session = LoggedInSession.start(server, "alice", "alice123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guideOfTheRequestedWindowIsLoadedInTimeOrder() throws Exception {
        EpgDataManager epg = session.getEpg();
        assertNotNull(epg);
        TvChannel[] lineup = epg.getChannelLineup();
        assertTrue(lineup.length > 0);
        long now = System.currentTimeMillis();
        // Window lengths are in seconds while now is in milliseconds: 2 * 3600 gives 7200 s.
        int twoHours = 2 * 3600;
        // Nothing is collected before the request, so the later true result comes from it.
        assertFalse(epg.isEpgCollected(0, now, twoHours));

        epg.getMultithreadedEpgPage(0, 1, now, twoHours, lineup);
        // Polls for up to 10 s; on timeout the loop just ends and the assertion below fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!epg.isEpgCollected(0, now, twoHours) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        assertTrue(epg.isEpgCollected(0, now, twoHours));
        ItvList<TvProgram> guide = epg.getCachedEpg(lineup[0]);
        assertFalse(guide.isEmpty());
        // Start times must strictly increase, so no two programmes share a start.
        for (int i = 1; i < guide.size(); i++) {
            assertTrue(guide.get(i - 1).getStartDateTime() < guide.get(i).getStartDateTime());
        }
        assertEquals(lineup[0].getChannelId(), guide.get(0).getChannelId());
    }

    @Test
    public void scrollingTheGuideBackKeepsTheProgrammesOfThePageShown() throws Exception {
        EpgDataManager epg = session.getEpg();
        TvChannel[] lineup = epg.getChannelLineup();
        long now = System.currentTimeMillis();
        epg.getMultithreadedEpgPage(0, 1, now, 2 * 3600, lineup);
        MainLooper.waitFor("the guide", () -> epg.isEpgCollected(0, now, 2 * 3600));
        ItvList<TvProgram> guide = epg.getCachedEpg(lineup[0]);
        long start = guide.get(0).getStartDateTime();
        // Offsets are in seconds from the first programme's start: a second programme starting 30
        // minutes later gives first = 1800. They serve both as the rectangles' vertical bounds and
        // as window lengths.
        int first = (int) ((guide.get(1).getStartDateTime() - start) / 1000);
        int third = (int) ((guide.get(3).getStartDateTime() - start) / 1000);

        // the grid shows the second and third programmes, then is scrolled back to the first: the
        // page of the first takes in the page shown, as EpgView does
        EpgPage.EpgData shown = new EpgPage.EpgData(new Rect(0, first, 1, third),
                epg.optEpgPage(0, 1, start + first * 1000L, third - first, lineup));
        // This window covers only the first programme's span; merged with the page shown, the
        // first channel must hold programmes 0 to 2 in order.
        EpgPage.EpgData scrolledTo = new EpgPage.EpgData(new Rect(0, 0, 1, first), epg.optEpgPage(0, 1, start, first, lineup));

        assertEquals(guide.subList(0, 3), scrolledTo.mergeWith(shown).getData().getChannelWithIndex(0));
    }
}
