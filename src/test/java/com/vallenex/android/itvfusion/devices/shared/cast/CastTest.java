package com.vallenex.android.itvfusion.devices.shared.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.vallenex.android.multiscreen.StbManager;

import standin.BackendServer;
import standin.ShadowCastContext;

/**
 * Casting from the phone main screen to the cast host's stand-in, a connected session whose
 * receiver records what the app loads.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private static BackendServer server;
    private ManagerHolder managers;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @After
    public void tearDown() {
        // the cast host and the multi-screen manager the main screen started are process-wide
        ShadowCastContext.reset();
        StbManager.release();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        managers = StandInLogin.login(server, "alice", "alice123");
        ShadowCastContext.reset();
        ShadowCastContext.connect(RuntimeEnvironment.getApplication());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private SharedMain mainScreen() {
        SharedMain main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void theCastButtonIsInTheToolbarWithTheThemedDialogs() {
        SharedMain main = mainScreen();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        MenuItem cast = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast);
        assertTrue(provider.getDialogFactory() instanceof ThemedMediaRouteDialogFactory);
        // the button looks for the receiver app the options name (it shows once a receiver is found)
        assertTrue(provider.getRouteSelector().hasControlCategory(
                CastMediaControlIntent.categoryForCast(main.getString(R.string.cast_app_id))));
    }

    @Test
    public void aChannelPlayedWhileCastingLoadsOnTheReceiver() throws Exception {
        SharedMain main = mainScreen();
        TvChannel channel = managers.epg.getChannelLineup()[0];
        main.startPlaybackOf(channel, false);
        waitFor(() -> !ShadowCastContext.loads().isEmpty());

        MediaInfo media = ShadowCastContext.loads().get(0).getMediaInfo();
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        JSONObject custom = media.getCustomData();
        assertEquals(channel.getUri(), custom.getString(CastManager.CUSTOM_DATA_URI));
        assertTrue(media.getMetadata().getString(MediaMetadata.KEY_TITLE).length() > 0);
        assertEquals(channel.getUri(), CastManager.getInstance().getCommonInfo().getUri());
        // nothing plays on the phone itself
        assertEquals(null, main.getCurrentPlayback());
    }

    @Test
    public void aMoviePlayedWhileCastingLoadsOnTheReceiver() throws Exception {
        SharedMain main = mainScreen();
        CommonInfo movie = StandInLogin.await(ItvSession.getInstance().makePromise("movie",
                () -> Promise.forValue(AbsDataManager.get("/api/content/item/asset/m1", managers.edge))));
        main.startPlaybackOf(movie, false);
        waitFor(() -> !ShadowCastContext.loads().isEmpty());

        MediaInfo media = ShadowCastContext.loads().get(0).getMediaInfo();
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals(movie.getUri(), media.getCustomData().getString(CastManager.CUSTOM_DATA_URI));
        assertEquals(movie.getTitle(), media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    }
}
