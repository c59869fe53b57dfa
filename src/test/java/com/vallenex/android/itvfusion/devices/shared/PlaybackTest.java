package com.vallenex.android.itvfusion.devices.shared;

import static com.vallenex.android.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Playback as the main screen starts it: the parental and PRM pipeline, the mobile player and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PlaybackTest extends PlayerTestBase {

    /** The play action of the main screen, up to the player showing. */
    private static MobilePlayer play(SharedMain main, CommonInfo info) throws Exception {
        main.startPlaybackOf(info, false);
        // Waits until the player is active, not until render start.
        assertTrue("player shown", runUntil(() -> main.mPlayer != null && main.mPlayer.isActive(), 10000));
        return main.mPlayer;
    }

    @Test
    public void licensedChannelPlayReachesRenderStart() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        SharedMain main = openMain("alice", "alice123");
        TvChannel channel = ItvSession.getInstance().getEpg().getChannelLineup()[0];

        // the live TV page from the drawer, and a tap on a channel of its guide
        for (NavItem nav : ItvSession.getInstance().getConfigurationsManager().getNavigation()) {
            if (nav.contentType == Stripe.ContentType.EPG) {
                NavigationView drawer = main.findViewById(R.id.drawer_navigation_view);
                main.getDrawerController().onNavigationItemSelected(drawer.getMenu().findItem(nav.id.hashCode()));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Makes sure the drawer switched to the live TV page before the guide is looked up.
        assertTrue(main.getCurrentFragment() instanceof LiveTvFragment);
        EpgView guide = main.findViewById(R.id.epg_view);
        // A channel, not a programme, is passed to the guide's listener here.
        guide.getEpgListener().onClick(channel);
        assertTrue("player shown", runUntil(() -> main.mPlayer != null && main.mPlayer.isActive(), 10000));
        MobilePlayer player = main.mPlayer;
        View curtain = main.findViewById(R.id.curtain);
        // render start lifts the curtain
        assertTrue(runUntil(() -> player.isPlaying() && curtain.getVisibility() == View.GONE && main.getCurrentPlayback() != null, 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.von_player_parent).getVisibility());
        assertEquals(channel.getUri(), main.getCurrentPlayback().getUri());

        // Stopping hides the whole player area, not just the video.
        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isActive());
        assertEquals(View.GONE, main.findViewById(R.id.main_player_parent).getVisibility());
    }

    @Test
    public void withoutTheLicenceTheLicenceErrorShows() throws Exception {
        SharedMain main = openMain("alice", "alice123");
        TvChannel channel = ItvSession.getInstance().getEpg().getChannelLineup()[0];

        MobilePlayer player = play(main, channel);
        // the engine refuses the licence on each open: three retries, then the error
        for (int i = 0; i < 4; i++) {
            // Each round moves the looper clock 4 s. runUntil with a condition that never holds
            // only spends 200 ms running the looper, giving the engine's thread time between clock
            // jumps; its false result is ignored.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            runUntil(() -> false, 200);
        }
        assertFalse(player.isPlaying());
        TextView message = main.findViewById(R.id.error_massage);
        assertTrue(message.isShown());
        // startsWith because the shown text goes on past that string.
        assertTrue(message.getText().toString().startsWith(main.getString(R.string.details_unplayable)));
    }

    private static boolean rendered(SharedMain main, MobilePlayer player) throws Exception {
        View curtain = main.findViewById(R.id.curtain);
        return runUntil(() -> player.isPlaying() && curtain.getVisibility() == View.GONE, 10000);
    }

    @Test
    public void seekOnTheControllerReportsTheNewPosition() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        SharedMain main = openMain("alice", "alice123");
        MobilePlayer player = play(main, asset("m1"));
        assertTrue(rendered(main, player));

        dragSeekBar(main, 15000);
        assertTrue(runUntil(() -> player.getCurrentPosition() >= 15000, 5000));
        assertTrue(player.isPlaying());
        // The seek bar's progress is in milliseconds, like the position.
        assertTrue(((SeekBar) main.findViewById(R.id.hls_controls_seek)).getProgress() >= 15000);
    }

    @Test
    public void bookmarkSetOnStopIsResumedOnTheNextPlay() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        SharedMain main = openMain("alice", "alice123");
        MobilePlayer player = play(main, asset("m2"));
        assertTrue(rendered(main, player));
        dragSeekBar(main, 12000);
        assertTrue(runUntil(() -> player.getCurrentPosition() >= 12000, 5000));

        player.stop();
        // saved on stop, where the seek left it
        assertTrue(runUntil(() -> server.bookmarks("alice").getOrDefault("vod/m2", 0) >= 12, 5000));
        int saved = server.bookmarks("alice").get("vod/m2");

        // A fresh copy of the asset carries the bookmark as its position.
        Playable again = asset("m2");
        assertEquals(saved, again.getPosition());
        play(main, again);
        // resumed: at the bookmark well before the clock alone could have got there
        assertTrue(runUntil(() -> player.isPlaying() && player.getCurrentPosition() >= saved * 1000L, 4000));
    }

    /** The dialog on top, once it shows. */
    private static Dialog awaitDialog(Dialog previous) throws Exception {
        // When previous is null and no dialog has shown, the first test is false and isShowing is
        // never called on null. Identity with previous keeps an older dialog from counting as new.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** The rent action on a title not bought yet: the buy prompt, then OK. */
    private static Dialog rentAndConfirm(SharedMain main, Playable title, Dialog previous) throws Exception {
        main.startPlaybackOf(title, false);
        Dialog prompt = awaitDialog(previous);
        assertEquals(main.getString(R.string.purchase_prompt_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return prompt;
    }

    @Test
    public void purchaseWithoutPaymentIsRefusedAndWithItSucceeds() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        SharedMain main = openMain("alice", "alice123");
        Playable title = asset("m5");

        Dialog prompt = rentAndConfirm(main, title, null);
        // The error must be a new dialog, not the prompt still on top.
        Dialog error = awaitDialog(prompt);
        assertEquals(main.getString(R.string.error), shadowOf(error).getTitle().toString());
        assertTrue(main.mPlayer == null || !main.mPlayer.isActive());
        error.dismiss();

        server.setPaying("alice", true);
        // The error is passed as the previous dialog so the wait is for the new prompt.
        rentAndConfirm(main, asset("m5"), error);
        // the engine opens the stream on its own thread: the screen takes the title on at render start
        assertTrue(runUntil(() -> main.mPlayer != null && main.mPlayer.isPlaying() && main.getCurrentPlayback() != null, 10000));
        assertEquals(title.getUri(), main.getCurrentPlayback().getUri());
    }

    @Test
    public void pauseAndResumeOnTheController() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        SharedMain main = openMain("alice", "alice123");
        MobilePlayer player = play(main, asset("m1"));
        assertTrue(rendered(main, player) && runUntil(() -> main.getCurrentPlayback() != null, 10000));

        // a tap shows the controller; its pause button pauses the engine and turns into resume
        main.mPlayer.showController(true);
        shadowOf(Looper.getMainLooper()).idle();
        View button = main.findViewById(R.id.hls_controls_pause_resume);
        assertTrue(button.isShown());
        // The button's tag follows its state, "pause" while playing and "resume" while paused.
        assertEquals("pause", button.getTag());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPaused());
        assertFalse(player.isPlaying());
        assertEquals("resume", button.getTag());

        button.performClick();
        // No idle before this: runUntil runs the looper while it waits.
        assertTrue(runUntil(() -> player.isPlaying() && !player.isPaused(), 5000));
        assertEquals("pause", button.getTag());
    }
}
