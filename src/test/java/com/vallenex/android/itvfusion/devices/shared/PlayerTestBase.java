package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import standin.BackendServer;

/**
 * What the playback tests share: one back-end stand-in for each test class, the player licence taken back after
 * each test, the phone main screen after a login, a title by its id and a drag of the controller's seek bar.
 */
public abstract class PlayerTestBase {

    /**
     * One instance per test class, started before its first test and stopped after its last.
     */
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void unlicense() {
        // Pairs with a subclass @Before that turns the licence on. JUnit runs this after the
        // subclass's own @After methods.
        VOCommonPlayerImpl.markLicensedForTests(false);
    }

    protected static SharedMain openMain(String user, String password) throws Exception {
        // A static field that outlives the test. It must be set before the login and before the
        // activity is built, so the phone layouts are chosen.
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        StandInLogin.login(server, user, password);
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.phones.MainActivity.class).setup().get();
        // Runs the main-thread work posted during the activity's setup.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * A title fetched on the app's network thread, as the app fetches it: building a title waits for the session's
     * apps list, which is delivered on the main thread (a fetch on the main thread hangs while that list is on its way).
     */
    protected static Playable asset(String id) throws Exception {
        return StandInLogin.await(ItvSession.getInstance().makePromise("item", () -> Promise.forValue(
                AbsDataManager.<Playable>get("/api/content/item/asset/" + id, ItvSession.getInstance().getEdgeManager()))));
    }

    /** A tap shows the controller; then a drag of its seek bar to a position, as the user does it. */
    protected static void dragSeekBar(SharedMain main, int positionMillis) {
        // The controller has to be shown and the looper idled before the seek bar is visible and
        // enabled.
        main.mPlayer.showController(true);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = main.findViewById(R.id.hls_controls_seek);
        assertTrue(seekBar.isShown() && seekBar.isEnabled());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Only a change between start and stop tracking is taken as a user drag. setProgress on
        // its own reports fromUser as false.
        listener.onStartTrackingTouch(seekBar);
        // The seek bar's scale is taken to be milliseconds.
        seekBar.setProgress(positionMillis);
        listener.onStopTrackingTouch(seekBar);
    }
}
