package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * The set-top box of the stand-in as the phone main screen shows it: listed among the devices,
 * chosen as the companion, and driven from the soft remote.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiscreenScreenTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
    }

    @After
    public void tearDown() {
        StbManager.release();
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theBoxIsListedChosenAndTakesTheRemotesKeys() throws Exception {
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        StandInLogin.login(server, "alice", "alice123");
        SharedMain main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getAvailableDevices() != null && main.getAvailableDevices().length > 0);

        main.showMse();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof MultiscreenFragment);
        ListView list = (ListView) main.getCurrentFragment().getView();
        // this device first, then the box
        assertEquals(2, list.getAdapter().getCount());
        ItvScreenDevice box = (ItvScreenDevice) list.getAdapter().getItem(1);
        assertEquals(ItvScreenType.STB, box.getType());

        list.performItemClick(null, 1, 1);
        assertSame(box, main.getCompanionDevice());
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        assertTrue(menu.findItem(R.id.drawer_menu_remote_controller).isVisible());

        main.getDrawerController().onNavigationItemSelected(menu.findItem(R.id.drawer_menu_remote_controller));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof RemoteControlFragment);
        main.findViewById(R.id.color_red).performClick();
        waitFor(() -> !server.boxCommands().isEmpty()
                && "RemoteKey".equals(server.boxCommands().get(server.boxCommands().size() - 1).optString("Command")));
        JSONObject key = server.boxCommands().get(server.boxCommands().size() - 1);
        assertEquals(String.valueOf(ItvScreenRemoteKey.THINK_KEY_RED.ordinal()), key.getString("KeyCode"));
    }
}
