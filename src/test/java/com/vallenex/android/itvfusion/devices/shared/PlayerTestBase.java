package com.vallenex.android.itvfusion.devices.shared;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import standin.BackendServer;

/**
 * What the playback tests share: one back-end stand-in for each test class, the player licence taken back after
 * each test, the phone main screen after a login, and a bounded wait that runs the main looper.
 */
public abstract class PlayerTestBase {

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
        VOCommonPlayerImpl.markLicensedForTests(false);
    }

    protected static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    protected static SharedMain openMain(String user, String password) throws Exception {
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        StandInLogin.login(server, user, password);
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.phones.MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
