/*
 * Each test logs in on the login screen against a BackendServer shared by the whole class, keeps
 * the SharedMain it returns, and casts through the route named
 * ReceiverRouteProvider.RECEIVER_NAME. The helpers build on each other: chooseReceiver starts the
 * session, castAndWait fetches an item, plays it on the main screen and polls the receiver's load
 * count, and openExpandedController follows the mini controller's tap to CastControllerActivity.
 * Parental tests load items on the receiver directly, as a second sender would, then poll
 * CastManager's parental status. idle() drains the main looper, where CastManager's handler and
 * the UI post their work.
 */
package com.vallenex.android.itvfusion.devices.shared.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.notification.VideoCastNotificationService;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.login.LoginScreen;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.async.Promise;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.ReceiverMediaClient;
import standin.ReceiverRouteProvider;
import standin.ShadowCastContext;

/**
 * Casting from the phone main screen, after a login on the login screen, to the Cast host's stand-in
 * (standin.ShadowCastContext): the cast button, choosing the stand-in receiver, loading items on it,
 * the mini and expanded controllers with the seek bar, and the parental check of what the receiver plays.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * Started once for the class and stopped after the last test; every test's login goes to it.
     */
    private static BackendServer server;
    private ManagerHolder managers;
    private SharedMain main;
    /**
     * Set whenever a test builds the expanded controller, so teardown can finish its lifecycle. It
     * is null when none was built or the test already destroyed it.
     */
    private ActivityController<CastControllerActivity> expanded;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openMainScreen() throws Exception {
        // get() blocks until the login is done and the main screen exists.
        main = LoginScreen.logIn(server, "alice", "alice123").get();
        managers = main.getManagers();
    }

    @After
    public void releaseMultiscreen() {
        // the main screen starts the multi-screen manager, a process-wide singleton
        StbManager.release();
        // the expanded controller is left as a user leaves it
        if (expanded != null) {
            // Goes through pause, stop and destroy in the order an activity passes through them.
            expanded.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, including those posted by CastManager's
        // main-thread handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chooseReceiver() {
        // Selects every route with the receiver's name; the idle that follows lets the session
        // start be handled.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(main).getRoutes()) {
            if (route.getName().equals(ReceiverRouteProvider.RECEIVER_NAME)) {
                route.select();
            }
        }
        idle();
    }

    private MediaInfo castAndWait(String uri, int loads) throws Exception {
        // Fetches the item's details by URI through the edge manager and waits for them.
        CommonInfo info = StandInLogin.await(ItvSession.getInstance().makePromise("item",
                () -> Promise.forValue(AbsDataManager.get(uri, managers.edge))));
        main.startPlaybackOf(info, false);
        ReceiverMediaClient receiver = ShadowCastContext.sessionManager().mediaClient();
        // Loads are counted over the whole session, so loads is a running total, 2 for a second
        // item in the same test. Polls for up to 20 s, idling the looper on each pass.
        long end = System.currentTimeMillis() + 20000;
        while (receiver.loads().size() < loads && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(loads, receiver.loads().size());
        // CastManager.load records the cast item before the load goes out.
        assertEquals(uri, CastManager.getInstance().getCommonInfo().getUri());
        return receiver.getMediaInfo();
    }

    /** A tap on the mini controller opens the expanded one. */
    private CastControllerActivity openExpandedController() {
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.cast_controller).getView();
        mini.findViewById(R.id.container_current).performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // activity from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CastControllerActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        expanded = Robolectric.buildActivity(CastControllerActivity.class, next).setup();
        idle();
        return expanded.get();
    }

    @Test
    public void castButtonIsAddedToTheMainToolbarWithTheThemedDialogs() {
        Menu menu = shadowOf(main).getOptionsMenu();
        MenuItem item = menu.findItem(R.id.media_route_menu_item);
        assertNotNull(item);
        // shown, as the stand-in receiver is found
        assertTrue(item.isVisible());
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        // The cast button uses the app's themed dialogs and offers only routes for the app's own
        // receiver id.
        assertTrue(provider.getDialogFactory() instanceof ThemedMediaRouteDialogFactory);
        assertTrue(provider.getRouteSelector().hasControlCategory(
                CastMediaControlIntent.categoryForCast(main.getString(R.string.cast_app_id))));
    }

    @Test
    public void playingAChannelAndAVodWhileCastingLoadsThemOnTheReceiver() throws Exception {
        chooseReceiver();
        assertTrue(CastManager.getInstance().isConnected());

        MediaInfo channel = castAndWait("/api/content/item/tv_channel/101", 1);
        // CastManager.load sends channels as live streams and everything else as buffered, going
        // by the item's type.
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, channel.getStreamType());
        assertEquals("News 24", channel.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // The item's URI travels as custom data; this is how CastManager later tells what the
        // receiver plays.
        assertEquals("/api/content/item/tv_channel/101", channel.getCustomData().getString(CastManager.CUSTOM_DATA_URI));
        // nothing plays on the phone itself
        assertNull(main.getCurrentPlayback());

        // The total is 2 because the channel's load counts too.
        MediaInfo vod = castAndWait("/api/content/item/asset/m1", 2);
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, vod.getStreamType());
        assertEquals("The Quiet Orchard", vod.getMetadata().getString(MediaMetadata.KEY_TITLE));
        // the mini controller shows what the receiver plays
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.cast_controller).getView();
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("The Quiet Orchard", ((TextView) mini.findViewById(R.id.title_view)).getText().toString());
        // and opens the expanded controller, which shows it too
        CastControllerActivity controller = openExpandedController();
        assertEquals("The Quiet Orchard", ((TextView) controller.findViewById(R.id.textview1)).getText().toString());
    }

    @Test
    public void subtitleChosenOnTheExpandedControllerIsActiveOnTheReceiver() throws Exception {
        chooseReceiver();
        MediaInfo film = castAndWait("/api/content/item/asset/m4", 1);
        CastControllerActivity controller = openExpandedController();

        // the media button shows with the receiver's tracks and opens the selector
        View media = controller.getButtonImageViewAt(0);
        assertEquals(View.VISIBLE, media.getVisibility());
        media.performClick();
        RadioGroup subtitles = (RadioGroup) ((ViewGroup) controller.findViewById(R.id.subtitle_view_list)).getChildAt(0);
        // The fourth track; the language check makes sure the index points to the French subtitle
        // before it is used.
        MediaTrack french = film.getMediaTracks().get(3);
        assertEquals("fre", french.getLanguage());
        for (int i = 0; i < subtitles.getChildCount(); i++) {
            // Each radio button carries its track id as a tag, and the one that matches the French
            // track is clicked.
            if ((int) subtitles.getChildAt(i).getTag(R.id.media_track_id) == french.getId()) {
                subtitles.getChildAt(i).performClick();
            }
        }
        idle();
        // The chosen subtitle is then the only active track on the receiver.
        assertArrayEquals(new long[]{french.getId()}, ShadowCastContext.sessionManager().mediaClient().getMediaStatus().getActiveTrackIds());
    }

    @Test
    public void aDragOnTheExpandedControllersSeekBarMovesTheReceiversPosition() throws Exception {
        chooseReceiver();
        castAndWait("/api/content/item/asset/m1", 1);
        CastControllerActivity controller = openExpandedController();
        // the receiver knows the title's length from its stream: 102 minutes
        assertEquals("1:42:00", ((TextView) controller.findViewById(R.id.end_text)).getText().toString());

        // a drag from the seek bar's start to its middle
        View seekBar = controller.findViewById(R.id.cast_seek_bar);
        // The x midway across the bar's track, inside its padding: with a width of 500 and padding
        // of 20 on each side, 20 + 460 / 2 = 250.
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long time = SystemClock.uptimeMillis();
        // One gesture, 100 ms per step: down at the track's start, then move and up at the middle;
        // y = 1 keeps the touch on the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, seekBar.getPaddingLeft(), 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, middle, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, middle, 1, 0));
        idle();
        // the receiver plays from about the middle of the title
        long position = ShadowCastContext.sessionManager().mediaClient().getApproximateStreamPosition();
        // 51 minutes is half of 102, checked with a tolerance of five minutes either way.
        assertEquals(51 * 60 * 1000, position, 5 * 60 * 1000);
    }

    @Test
    public void stopOnTheCastNotificationEndsTheSession() throws Exception {
        chooseReceiver();
        castAndWait("/api/content/item/asset/m1", 1);
        // The service that CastManager.load started is only recorded, so the test builds and runs
        // it from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VideoCastNotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(VideoCastNotificationService.class, started).create().startCommand(0, 1);

        // the notification's stop action
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("The Quiet Orchard", shadowOf(notification).getContentTitle().toString());
        // The action is sent as a tap on it would send it.
        notification.actions[1].actionIntent.send();
        idle();
        // isConnected asks the cast context each time, so it sees the session that just ended.
        assertFalse(CastManager.getInstance().isConnected());
    }

    @Test
    public void theParentalCheckWhileCastingBlocksARestrictedItem() throws Exception {
        chooseReceiver();
        castRestrictedFromAnotherSender();
        View mini = main.getSupportFragmentManager().findFragmentById(R.id.cast_controller).getView();
        // While the item is locked, the mini controller shows the restricted label instead of the
        // title and hides its first button.
        assertEquals(main.getString(R.string.restricted), ((TextView) mini.findViewById(R.id.title_view)).getText().toString());
        assertEquals(View.INVISIBLE, mini.findViewById(R.id.button_1).getVisibility());
    }

    /** Another sender starts a movie rated above the account's limit on the receiver: the check locks it. */
    private static void castRestrictedFromAnotherSender() throws Exception {
        // No load comes from this app, so the check depends on CastManager noticing the new item
        // through the receiver's metadata update.
        loadFromAnotherSender("m3");
        awaitParentalStatus(CastManager.CastParentalStatus.LOCKED);
    }

    /** Another sender starts a film of the stand-in's catalogue on the receiver. */
    private static void loadFromAnotherSender(String id) throws Exception {
        // Only the URI is set, so CastManager falls back to the BACKOFFICE source type for the
        // check.
        JSONObject custom = new JSONObject().put(CastManager.CUSTOM_DATA_URI, "/api/content/item/asset/" + id);
        ShadowCastContext.sessionManager().mediaClient().load(new MediaLoadRequestData.Builder()
                .setMediaInfo(new MediaInfo.Builder("http://receiver/" + id + ".m3u8").setCustomData(custom)
                        .setMetadata(new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)).build()).build());
    }

    @Test
    public void anItemLoadedWhileThePreviousOneIsStillCheckedIsCheckedItself() throws Exception {
        chooseReceiver();
        // another sender starts a family film, then a film rated above the account's limit while the
        // film's check still runs (holding the manager's lock keeps that check from ending)
        synchronized (CastManager.getInstance()) {
            // The manager's lock is reentrant, so work on this thread inside the block still gets
            // it, while a check thread calling clearParentalCheckThread waits. When m3 is checked,
            // the registered thread is still the one for m1's URI, so checkParental starts a new
            // one.
            loadFromAnotherSender("m1");
            loadFromAnotherSender("m3");
        }
        awaitParentalStatus(CastManager.CastParentalStatus.LOCKED);
        // Content restricted means m3's result, not m1's, is the one that stayed.
        assertTrue(CastManager.getInstance().isContentParentalRestricted());
    }

    private static void awaitParentalStatus(CastManager.CastParentalStatus status) throws Exception {
        // Polls for up to 10 s, idling the main looper on each pass.
        long end = System.currentTimeMillis() + 10000;
        while (CastManager.getInstance().getCastParentalStatus() != status && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(status, CastManager.getInstance().getCastParentalStatus());
    }

    @Test
    public void leavingTheExpandedControllerLocksTheRestrictedItemAgain() throws Exception {
        chooseReceiver();
        castRestrictedFromAnotherSender();

        // a tap on the mini controller asks for the PIN; the right one opens the expanded controller unlocked
        main.getSupportFragmentManager().findFragmentById(R.id.cast_controller).getView().findViewById(R.id.container_current).performClick();
        idle();
        AlertDialog unlock = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(unlock).getView()).setText("1111");
        // Confirms the PIN typed into the dialog's field, the one this account accepts.
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A right PIN leads to the same start of the expanded controller as a tap on an unlocked
        // item.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CastControllerActivity.class.getName(), next.getComponent().getClassName());
        expanded = Robolectric.buildActivity(CastControllerActivity.class, next).setup();
        // Once the expanded controller runs, it sees the item unlocked.
        awaitParentalStatus(CastManager.CastParentalStatus.UNLOCKED);

        // the user leaves it (not closing it): parental control locks again
        expanded.pause();
        // Pausing alone locks the item again; stop and destroy follow only to end the activity.
        awaitParentalStatus(CastManager.CastParentalStatus.LOCKED);
        expanded.stop().destroy();
        // Cleared so teardown does not take the destroyed activity through its lifecycle a second
        // time.
        expanded = null;
    }
}
