package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The player controller's tracks, full screen, double-tap trick play and seek thumbnails, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PlayerControlsTest extends PlayerTestBase {

    /** Runs the main looper, its clock advancing by steps, until done. */
    protected static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is in real time and the condition is checked before any step. Each pass
        // moves the looper clock 50 ms and sleeps 10 ms so the engine's threads can run, so the
        // clock runs ahead of real time: a 5,000 ms timeout allows at most about 500 passes, up to
        // about 25 s of looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    /** Logs in, opens the phone main screen and plays the title up to its render start. */
    private static ActivityController<MainActivity> play(String assetId) throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        // Set before the activity is built so the phone screen type applies from creation.
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        StandInLogin.login(server, "alice", "alice123");
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SharedMain main = controller.get();
        Playable title = asset(assetId);
        main.startPlaybackOf(title, false);
        assertTrue(runUntil(() -> main.mPlayer != null && main.mPlayer.isPlaying()
                && main.findViewById(R.id.curtain).getVisibility() == View.GONE && main.getCurrentPlayback() != null, 10000));
        return controller;
    }

    /** The user turns the phone on its side. */
    private static void turnToLandscape(ActivityController<MainActivity> controller) {
        // "+land" adds landscape to the current qualifiers, and configurationChange delivers it to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio button of a language in a list of the track selector. */
    private static RadioButton track(SharedMain main, int listId, String language) {
        // The radio buttons sit in the first child of the list, each tagged with its language
        // code; null when none matches.
        ViewGroup group = (ViewGroup) ((ViewGroup) main.findViewById(listId)).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (language.equals(group.getChildAt(i).getTag(R.id.language_code))) {
                return (RadioButton) group.getChildAt(i);
            }
        }
        return null;
    }

    private static void click(View view) {
        // A click on a view that is not on screen fails the test instead of passing unseen.
        assertTrue(view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioAndSubtitleChosenOnTheControllerSwitchTheEngineTracks() throws Exception {
        SharedMain main = play("m4").get();
        MobilePlayer player = main.mPlayer;
        // the title's audio comes in French, then English; the account prefers English
        assertEquals("eng", player.getAudioTracks()[player.getSelectedAudioTrack()]);

        // a tap shows the controller, drawn on the next frame
        player.showController(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(main.findViewById(R.id.hls_controls_media));
        assertTrue(track(main, R.id.audio_view_list, "eng").isChecked());
        click(track(main, R.id.audio_view_list, "fre"));
        click(track(main, R.id.subtitle_view_list, "fre"));
        assertEquals("fre", player.getAudioTracks()[player.getSelectedAudioTrack()]);
        // Subtitles are read one below the selected index, while audio's index is used as it is.
        assertEquals("fre", player.getSubtitleTracks()[player.getSelectedSubtitleTrack() - 1]);

        // closed and opened again, the selector shows what the engine plays now
        click(main.findViewById(R.id.exit_button));
        click(main.findViewById(R.id.hls_controls_media));
        RadioButton audio = track(main, R.id.audio_view_list, "fre");
        assertTrue(audio.isChecked());
        assertEquals(main.getString(R.string.language_french), audio.getText().toString());
        assertTrue(track(main, R.id.subtitle_view_list, "fre").isChecked());
    }

    @Test
    public void turningThePhoneGoesFullScreenAndBackLeavesIt() throws Exception {
        ActivityController<MainActivity> controller = play("m1");
        SharedMain main = controller.get();
        View pages = main.findViewById(R.id.main_fragment_container);

        turnToLandscape(controller);
        assertTrue(main.isPlayerFullscreen());
        assertEquals(View.GONE, pages.getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());

        // the back key leaves full screen only: the title plays on, in the page, and the app stays
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isPlayerFullscreen());
        assertEquals(View.VISIBLE, pages.getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertTrue(main.mPlayer.isPlaying());
        assertFalse(main.isFinishing());
    }

    /** Two quick taps on the right or left third of the full-screen player. */
    private static void doubleTap(SharedMain main, boolean right) {
        View surface = (View) main.findViewById(R.id.von_player_parent).getParent();
        // In landscape the longer side is the width, so x lands at 10% or 90% across, e.g. 192 or
        // 1728 on a 1920 px side.
        float longer = Math.max(main.getResources().getDisplayMetrics().widthPixels, main.getResources().getDisplayMetrics().heightPixels);
        float x = right ? longer * 0.9f : longer * 0.1f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The events fall at t, t+50, t+150 and t+200. The 100 ms gap between the first up and
            // the second down is inside the standard 300 ms double-tap timeout.
            long down = i < 2 ? t : t + 100;
            surface.dispatchTouchEvent(MotionEvent.obtain(down, t + 50 * i + (i >= 2 ? 50 : 0), actions[i], x, 100, 0));
        }
    }

    @Test
    public void doubleTapForwardMovesThePosition() throws Exception {
        ActivityController<MainActivity> controller = play("m1");
        SharedMain main = controller.get();
        MobilePlayer player = main.mPlayer;
        turnToLandscape(controller);

        long before = player.getCurrentPosition();
        doubleTap(main, true);
        // the +10 s animation plays, then the player goes there
        assertTrue(runUntil(() -> player.getCurrentPosition() >= before + 10000, 5000));
        assertTrue(player.isPlaying());
    }

    @Test
    public void doubleTapIsRefusedWhereTrickPlayIsNotAllowed() throws Exception {
        ActivityController<MainActivity> controller = play("m6");
        SharedMain main = controller.get();
        MobilePlayer player = main.mPlayer;
        turnToLandscape(controller);

        long before = player.getCurrentPosition();
        doubleTap(main, true);
        // Three seconds of looper time: normal play moves the position less than 5 s, while a 10 s
        // jump would exceed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < before + 5000);
    }

    @Test
    public void draggingTheSeekBarShowsThumbnails() throws Exception {
        SharedMain main = play("m1").get();
        main.mPlayer.showController(true);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = main.findViewById(R.id.hls_controls_seek);
        // The seek bar's listener is driven directly instead of by touches on the bar.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        ImageView thumbnail = main.findViewById(R.id.seek_thumbnail_view);

        drag.onStartTrackingTouch(seekBar);
        // the engine's thumbnails come in; the one of the place dragged to shows over the page
        assertTrue(runUntil(() -> {
            // Progress is set again on each pass because the thumbnails arrive over time, and the
            // one for 15,000 ms can only show once it is there.
            seekBar.setProgress(15000);
            drag.onProgressChanged(seekBar, 15000, true);
            return thumbnail.isShown() && thumbnail.getDrawable() != null;
        }, 5000));
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, thumbnail.getVisibility());
        // Letting go seeks the player to the dragged position.
        assertTrue(runUntil(() -> main.mPlayer.getCurrentPosition() >= 15000, 5000));
    }
}
