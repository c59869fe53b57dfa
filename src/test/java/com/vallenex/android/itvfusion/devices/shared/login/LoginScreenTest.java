package com.vallenex.android.itvfusion.devices.shared.login;

import static com.vallenex.android.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;
import com.vallenex.android.login.CognitoAuthJSInterface;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.json.JSONTokener;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.vallenex.android.multiscreen.StbManager;

import standin.BackendServer;

/**
 * The login screen as a new user meets it: server, user, password and device typed in, then the
 * log in button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * Started once for the whole class, so every test talks to the same server and its accounts.
     */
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
        // runUntil returns false when 30000 ms pass without the condition holding.
        assertTrue("timed out", runUntil(condition, 30000));
    }

    private static SharedLogin typeAndLogIn(String user, String password) {
        return LoginScreen.typeAndLogIn(server, user, password);
    }

    @Test
    public void loginReachesThePhoneMainScreen() throws Exception {
        SharedLogin login = typeAndLogIn("alice", "alice123");
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in a one-element
        // array that the lambda can write to.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The login screen finishes itself once it has started the main screen.
        assertTrue(login.isFinishing());

        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Lets the main screen's posted setup run before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.drawer_navigation_view));
        assertTrue(!main.isFinishing());
    }

    private static void waitForErrorDialog(SharedLogin login, int messageId) throws Exception {
        final String expected = login.getString(messageId);
        waitFor(() -> {
            // Every shown dialog is searched, not only the latest one. isShowing skips dialogs
            // that were dismissed but are still listed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(android.R.id.message);
                // contentEquals compares against any CharSequence, so styled text still matches
                // the plain string.
                if (dialog.isShowing() && message != null && expected.contentEquals(message.getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        SharedLogin login = typeAndLogIn("alice", "wrong");
        waitForErrorDialog(login, R.string.login_failed);
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void emptyPasswordShowsTheErrorWithoutLoggingIn() throws Exception {
        SharedLogin login = typeAndLogIn("alice", "");
        waitForErrorDialog(login, R.string.login_alert_password_not_provided_msg);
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
        // Calls the drawer's handler directly instead of opening the drawer and tapping the item.
        main.getDrawerController().onNavigationItemSelected(menu.findItem(R.id.drawer_menu_logout));
        // Logout starts the login screen at once, so the intent is read without waiting.
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(SharedLogin.class.getName(), back.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // the form comes back, with no automatic login
        SharedLogin again = Robolectric.buildActivity(SharedLogin.class, back).setup().get();
        // Runs anything queued, so an automatic login would already have started an activity by
        // the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(again.findViewById(R.id.login_button));
        assertTrue(shadowOf(again).getNextStartedActivity() == null);

        // nothing of alice's account is left: her wrong password is refused, and carol gets her own screen
        LoginScreen.type(again, server, "alice", "wrong");
        // A refused login proves no saved session logs alice in regardless.
        waitForErrorDialog(again, R.string.login_failed);
        assertTrue(shadowOf(again).getNextStartedActivity() == null);
        LoginScreen.type(again, server, "carol", "carol123");
        // Carol's account has no features, so reaching this screen shows the login used carol's
        // account and nothing left from alice's.
        waitForFragment(again, NoFeaturesFragment.class);
        assertTrue(shadowOf(again).getNextStartedActivity() == null);
    }

    private static <T extends Fragment> T waitForFragment(SharedLogin login, Class<T> type) throws Exception {
        // login_flipper holds the fragment of the current login step.
        waitFor(() -> type.isInstance(login.getSupportFragmentManager().findFragmentById(R.id.login_flipper)));
        return type.cast(login.getSupportFragmentManager().findFragmentById(R.id.login_flipper));
    }

    /** Taps the chooser's page of the account with that name. */
    private static void chooseAccount(SharedLogin login, String name) throws Exception {
        ChooserAuthFragment chooser = waitForFragment(login, ChooserAuthFragment.class);
        ArrayList<View> found = new ArrayList<>();
        waitFor(() -> {
            // findViewsWithText appends to the list, so repeated polls may add duplicates. Only
            // the first match is used.
            chooser.getView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        ((View) found.get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForNextActivity(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void chooserAsksThePinOfASubAccountAndRefusesAWrongOne() throws Exception {
        SharedLogin login = typeAndLogIn("bob", "bob123");
        chooseAccount(login, "kids");

        // Choosing a sub-account opens a PIN dialog, which is the latest dialog shown.
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        // The PIN field holds the focus when the dialog opens.
        EditText field = (EditText) pin.getCurrentFocus();
        field.setText("0000");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong PIN keeps the same dialog open with a new title, so it can be tried again.
        assertTrue(pin.isShowing());
        assertEquals(login.getString(R.string.incorrect_pin_title), String.valueOf(shadowOf(pin).getTitle()));
        assertTrue(shadowOf(login).getNextStartedActivity() == null);

        field.setText("3333");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = waitForNextActivity(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The session now belongs to the chosen sub-account, not to bob's own account.
        assertEquals("2002-2", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    public void switchUserReturnsToTheChooser() throws Exception {
        SharedLogin login = typeAndLogIn("bob", "bob123");
        chooseAccount(login, "teen");
        SharedMain main = Robolectric.buildActivity(MainActivity.class, waitForNextActivity(login)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2002-3", ItvSession.getInstance().getSessionData().getAccountId());

        main.findViewById(R.id.drawer_header_switch_user_iv).performClick();
        // Switch user starts the login screen at once, with no wait.
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(SharedLogin.class.getName(), back.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SharedLogin again = Robolectric.buildActivity(SharedLogin.class, back).setup().get();
        // The new login screen goes straight to the chooser, without the form being typed in
        // again.
        waitForFragment(again, ChooserAuthFragment.class);
    }

    @Test
    public void accountWithNoFeatureShowsTheNoFeaturesScreen() throws Exception {
        SharedLogin login = typeAndLogIn("carol", "carol123");
        waitForFragment(login, NoFeaturesFragment.class);
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void tabletLoginReachesTheTabletMainScreen() throws Exception {
        // A smallest width of 600dp makes the login pick the tablet main screen. The qualifier
        // applies to this test only.
        RuntimeEnvironment.setQualifiers("sw600dp");
        SharedLogin login = typeAndLogIn("alice", "alice123");
        Intent next = waitForNextActivity(login);
        assertEquals(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class.getName(), next.getComponent().getClassName());
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!main.isFinishing());
        assertNotNull(main.findViewById(R.id.mse_overlay_holder));
    }

    /** The strings the web sign-in build (pom.xml, profile websignin) puts before src/main/res. */
    private static final Map<Integer, String> buildStrings = new HashMap<>();

    /** Resources of that build: its strings, the rest as built. */
    @Implements(Resources.class)
    public static class ShadowBuildStrings extends ShadowResources {
        @RealObject private Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            String value = buildStrings.get(id);
            // Ids missing from the map fall through to the real lookup. The @Direct call skips
            // this shadow, which avoids recursing into it.
            return value != null ? value : reflector(ResourcesReflector.class, real).getText(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }

    @Test
    @Config(shadows = ShadowBuildStrings.class)
    public void webSignInBridgeCompletesTheLogin() throws Exception {
        // buildStrings is static and never cleared, but it is only read where this shadow is
        // configured.
        buildStrings.put(R.string.default_username_type, "cognito");
        buildStrings.put(R.string.login_cognito_url, server.signInAddress());
        SharedLogin login = Robolectric.buildActivity(SharedLogin.class).setup().get();
        // With this username type, the login screen opens the web sign-in page instead of the
        // form.
        CognitoAuthFragment web = waitForFragment(login, CognitoAuthFragment.class);
        WebView page = web.getView().findViewById(R.id.webview);
        assertEquals(server.signInAddress(), shadowOf(page).getLastLoadedUrl());

        // the page's part, which Robolectric's WebView doesn't run: the form posted to the stand-in, then its script's bridge call
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // With output enabled, HttpURLConnection sends the form as a POST.
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("user=alice&password=alice123".getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Keeps everything after "authResult(". JSONTokener then reads only the first value, the
        // quoted argument, and ignores the rest.
        String call = answer.substring(answer.indexOf("authResult(") + "authResult(".length());
        // This is the name under which the page's script reaches the bridge.
        CognitoAuthJSInterface bridge = (CognitoAuthJSInterface) shadowOf(page).getJavascriptInterface("AndroidJSInterface");
        bridge.authResult((String) new JSONTokener(call).nextValue());
        Intent next = waitForNextActivity(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001-1", ItvSession.getInstance().getSessionData().getAccountId());
    }
}
