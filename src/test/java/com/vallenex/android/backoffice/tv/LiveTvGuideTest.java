package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.LoggedInSession;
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
        // The window length is passed as 7200 (2 * 3600) next to now in milliseconds.
        int twoHours = 2 * 3600;
        // Not collected beforehand, so the later true can only come from this request.
        assertFalse(epg.isEpgCollected(0, now, twoHours));

        epg.getMultithreadedEpgPage(0, 1, now, twoHours, lineup);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s without idling the main looper. The assertion after it reports a
        // timeout.
        while (!epg.isEpgCollected(0, now, twoHours) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        assertTrue(epg.isEpgCollected(0, now, twoHours));
        ItvList<TvProgram> guide = epg.getCachedEpg(lineup[0]);
        assertFalse(guide.isEmpty());
        for (int i = 1; i < guide.size(); i++) {
            // Start times must rise strictly, so two programs with the same start fail the test.
            assertTrue(guide.get(i - 1).getStartDateTime() < guide.get(i).getStartDateTime());
        }
        assertEquals(lineup[0].getChannelId(), guide.get(0).getChannelId());
    }
}
