package com.vallenex.android.itvfusion.devices.shared;

import static com.vallenex.android.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.LoginScreen;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.remotescheduler.StandInLogin;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each play mode started where the user starts it (a details screen's buttons, reached from the
 * guide, a stripe or the recordings page), up to render start with the chosen item on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PlayModesTest extends PlayerTestBase {

    /**
     * The engine is marked licensed before the main screen opens; without it each open is refused
     * and playback never reaches render start.
     */
    private static SharedMain openMain() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        return openMain("alice", "alice123");
    }

    /** The drawer's page of the given content type. */
    private static void openPage(SharedMain main, Stripe.ContentType type) {
        // Drawer item ids are the hash of the nav id. Every nav item of the type is selected in
        // turn, and if none matches, nothing is selected and the looper still idles.
        for (NavItem nav : ItvSession.getInstance().getConfigurationsManager().getNavigation()) {
            if (nav.contentType == type) {
                NavigationView drawer = main.findViewById(R.id.drawer_navigation_view);
                main.getDrawerController().onNavigationItemSelected(drawer.getMenu().findItem(nav.id.hashCode()));
            }
        }
        // Runs the posted fragment switch so the new page's views can be found right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a programme of the live TV page's guide, which opens its details. */
    private static void tapInGuide(SharedMain main, TvProgram programme) {
        openPage(main, Stripe.ContentType.EPG);
        EpgView guide = main.findViewById(R.id.epg_view);
        // Goes straight to the guide's listener, so no touch position has to be worked out for the
        // programme.
        guide.getEpgListener().onClick(programme);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the page on screen, or null between pages. */
    private static View page(SharedMain main) {
        // Between pages getCurrentFragment throws; null lets the polling callers keep trying
        // instead of failing.
        try {
            return main.getCurrentFragment().getView();
        } catch (FragmentDetachedException e) {
            return null;
        }
    }

    /** A tap on a details button once it is enabled; returns the item it plays. */
    private static CommonInfo tapButton(SharedMain main, int id) throws Exception {
        // page(main) is read twice because the page can change between calls; waits up to 10 s.
        assertTrue("button enabled", runUntil(() -> {
            View button = page(main) == null ? null : page(main).findViewById(id);
            return button != null && button.isEnabled() && button.isShown();
        }, 10000));
        // The view is looked up again because the one seen inside the wait is not kept.
        View button = page(main).findViewById(id);
        button.performClick();
        // The clicked button carries its item under playback_object; the cast fails if that tag is
        // not a CommonInfo.
        return (CommonInfo) button.getTag(R.id.playback_object);
    }

    /** Render start lifts the curtain and the screen takes on what plays: asserts its URI and mode. */
    private static void assertPlays(SharedMain main, CommonInfo item, PlayMode mode) throws Exception {
        // A hidden curtain together with a current playback marks render start; waits up to 15 s.
        assertTrue("render start", runUntil(() -> main.mPlayer != null && main.mPlayer.isPlaying()
                && main.findViewById(R.id.curtain).getVisibility() == View.GONE && main.getCurrentPlayback() != null, 15000));
        // Only URIs are compared, so item need only carry the same URI as what plays.
        assertEquals(item.getUri(), main.getCurrentPlayback().getUri());
        assertEquals(mode, main.mPlayer.getMode());
    }

    private static TvProgram programme(String channelId, long at) throws Exception {
        // The id must be numeric, or parseInt throws; `at` is in epoch milliseconds.
        TvChannel channel = ItvSession.getInstance().getEpg().getChannelWithId(Integer.parseInt(channelId));
        return StandInLogin.await(ItvSession.getInstance().getEpg().promiseProgram(channel, at));
    }

    /** The first item view under root whose item matches. */
    private static View itemView(View root, Predicate<Object> matches) {
        // Depth first, the view itself before its children, so a matching parent wins over
        // matching children.
        if (root.getTag() != null && matches.test(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = itemView(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone main screen after alice's server, user, password and device are typed on the login screen. */
    private static SharedMain logInOnTheLoginScreen() throws Exception {
        // Logs in through the login screen itself, unlike openMain; get() waits for the main
        // screen.
        VOCommonPlayerImpl.markLicensedForTests(true);
        return LoginScreen.logIn(server, "alice", "alice123").get();
    }

    @Test
    public void pastProgrammeOfACatchUpChannelPlaysAsCatchUpFromTheGuide() throws Exception {
        SharedMain main = logInOnTheLoginScreen();
        openPage(main, Stripe.ContentType.EPG);
        // once the guide has collected the hours before now, two hours ago is a programme that ended
        TvProgram[] past = new TvProgram[1];
        assertTrue(runUntil(() -> {
            try {
                // 2 × 3,600,000 ms is two hours back; any failure to fetch just retries until the
                // 10 s run out.
                past[0] = programme("101", System.currentTimeMillis() - 2 * 3600_000L);
            } catch (Exception e) {
                return false;
            }
            return past[0].getEndDateTime() < System.currentTimeMillis();
        }, 10000));
        tapInGuide(main, past[0]);
        // The returned item is not used; the programme tapped is what must play.
        tapButton(main, R.id.details_play_btn);
        assertPlays(main, past[0], PlayMode.CUTV);

        // the drawer's Live TV while the catch-up plays, its guide dragged back two hours and more
        openPage(main, Stripe.ContentType.EPG);
        EpgView guide = main.findViewById(R.id.epg_view);
        // Each drag is half the guide's width, so the two together move it back a full width.
        dragGuideBack(guide);
        dragGuideBack(guide);
        // the programme is marked (its band), and so is the position played, a few seconds past its start
        int band = ContextCompat.getColor(main, R.color.epg_progress_background_color);
        int played = ContextCompat.getColor(main, R.color.epg_progress_bar_color);
        RectF[] marks = new RectF[2];
        // This canvas records the marks' rectangles instead of drawing them; its bitmap is the
        // guide's size so the coordinates match.
        Canvas canvas = new Canvas(Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getColor() == band || paint.getColor() == played) {
                    // Index 0 is the band and 1 the played mark; the last rectangle of each colour
                    // drawn wins.
                    marks[paint.getColor() == band ? 0 : 1] = new RectF(left, top, right, bottom);
                }
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // the now marker may stand past the bitmap's edge, which Robolectric's bitmap refuses
            }
        };
        assertTrue("the programme marked", runUntil(() -> {
            // Cleared on each pass so only marks from the latest draw count.
            marks[0] = marks[1] = null;
            guide.draw(canvas);
            return marks[0] != null && marks[1] != null;
        }, 10000));
        // The played mark starts exactly where the programme's band starts.
        assertEquals(marks[0].left, marks[1].left, 0);
        // Under 2 px wide: a few seconds at the guide's scale, and narrower than the programme.
        assertTrue(marks[1].width() < 2 && marks[1].width() < marks[0].width());
    }

    /** A slow drag of the guide to the right, back in time, by half its width; it settles on a column. */
    private static void dragGuideBack(EpgView guide) {
        float y = guide.getHeight() / 2f;
        // Starts a quarter of the way in; ten moves of width/20 add up to half the width. With a
        // width of 1000, the finger goes from 250 to 750.
        float from = guide.getWidth() / 4f;
        long t = SystemClock.uptimeMillis();
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + guide.getWidth() / 20f * i, y, 0));
        }
        // The lift comes 800 ms after the last move at t+200, which keeps the stroke slow.
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, from + guide.getWidth() / 2f, y, 0));
        // A second of looper time lets the guide finish settling before anything reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void restartOnTheProgrammeOnNowPlaysItFromItsBeginning() throws Exception {
        SharedMain main = openMain();
        TvProgram onNow = programme("101", System.currentTimeMillis());
        tapInGuide(main, onNow);
        tapButton(main, R.id.details_restart_btn);
        assertPlays(main, onNow, PlayMode.RESTART_TV);
        // at the programme's beginning, not at now
        assertTrue(main.getCurrentPlaybackDateTime() < onNow.getStartDateTime() + 10000);
    }

    @Test
    public void restartLiveToggleOnTheControllerSwitchesBetweenTheTwo() throws Exception {
        SharedMain main = openMain();
        TvChannel channel = ItvSession.getInstance().getEpg().getChannelWithId(101);
        main.startPlaybackOf(channel, false);
        assertPlays(main, channel, PlayMode.LIVE);
        TvProgram onNow = programme("101", System.currentTimeMillis());

        // The order matters: the first click goes from live to restart and the second comes back.
        for (PlayMode mode : new PlayMode[]{PlayMode.RESTART_TV, PlayMode.LIVE}) {
            // Shown on each pass so the toggle is on screen before its click.
            main.mPlayer.showController(true);
            shadowOf(Looper.getMainLooper()).idle();
            View toggle = main.findViewById(R.id.hls_controls_restart_live_toggle);
            assertTrue(toggle.isShown());
            toggle.performClick();
            // Restart plays the programme's URI, live plays the channel's.
            String uri = mode == PlayMode.LIVE ? channel.getUri() : onNow.getUri();
            assertTrue(mode.name(), runUntil(() -> main.mPlayer.getMode() == mode && main.mPlayer.isPlaying()
                    && main.getCurrentPlayback() != null && uri.equals(main.getCurrentPlayback().getUri()), 15000));
        }
    }

    @Test
    public void swipeUpOnTheLivePlayerPlaysTheNextChannel() throws Exception {
        SharedMain main = openMain();
        TvChannel[] lineup = ItvSession.getInstance().getEpg().getChannelLineup();
        // the kids' channel, then the sports one: both rated for everyone at any hour
        main.startPlaybackOf(lineup[2], false);
        assertPlays(main, lineup[2], PlayMode.LIVE);

        // a quick upward stroke across the middle of the player
        View surface = (View) main.findViewById(R.id.von_player_parent).getParent();
        float x = surface.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // From y 250 to 50 in four 50 px steps over 100 ms.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 250, 0));
        for (int i = 1; i <= 4; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 250 - 50 * i, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 50, 0));
        assertTrue(runUntil(() -> main.mPlayer.isPlaying() && main.getCurrentPlayback() != null
                && lineup[3].getUri().equals(main.getCurrentPlayback().getUri()), 15000));
        assertTrue(main.findViewById(R.id.von_player_parent).isShown());
    }

    @Test
    public void completedRecordingPlaysFromTheRecordingsPage() throws Exception {
        SharedMain main = openMain();
        openPage(main, Stripe.ContentType.Recordings);
        View root = main.getWindow().getDecorView();
        // Items whose isTask() is true are left out.
        Predicate<Object> completed = tag -> tag instanceof TvRecording && !((TvRecording) tag).isTask();
        assertTrue("a recording listed", runUntil(() -> {
            // A list only creates item views when laid out, so the window is measured and laid out
            // at 1080 × 1920 on each pass.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return page(main) != null && itemView(page(main), completed) != null;
        }, 15000));
        View item = itemView(page(main), completed);
        // Item views carry their recording as the view tag.
        CommonInfo recording = (CommonInfo) item.getTag();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapButton(main, R.id.details_play_btn);
        assertPlays(main, recording, PlayMode.RECORDING);
    }

    @Test
    public void trailerButtonOfAMoviePlaysItsTrailer() throws Exception {
        SharedMain main = openMain();
        // asset and openMain come from PlayerTestBase.
        VodAsset movie = (VodAsset) asset("m1");
        main.onAssetClick(movie, null, null);
        CommonInfo trailer = tapButton(main, R.id.details_trailer_btn);
        assertEquals(movie.getTrailer(), trailer.getUri());
        assertPlays(main, trailer, PlayMode.TRAILER);
    }

    @Test
    public void freeMovieDetailsOfferPlayAndNoRent() throws Exception {
        SharedMain main = openMain();
        CommonInfo movie = asset("m1");
        main.onAssetClick(movie, null, null);
        tapButton(main, R.id.details_play_btn);
        // The details page is read after the tap, while it is still the current page.
        View details = page(main);
        // nothing unplayable to tell, and nothing to rent
        assertEquals(View.GONE, details.findViewById(R.id.details_playable).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.details_asset_status_layout).getVisibility());
        assertPlays(main, movie, PlayMode.VOD);
    }
}
