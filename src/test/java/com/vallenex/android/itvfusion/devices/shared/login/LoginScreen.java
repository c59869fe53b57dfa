package com.vallenex.android.itvfusion.devices.shared.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;

/** Test helper: a login on the login screen, as a user does it, up to the main screen it opens. */
public final class LoginScreen {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LoginScreen() {
    }

    /** Opens the login screen, types the stand-in's address, user, password and device name, and taps log in. */
    public static SharedLogin typeAndLogIn(BackendServer server, String user, String password) {
        SharedLogin login = Robolectric.buildActivity(SharedLogin.class).setup().get();
        // Runs the work the setup posted, so the form's views exist before text is typed into
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        type(login, server, user, password);
        return login;
    }

    /** Types on a login screen, with remember-me as the screen sets it (ticked), and taps log in. */
    public static void type(SharedLogin login, BackendServer server, String user, String password) {
        ((TextView) login.findViewById(R.id.login_server)).setText(server.address());
        ((TextView) login.findViewById(R.id.login_user)).setText(user);
        ((TextView) login.findViewById(R.id.login_pass)).setText(password);
        ((TextView) login.findViewById(R.id.login_device_name)).setText("Test phone");
        // The click only starts the login. Its outcome arrives later on the main looper, so
        // callers have to poll for it.
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Logs in with remember-me as the screen sets it (the session keeps the password for its resyncs),
     * chooses the user's own page when the account chooser shows, and opens the main screen the login
     * starts: the phone's, or the tablet's on a tablet.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<SharedMain> logIn(BackendServer server, String user, String password) throws Exception {
        SharedLogin login = typeAndLogIn(server, user, password);
        Intent[] next = new Intent[1];
        // Once a page has been found, the list stays non-empty, so the chooser is tapped at most
        // once per login.
        ArrayList<View> pages = new ArrayList<>();
        // Wall-clock limit of 30 s. The assert fails the test if no activity has started by then.
        long end = System.currentTimeMillis() + 30000;
        while ((next[0] = shadowOf(login).getNextStartedActivity()) == null) {
            assertTrue("logged in", System.currentTimeMillis() < end);
            Fragment chooser = login.getSupportFragmentManager().findFragmentById(R.id.login_flipper);
            if (pages.isEmpty() && chooser instanceof ChooserAuthFragment && chooser.getView() != null) {
                // Matches views whose text contains the user name, ignoring case. The label's
                // parent is tapped because the page, not the label, takes the click.
                chooser.getView().findViewsWithText(pages, user, View.FIND_VIEWS_WITH_TEXT);
                if (!pages.isEmpty()) {
                    ((View) pages.get(0).getParent()).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background work, such as the server round trip, time to progress between
            // looper runs.
            Thread.sleep(5);
        }
        // The class comes from the intent, so the phone or tablet main screen is built, whichever
        // the login picked.
        Class<SharedMain> type = (Class<SharedMain>) Class.forName(next[0].getComponent().getClassName());
        ActivityController<SharedMain> main = Robolectric.buildActivity(type, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
