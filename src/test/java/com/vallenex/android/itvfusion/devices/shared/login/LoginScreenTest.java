package com.vallenex.android.itvfusion.devices.shared.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.vallenex.android.multiscreen.StbManager;

import standin.BackendServer;

/**
 * The login screen as a new user meets it: server, user, password and device typed in, then the
 * log in button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
    }

    @After
    public void releaseMultiscreen() {
        // the main screen starts the multi-screen manager, a process-wide singleton
        StbManager.release();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static SharedLogin typeAndLogIn(String user, String password) {
        SharedLogin login = Robolectric.buildActivity(SharedLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) login.findViewById(R.id.login_server)).setText(server.address());
        ((TextView) login.findViewById(R.id.login_user)).setText(user);
        ((TextView) login.findViewById(R.id.login_pass)).setText(password);
        ((TextView) login.findViewById(R.id.login_device_name)).setText("Test phone");
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loginReachesThePhoneMainScreen() throws Exception {
        SharedLogin login = typeAndLogIn("alice", "alice123");
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(login.isFinishing());

        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.drawer_navigation_view));
        assertTrue(!main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        SharedLogin login = typeAndLogIn("alice", "wrong");
        final String expected = login.getString(R.string.login_failed);
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && message != null && expected.contentEquals(message.getText())) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void logoutReturnsToTheLoginForm() throws Exception {
        SharedLogin login = typeAndLogIn("alice", "alice123");
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        SharedMain main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        main.getDrawerController().onNavigationItemSelected(menu.findItem(R.id.drawer_menu_logout));
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(SharedLogin.class.getName(), back.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // the form comes back, with no automatic login
        SharedLogin again = Robolectric.buildActivity(SharedLogin.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(again.findViewById(R.id.login_button));
        assertTrue(shadowOf(again).getNextStartedActivity() == null);
    }
}
