package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        LayoutUtils.deviceType = type;
        managers = StandInLogin.login(server, "alice", "alice123");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem itemFor(SharedMain main, NavItem nav) {
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        return menu.findItem(nav.id.hashCode());
    }

    private void assertDrawerAndLandingPage(SharedMain main) throws Exception {
        List<NavItem> pages = managers.configManager.getNavigation();
        assertFalse(pages.isEmpty());
        for (NavItem nav : pages) {
            MenuItem item = itemFor(main, nav);
            assertNotNull(nav.id, item);
            assertEquals(String.valueOf(nav.getTitle()), String.valueOf(item.getTitle()));
        }
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        assertTrue(menu.findItem(R.id.drawer_menu_logout).isVisible());
        assertTrue(menu.findItem(R.id.drawer_menu_settings).isVisible());
        // the landing page shows with the main screen
        assertTrue(main.getCurrentFragment().isRootFragment());
    }

    @Test
    public void phoneMainScreenOpensWithTheConfiguredDrawerPages() throws Exception {
        login(ItvScreenType.ANDROID_PHONE);
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.phones.MainActivity.class).setup().get();
        idle();

        assertFalse(main.isTablet);
        assertFalse(main.isFinishing());
        assertDrawerAndLandingPage(main);
    }

    @Test
    public void tabletMainScreenOpensWithTheConfiguredDrawerPages() throws Exception {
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
    public void drawerItemPresentsItsPageAndBackReturnsToThePreviousOne() throws Exception {
        login(ItvScreenType.ANDROID_PHONE);
        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.phones.MainActivity.class).setup().get();
        idle();
        SharedFragment landing = main.getCurrentFragment();

        NavItem epg = null;
        for (NavItem nav : managers.configManager.getNavigation()) {
            if (nav.contentType == Stripe.ContentType.EPG) {
                epg = nav;
            }
        }
        assertNotNull("the stand-in configures a live TV page", epg);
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
        assertSame(live, main.getCurrentFragment());

        // a drawer page other than the landing page goes back to the landing page
        main.onBackPressed();
        idle();
        assertNotSame(live, main.getCurrentFragment());
        assertEquals(landing.getClass(), main.getCurrentFragment().getClass());
        assertFalse(main.isFinishing());
    }
}
