package com.vallenex.android.itvfusion.devices.shared.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.vallenex.android.ItvSession;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendServer;
import standin.ReceiverMediaClient;
import standin.ReceiverRouteProvider;
import standin.ShadowCastContext;

/**
 * Casting from the phone main screen, with the Cast host's stand-in (standin.ShadowCastContext).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class CastTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedMain openMain() throws Exception {
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        StandInLogin.login(server, "alice", "alice123");
        SharedMain main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void castButtonIsAddedToTheMainToolbarWithTheThemedDialogs() throws Exception {
        SharedMain main = openMain();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu);
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        assertNotNull(item);
        assertTrue(item.isVisible());
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        assertTrue(provider.getDialogFactory() instanceof ThemedMediaRouteDialogFactory);
        assertTrue(provider.getRouteSelector().hasControlCategory(
                CastMediaControlIntent.categoryForCast(main.getString(R.string.cast_app_id))));
    }

    private static void chooseReceiver(SharedMain main) {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(main).getRoutes()) {
            if (route.getName().equals(ReceiverRouteProvider.RECEIVER_NAME)) {
                route.select();
            }
        }
        idle();
    }

    private static MediaInfo castAndWait(SharedMain main, String uri, int loads) throws Exception {
        CommonInfo info = AbsDataManager.get(uri, ItvSession.getInstance().getEdgeManager());
        main.startPlaybackOf(info, false);
        ReceiverMediaClient receiver = ShadowCastContext.sessionManager().mediaClient();
        long end = System.currentTimeMillis() + 20000;
        while (receiver.loads().size() < loads && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(loads, receiver.loads().size());
        return receiver.getMediaInfo();
    }

    @Test
    public void playingAChannelAndAVodWhileCastingLoadsThemOnTheReceiver() throws Exception {
        SharedMain main = openMain();
        chooseReceiver(main);
        assertTrue(CastManager.getInstance().isConnected());

        MediaInfo channel = castAndWait(main, "/api/content/item/tv_channel/101", 1);
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, channel.getStreamType());
        assertEquals("News 24", channel.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("/api/content/item/tv_channel/101", channel.getCustomData().getString(CastManager.CUSTOM_DATA_URI));

        MediaInfo vod = castAndWait(main, "/api/content/item/asset/m1", 2);
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, vod.getStreamType());
        assertEquals("The Quiet Orchard", vod.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // the mini controller shows what the receiver plays
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.cast_controller).getView();
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("The Quiet Orchard", ((TextView) mini.findViewById(R.id.title_view)).getText().toString());
        // and opens the expanded controller, which shows it too
        mini.findViewById(R.id.container_current).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CastControllerActivity.class.getName(), next.getComponent().getClassName());
        CastControllerActivity controller = Robolectric.buildActivity(CastControllerActivity.class, next).setup().get();
        idle();
        assertEquals("The Quiet Orchard", ((TextView) controller.findViewById(R.id.textview1)).getText().toString());
    }

    @Test
    public void theParentalCheckWhileCastingBlocksARestrictedItem() throws Exception {
        SharedMain main = openMain();
        chooseReceiver(main);
        // another sender starts a restricted movie on the receiver
        JSONObject custom = new JSONObject().put(CastManager.CUSTOM_DATA_URI, "/api/content/item/asset/m3");
        ShadowCastContext.sessionManager().mediaClient().load(new MediaLoadRequestData.Builder()
                .setMediaInfo(new MediaInfo.Builder("http://receiver/m3.m3u8").setCustomData(custom).build()).build());
        long end = System.currentTimeMillis() + 10000;
        while (CastManager.getInstance().getCastParentalStatus() != CastManager.CastParentalStatus.LOCKED
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(CastManager.CastParentalStatus.LOCKED, CastManager.getInstance().getCastParentalStatus());
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.cast_controller).getView();
        assertEquals(main.getString(R.string.restricted), ((TextView) mini.findViewById(R.id.title_view)).getText().toString());
        assertEquals(View.INVISIBLE, mini.findViewById(R.id.button_1).getVisibility());
    }
}
