package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/** A push notification the user opens shows its message on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * A server of its own, since this class does not extend PlayerTestBase.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void login() throws Exception {
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        StandInLogin.login(server, "alice", "alice123");
    }

    @After
    public void tearDown() {
        // The main screen starts the multi-screen manager, a process-wide singleton, so it is
        // released after each test.
        StbManager.release();
    }

    private static SharedMain mainScreen() {
        SharedMain main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void assertShown(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a message dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void afterALoginOnTheLoginScreenAnOpenedNotificationIsShownOnTheMainScreen() throws Exception {
        // Set before the login screen is built, so it uses the phone layouts.
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        SharedLogin form = Robolectric.buildActivity(SharedLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No subscription exists until a login has happened.
        assertFalse("no pushes before a login", OneSignal.isSubscribed());
        ((TextView) form.findViewById(R.id.login_server)).setText(server.address());
        ((TextView) form.findViewById(R.id.login_user)).setText("alice");
        ((TextView) form.findViewById(R.id.login_pass)).setText("alice123");
        ((TextView) form.findViewById(R.id.login_device_name)).setText("Test phone");
        form.findViewById(R.id.login_button).performClick();
        Intent next = null;
        // Waits up to 30 s for the login to start the next screen. The assert inside the loop
        // fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while ((next = shadowOf(form).getNextStartedActivity()) == null) {
            assertTrue("logged in", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // subscribed again, with the account's tags
        assertTrue(OneSignal.isSubscribed());
        // The account_id tag matches the account of the session that just logged in.
        assertEquals(ItvSession.getInstance().getSessionData().getAccountId(), OneSignal.getTags().getString("account_id"));

        // The main screen is built from the intent the login started, as a real launch would build
        // it.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // True only if the notification was delivered to the app.
        assertTrue(OneSignal.deliverOpenedNotification("Maintenance", "Service is back at 6"));
        shadowOf(Looper.getMainLooper()).idle();

        assertShown("Maintenance", "Service is back at 6");
        // The message data is cleared once it is shown, so it is shown once only.
        assertEquals(null, App.oneSignalMessageData);
    }

    @Test
    public void aNotificationOpenedBeforeTheMainScreenIsShownWhenItOpens() throws Exception {
        // Logs in directly, without the login screen.
        login();
        assertTrue(OneSignal.deliverOpenedNotification("New season", "Episodes from Friday"));
        shadowOf(Looper.getMainLooper()).idle();
        // With no main screen open nothing is shown yet. The message waits for the screen.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        mainScreen();
        assertShown("New season", "Episodes from Friday");
        assertEquals(null, App.oneSignalMessageData);
    }
}
