/*
 * Reads the server data once and serves it from a BackendServer for the whole class. Before each
 * test it logs in through the login screen, toggles the drawer to multi-screen and waits until the
 * activity lists a device. Tests then act on the main screen and look for the effect in the
 * commands the server recorded for the box, in the player, in the current fragment or in the
 * latest dialog; StbManager is released after each test. The served data is the same JSONObject
 * kept in data, so a change made to it is what the server returns afterwards.
 */
package com.vallenex.android.itvfusion.devices.shared;

import static com.vallenex.android.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.shared.login.LoginScreen;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/**
 * The set-top box from the phone's main screen, for a user whose account has one (bob), logged in on
 * the login screen: the drawer switches from casting to multi-screen, the main toolbar's entry opens
 * the device list, which shows the box, content and remote keys reach it, and an emergency alert from
 * the server is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiscreenScreenTest {

    /**
     * The server reads this same object, so a change made by one test stays for the rest of the
     * class.
     */
    private static JSONObject data;
    private static BackendServer server;
    private ManagerHolder managers;
    /**
     * The controller is kept because the drawer toggle may give it a new activity; main is reread
     * from it after each toggle.
     */
    private ActivityController<SharedMain> screen;
    private SharedMain main;

    @BeforeClass
    public static void startServer() throws Exception {
        data = BackendServer.readData(null);
        server = new BackendServer(0, data).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openMainScreen() throws Exception {
        screen = LoginScreen.logIn(server, "bob", "bob123");
        // The entry must read as the switch to multi-screen here, which also checks that the
        // screen starts in cast mode.
        main = switchCastMse(R.string.menu_switch_to_mse);
        managers = main.getManagers();
        // Device discovery is asynchronous, and the tests need at least one device listed before
        // they start.
        waitFor(() -> main.getAvailableDevices() != null && main.getAvailableDevices().length > 0);
    }

    /** Taps the drawer's entry that switches between casting and multi-screen (titled titleId), and returns the screen after. */
    private SharedMain switchCastMse(int titleId) {
        SharedMain before = screen.get();
        Menu menu = ((NavigationView) before.findViewById(R.id.drawer_navigation_view)).getMenu();
        MenuItem item = menu.findItem(R.id.drawer_menu_switch_mse_cast);
        assertTrue(item.isVisible());
        // The title shows which way the entry will switch, so a mismatch means the screen was in
        // the other mode.
        assertEquals(before.getString(titleId), item.getTitle().toString());
        before.getDrawerController().onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the controller again, since the toggle may have replaced the activity.
        return screen.get();
    }

    /** Taps the main toolbar's entry for the device list. */
    private static void tapDeviceListEntry(SharedMain main) {
        View entry = main.findViewById(R.id.toolbar).findViewById(R.id.main_menu_mse);
        // isShown needs the entry and all of its ancestors to be visible, not only the view
        // itself.
        assertTrue(entry.isShown());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeMultiscreen() {
        StbManager.release();
    }

    private static JSONObject lastBoxCommand(String command) throws Exception {
        // Polls until the most recent recorded command has this Command value; an earlier command
        // of the same kind does not count.
        waitFor(() -> !server.boxCommands().isEmpty()
                && command.equals(server.boxCommands().get(server.boxCommands().size() - 1).optString("Command")));
        return server.boxCommands().get(server.boxCommands().size() - 1);
    }

    /** Opens the device list with the main toolbar's entry and returns its list. */
    private ListView showDeviceList() throws Exception {
        tapDeviceListEntry(main);
        assertTrue(main.getCurrentFragment() instanceof MultiscreenFragment);
        // The multi-screen fragment's root view is the list itself.
        return (ListView) main.getCurrentFragment().getView();
    }

    /** Taps the box in the device list, which makes it the companion. */
    private ItvScreenDevice chooseBox() throws Exception {
        ListView list = showDeviceList();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Picks the first STB entry; the click is made with a view built from the adapter, as
            // a tap on that row would be.
            ItvScreenDevice device = (ItvScreenDevice) adapter.getItem(i);
            if (device.getType() == ItvScreenType.STB) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                assertEquals(device, main.getCompanionDevice());
                return device;
            }
        }
        // Reached only when the list holds no STB.
        throw new AssertionError("no box in the device list");
    }

    @Test
    public void switchingBackToCastShowsTheCastButtonInPlaceOfTheDeviceListEntry() throws Exception {
        main = switchCastMse(R.string.menu_switch_to_cast);
        Menu toolbar = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // In cast mode the toolbar has no device-list entry at all, and the cast button takes its
        // place.
        assertNull(toolbar.findItem(R.id.main_menu_mse));
        assertTrue(toolbar.findItem(R.id.media_route_menu_item).isVisible());
        // and to multi-screen again
        main = switchCastMse(R.string.menu_switch_to_mse);
        // Switching back to multi-screen lists devices again.
        assertTrue(showDeviceList().getAdapter().getCount() > 0);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheToolbarEntryShowsTheBoxInTheMultiscreenPanel() throws Exception {
        assertTrue(main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity);
        tapDeviceListEntry(main);
        assertTrue(main.findViewById(R.id.main_mse_flipper).isShown());
        ListView list = main.findViewById(R.id.mse_list);
        // Entries may arrive after the panel opens: this device comes first, then the box at index
        // 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(ItvScreenType.STB, ((ItvScreenDevice) list.getAdapter().getItem(1)).getType());
    }

    @Test
    public void theBoxIsListedInTheDeviceList() throws Exception {
        ListView list = showDeviceList();
        ListAdapter adapter = list.getAdapter();
        assertEquals("this device, then the box", 2, adapter.getCount());
        TextView name = adapter.getView(1, null, list).findViewById(R.id.itv_screen_name);
        assertEquals("Living Room Box", name.getText().toString());
    }

    /** A title, then a channel (the box plays the channel after, as the pull expects). */
    @Test
    public void contentPlayedWithTheBoxChosenIsPushedToIt() throws Exception {
        chooseBox();
        // fetched on the app's network thread, as the app does (building a title waits for a list the main thread delivers)
        CommonInfo title = StandInLogin.await(ItvSession.getInstance().makePromise("item",
                () -> Promise.forValue(AbsDataManager.get("/api/content/item/asset/m1", managers.edge))));
        // With the box as companion, starting playback must send a PushContent command carrying
        // the title's URI.
        main.startPlaybackOf(title, false);
        waitFor(() -> "/api/content/item/asset/m1".equals(lastBoxCommand("PushContent").getString("URI")));

        TvChannel channel = managers.epg.getChannelLineup()[0];
        main.startPlaybackOf(channel, false);
        // A second push follows for the first channel of the lineup.
        waitFor(() -> channel.getUri().equals(lastBoxCommand("PushContent").getString("URI")));
    }

    @Test
    public void pullFromTheBoxPlaysWhatItPlays() throws Exception {
        // Played content reaches the player here, which needs the licence; finally withdraws it
        // whatever the result.
        VOCommonPlayerImpl.markLicensedForTests(true);
        try {
            ListView list = showDeviceList();
            // Row 1 is the box, and its pull button must be visible.
            View pull = list.getAdapter().getView(1, null, list).findViewById(R.id.itv_screen_pull);
            assertEquals(View.VISIBLE, pull.getVisibility());
            pull.performClick();

            assertEquals("PullContent", lastBoxCommand("PullContent").getString("Command"));
            // The pull is asynchronous, so the test waits until the player runs and the screen
            // records a playback.
            waitFor(() -> main.mPlayer != null && main.mPlayer.isPlaying() && main.getCurrentPlayback() != null);
            assertEquals("/api/content/item/tv_channel/101", main.getCurrentPlayback().getUri());
        } finally {
            VOCommonPlayerImpl.markLicensedForTests(false);
        }
    }

    @Test
    public void voiceCommandsSearchAndTune() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        try {
            // Commands go out to the account's devices, addressed by its customer id.
            String customer = managers.sessionData.getCustomerId();
            server.sendToDevices(customer, "command", "{\"action\":\"search\",\"parameters\":{\"query\":\"orchard\"}}");
            waitFor(() -> main.getCurrentFragment() instanceof SearchFragment);
            assertEquals("orchard", main.getCurrentFragment().getArguments().getString(SearchFragment.SEARCH_QUERY));

            // A tune by channel title: News 24 must end up as the playback of tv_channel/101.
            server.sendToDevices(customer, "command", "{\"action\":\"tune\",\"parameters\":{\"query\":\"News 24\"}}");
            waitFor(() -> main.getCurrentPlayback() != null);
            assertEquals("/api/content/item/tv_channel/101", main.getCurrentPlayback().getUri());
        } finally {
            VOCommonPlayerImpl.markLicensedForTests(false);
        }
    }

    @Test
    public void softRemoteKeyReachesTheBox() throws Exception {
        chooseBox();
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        // With the box chosen, the remote control entry must be visible.
        assertTrue(menu.findItem(R.id.drawer_menu_remote_controller).isVisible());
        main.getDrawerController().onNavigationItemSelected(menu.findItem(R.id.drawer_menu_remote_controller));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof RemoteControlFragment);

        main.getCurrentFragment().getView().findViewById(R.id.pad_one).performClick();

        // The key code is sent as the decimal text of the key's ordinal; for example, ordinal 3 is
        // sent as "3".
        assertEquals(String.valueOf(ItvScreenRemoteKey.THINK_KEY_ONE.ordinal()), lastBoxCommand("RemoteKey").getString("KeyCode"));
    }

    /** The alert is not content chosen here: with the box chosen as companion, it still plays here, and is not pushed. */
    @Test
    public void emergencyAlertThatSwitchesPlaysTheAlertChannelFullScreen() throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        try {
            chooseBox();
            // Commands sent before the alert are skipped when checking for pushes.
            int boxCommands = server.boxCommands().size();
            server.sendEmergencyAlert(managers.sessionData.getCustomerId(), "SWITCH", "Flood warning");
            // on this screen (its getCurrentPlayback() reports none while the box is the companion)
            waitFor(() -> main.mPlayer != null && main.mPlayer.isPlaying());
            // The alert channel is tv_channel/199 and must be played full screen on this device.
            assertEquals("/api/content/item/tv_channel/199", main.mPlayer.getPlaybackCopy().getUri());
            assertTrue(main.isPlayerFullscreen());
            // A snapshot of the recorded commands, read from index boxCommands onward, so later
            // additions do not change the loop.
            List<JSONObject> sent = new ArrayList<>(server.boxCommands());
            for (JSONObject command : sent.subList(boxCommands, sent.size())) {
                assertNotEquals("PushContent", command.optString("Command"));
            }
        } finally {
            VOCommonPlayerImpl.markLicensedForTests(false);
        }
    }

    @Test
    public void logoutEndsTheAccountsMultiscreenSession() throws Exception {
        assertTrue(StbManager.isInstantiated());
        main.logout();
        // Logging out must tear down the multi-screen manager.
        assertFalse(StbManager.isInstantiated());
    }

    @Test
    public void emergencyAlertIsShown() throws Exception {
        // A SIGNAL alert is expected to appear as a dialog showing its text.
        server.sendEmergencyAlert(managers.sessionData.getCustomerId(), "SIGNAL", "Storm warning");

        waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // No dialog yet, or a dismissed one, counts as not shown; contentEquals compares the
            // text whatever CharSequence holds it.
            TextView message = alert == null || !alert.isShowing() ? null : alert.findViewById(android.R.id.message);
            return message != null && "Storm warning".contentEquals(message.getText());
        });
    }

    @Test
    public void resyncFromTheServerBringsTheChangedAccount() throws Exception {
        JSONObject customer = data.getJSONArray("customers").getJSONObject(1);
        // customers[1] is this account's entry, since the session's unlock timeout matches it
        // before the change.
        assertEquals(customer.getInt("pcUnlockTimeout"), managers.sessionData.getCustomerResult().getPcUnlockTimeout());
        customer.put("pcUnlockTimeout", 45);
        // The data now holds 45, so the session has that value only after it fetches the account
        // again in response to this message.
        server.sendToDevices(managers.sessionData.getCustomerId(), "Resync", "{\"resyncType\":5}");

        // after the session's resync delay, the account as the server has it now
        waitFor(() -> managers.sessionData.getCustomerResult().getPcUnlockTimeout() == 45);
        // and the VOD filters stay: the home page's Drama stripe still finds its filter
        assertNotNull("the Drama stripe's filter", managers.vodStorefrontManager.findFilter("101"));
    }
}
