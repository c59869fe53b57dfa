/*
 * Drives the phone and tablet main activities under Robolectric against one BackendServer kept for
 * the whole class. A test logs in first, either through the login screen or with login(), which
 * sets LayoutUtils.deviceType and keeps the ManagerHolder, and only then builds the activity.
 * Nearly every step posts work to the main looper, so each action is followed by idle() or a
 * waitFor before anything is checked. Checks cover the drawer against the configured navigation,
 * back-stack order, home stripes, the guide's drawing and the parental PIN flow.
 */
package com.vallenex.android.itvfusion.devices.shared;

import static com.vallenex.android.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.LoginScreen;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.vallenex.android.multiscreen.StbManager;

import standin.BackendServer;

/**
 * The main screen after a login to the back-end stand-in: its drawer holds the configured pages,
 * a drawer item presents its page and back returns to the page before.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    // One stand-in for the class: a new one may get the port of a stopped one, whose kept-alive
    // connections then reset the next login.
    private static BackendServer server;
    /**
     * Set by login() or read from the activity; assertDrawerAndLandingPage reads the configured
     * navigation from it, so it must be set first.
     */
    private ManagerHolder managers;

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

    private void login(ItvScreenType type) throws Exception {
        // A static field, so it must be set before the activity is built, and it stays set for
        // later tests.
        LayoutUtils.deviceType = type;
        managers = StandInLogin.login(server, "alice", "alice123");
    }

    private static void idle() {
        // Runs the tasks already due on the main looper; delayed tasks wait until the clock is
        // advanced with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem itemFor(SharedMain main, NavItem nav) {
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        // A configured page's drawer item is looked up under nav.id.hashCode(), the id this test
        // expects the drawer to give it.
        return menu.findItem(nav.id.hashCode());
    }

    private void assertDrawerAndLandingPage(SharedMain main) throws Exception {
        List<NavItem> pages = managers.configManager.getNavigation();
        assertFalse(pages.isEmpty());
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        for (int i = 0; i < pages.size(); i++) {
            NavItem nav = pages.get(i);
            MenuItem item = itemFor(main, nav);
            assertNotNull(nav.id, item);
            // String.valueOf lets a null title compare as text and compares characters only,
            // whatever CharSequence type each side is.
            assertEquals(String.valueOf(nav.getTitle()), String.valueOf(item.getTitle()));
            // the configured pages come first, in their order, above the fixed items
            assertSame(item, menu.getItem(i));
        }
        assertTrue(menu.findItem(R.id.drawer_menu_logout).isVisible());
        assertTrue(menu.findItem(R.id.drawer_menu_settings).isVisible());
        // the landing page shows with the main screen
        assertTrue(main.getCurrentFragment().isRootFragment());
        // a root page shows the drawer icon, not the up arrow
        assertSame(main.getDrawerToggle().getDrawerArrowDrawable(), ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon());
    }

    @Test
    public void phoneMainScreenOpensWithTheConfiguredDrawerPages() throws Exception {
        // logged in as a user does, on the login screen
        SharedMain main = LoginScreen.logIn(server, "alice", "alice123").get();
        // There is no login() call here, so the managers come from the activity that the login
        // screen opened.
        managers = main.getManagers();

        // Without sw600dp qualifiers the login opens the phone screen.
        assertFalse(main.isTablet);
        assertFalse(main.isFinishing());
        assertDrawerAndLandingPage(main);
    }

    @Test
    public void tabletMainScreenOpensWithTheConfiguredDrawerPages() throws Exception {
        // Set before the activity is built so that it inflates its tablet resources.
        RuntimeEnvironment.setQualifiers("sw600dp-land");
        login(ItvScreenType.ANDROID_TABLET);
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class).setup().get();
        idle();

        assertTrue(main.isTablet);
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.mse_overlay_holder));
        assertDrawerAndLandingPage(main);
    }

    @Test
    public void tabletMainScreenRebuiltFromSavedStateOpensItsLandingPage() throws Exception {
        RuntimeEnvironment.setQualifiers("sw600dp-land");
        login(ItvScreenType.ANDROID_TABLET);
        ActivityController<com.vallenex.android.itvfusion.devices.tablets.MainActivity> screen =
                Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class).setup();
        idle();

        // as a configuration change does (the tablet screen handles none itself)
        screen.recreate();
        // recreate() hands the controller a new activity, so screen.get() below returns the
        // rebuilt one; idle lets its restored fragments settle.
        idle();
        assertFalse(screen.get().isFinishing());
        assertDrawerAndLandingPage(screen.get());
    }

    @Test
    public void drawerItemPresentsItsPageAndBackReturnsToThePreviousOne() throws Exception {
        login(ItvScreenType.ANDROID_PHONE);
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.phones.MainActivity.class).setup().get();
        idle();
        // Kept to compare with the page that the final back press returns to.
        SharedFragment landing = main.getCurrentFragment();

        // each configured page opens its screen, live TV last
        NavItem epg = null;
        // The expected screen for each page: EPG gives LiveTvFragment, a home page gives
        // RECOMMENDATIONS, Recordings gives RECORDINGS and anything else gives VOD_STOREFRONT. For
        // example, a non-home Recordings page must show RECORDINGS.
        for (NavItem nav : managers.configManager.getNavigation()) {
            main.getDrawerController().onNavigationItemSelected(itemFor(main, nav));
            idle();
            SharedFragment page = main.getCurrentFragment();
            if (nav.contentType == Stripe.ContentType.EPG) {
                epg = nav;
                assertTrue(page instanceof LiveTvFragment);
            } else {
                assertEquals(nav.id, nav.isHome ? ItvFragmentType.RECOMMENDATIONS : nav.contentType == Stripe.ContentType.Recordings
                        ? ItvFragmentType.RECORDINGS : ItvFragmentType.VOD_STOREFRONT, page.getType());
            }
        }
        assertNotNull("the stand-in configures a live TV page", epg);
        // Live TV is selected again so the back presses below start from it, whatever page the
        // loop ended on.
        main.getDrawerController().onNavigationItemSelected(itemFor(main, epg));
        idle();
        assertTrue(main.getCurrentFragment() instanceof LiveTvFragment);

        // a page on top of a drawer page goes back to it
        SharedFragment live = main.getCurrentFragment();
        main.presentSearch(null, null);
        idle();
        assertTrue(main.getCurrentFragment() instanceof SearchFragment);
        main.onBackPressed();
        idle();
        // Back pops the search page and shows the same live TV instance, not a new one.
        assertSame(live, main.getCurrentFragment());

        // a drawer page other than the landing page goes back to the landing page
        main.onBackPressed();
        idle();
        assertNotSame(live, main.getCurrentFragment());
        // Back from live TV shows a new fragment of the landing page's class, and the activity
        // stays open.
        assertEquals(landing.getClass(), main.getCurrentFragment().getClass());
        assertFalse(main.isFinishing());
    }

    private SharedMain openPhone() throws Exception {
        login(ItvScreenType.ANDROID_PHONE);
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.phones.MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The items of the stripe with the given title, as the stripe shows them. */
    private static List<String> stripe(SharedMain main, String title) throws Exception {
        // Gathers every view of the current page, then looks for the stripe's title view with this
        // text and reads the items under the recycler beside it in the same parent.
        List<View> views = new ArrayList<>();
        collect(main.getCurrentFragment().getView(), views);
        for (View v : views) {
            if (v.getId() == R.id.vod_expanded_single_gallery_title && title.equals(((TextView) v).getText().toString())) {
                List<View> items = new ArrayList<>();
                collect(((View) v.getParent()).findViewById(R.id.stripe_recycler_view), items);
                List<String> titles = new ArrayList<>();
                for (View item : items) {
                    // Only item views whose tag is a CommonInfo count, so other children of the
                    // recycler are skipped.
                    if (item.getTag() instanceof CommonInfo) {
                        titles.add(((CommonInfo) item.getTag()).getTitle());
                    }
                }
                return titles;
            }
        }
        // Returns an empty list when no such stripe is laid out yet, which lets waitFor keep
        // polling.
        return new ArrayList<>();
    }

    @Test
    public void homeStripesFillFromTheirSources() throws Exception {
        // Adds a bookmark on vod/m2 for the test account; the server is shared by the class, so
        // finally clears it for the other tests.
        server.bookmarks("alice").put("vod/m2", 600);
        try {
            SharedMain main = openPhone();
            // Both stripes fill asynchronously, so their views are polled rather than read once.
            waitFor("the home stripes fill", () -> !stripe(main, "Continue watching").isEmpty() && !stripe(main, "Movies").isEmpty());

            assertEquals(Arrays.asList("Iron Meridian"), stripe(main, "Continue watching"));
            // as many as the screen has room for, in the category's order
            List<String> movies = stripe(main, "Movies");
            // Compared with as many leading titles as were laid out: if four fit, the first four
            // must match.
            assertEquals(Arrays.asList("The Quiet Orchard", "Iron Meridian", "Ledger of Ashes", "Paper Comets", "Premiere Night",
                    "Harbour Lights").subList(0, movies.size()), movies);
            // Only the first item of On now is checked.
            assertEquals("News 24", stripe(main, "On now").get(0));
        } finally {
            server.bookmarks("alice").clear();
        }
    }

    @Test
    public void liveTvGuideShowsTheProgrammesOfTheChannels() throws Exception {
        SharedMain main = openPhone();
        main.getDrawerController().selectItemByContentType(Stripe.ContentType.EPG);
        idle();
        final EpgView epg = main.findViewById(R.id.epg_view);
        final List<String> drawn = new ArrayList<>();
        // drawText with float coordinates is overridden to record the text instead of painting it,
        // so the frame's strings can be read back.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(epg.getWidth(), epg.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        // News 24 runs its three programmes in turn, two hours in all: the grid shows at least one
        waitFor("the guide shows News 24's programmes", () -> {
            // Cleared on each try so that only the latest frame counts.
            drawn.clear();
            epg.draw(canvas);
            return drawn.contains("World Report") || drawn.contains("Morning Briefing") || drawn.contains("Market Watch");
        });
        assertTrue(drawn.contains("1"));
    }

    @Test
    public void restrictedChannelAsksForThePinAndPlaysWithTheRightOne() throws Exception {
        SharedMain main = openPhone();
        TvChannel lateNight = null;
        // The last channel titled Late Night wins; if there is none, onAssetClick gets null.
        for (TvChannel channel : managers.epg.getChannelLineup()) {
            if ("Late Night".equals(channel.getTitle())) {
                lateNight = channel;
            }
        }
        // as a click on the channel in a stripe does
        main.onAssetClick(lateNight, null, null);
        // what runs on Late Night is rated above alice's limit
        waitFor("the PIN is asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.pin_request_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("0000");
        // Enters a wrong PIN.
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A new dialog replaces the PIN dialog, the lock stays and the player remains hidden.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(pin, refused);
        assertEquals(main.getString(R.string.incorrect_pin_title), shadowOf(refused).getTitle().toString());
        assertTrue(managers.parental.isLocked());
        assertEquals(View.GONE, main.findViewById(R.id.main_player_parent).getVisibility());

        // Confirming the refusal asks for the PIN again in a new dialog.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("1111");
        // The right PIN unlocks and lets the channel start.
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(managers.parental.isLocked());
        waitFor("the channel plays", () -> main.findViewById(R.id.main_player_parent).getVisibility() == View.VISIBLE);

        // unlocked for the customer's unlock time only
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(managers.parental.getUnlockTimeout()).minusSeconds(1));
        // getUnlockTimeout is in minutes: with a value of 5, the clock stands at 4 min 59 s here
        // and the channel is still unlocked, then at 5 min 1 s below, when it is locked again.
        assertFalse(managers.parental.isLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(managers.parental.isLocked());
    }

    private static void collect(View view, List<View> into) {
        // Pre-order walk: the root first, then each child subtree in child order.
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
