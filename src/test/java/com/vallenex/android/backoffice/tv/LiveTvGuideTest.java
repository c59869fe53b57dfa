package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTvGuideTest {

    private BackendServer server;
    private ItvSession session;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.PHONE, null, false,
                (context, device) -> device.getDefaultClientCasId());
        ItvSession.setInstance(session);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(new ItvSession.LoginData(server.address(), "alice", "alice123", "test-phone",
                        SessionDataManager.UsernameType.UNDEFINED, false, true, false));
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(accounts.get(0));
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(Promise<?> promise) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!promise.isFinished() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void guideIsFilledDayByDayForTheRequestedWindow() throws Exception {
        Promise<ManagerHolder> home = session.home();
        final Exception[] error = new Exception[1];
        home.subscribe(f -> { try { f.get(); } catch (Exception e) { error[0] = e; } });
        await(home);
        if (error[0] != null) error[0].printStackTrace();
        assertTrue(String.valueOf(error[0]), home.isFullfilled());

        EpgDataManager epg = session.getEpg();
        assertNotNull(epg);
        TvChannel[] lineup = epg.getChannelLineup();
        assertTrue(lineup.length > 0);
        long now = System.currentTimeMillis();
        int twoHours = 2 * 3600;
        assertFalse(epg.isEpgCollected(0, now, twoHours));

        epg.getMultithreadedEpgPage(0, 1, now, twoHours, lineup);
        long deadline = System.currentTimeMillis() + 10000;
        while (!epg.isEpgCollected(0, now, twoHours) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        assertTrue(epg.isEpgCollected(0, now, twoHours));
        ItvList<TvProgram> guide = epg.getCachedEpg(lineup[0]);
        assertFalse(guide.isEmpty());
        for (int i = 1; i < guide.size(); i++) {
            assertTrue(guide.get(i - 1).getStartDateTime() < guide.get(i).getStartDateTime());
        }
        assertEquals(lineup[0].getChannelId(), guide.get(0).getChannelId());
    }
}
