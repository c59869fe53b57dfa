package com.vallenex.android.multiscreen;

import static com.vallenex.android.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.remotescheduler.StandInLogin;
import com.vallenex.android.utils.LayoutUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * The set-top box of the back-end stand-in's multiscreen server, reached from a phone logged in
 * as on the login screen, with StbManager started as the main screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetTopBoxTest {

    private BackendServer server;
    private ManagerHolder managers;
    private StbManager stb;
    /**
     * Copy-on-write lists, because listeners add from other threads while the test thread reads.
     */
    private final List<ItvScreenDevice> screens = new CopyOnWriteArrayList<>();
    private final List<StbManager.EASCommand> alerts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        // The device type is static and is set before the login and the manager read it.
        LayoutUtils.deviceType = ItvScreenType.ANDROID_PHONE;
        managers = StandInLogin.login(server, "alice", "alice123");

        // instantiate has to come first. getInstance only returns the instance it created.
        StbManager.instantiate(managers.sessionData, managers.edge);
        stb = StbManager.getInstance();
        // The listener is registered before start, so the first box found is not missed.
        stb.addOnItvScreenChangeListener(new OnItvScreenChangeListener() {
            @Override public void itvScreenAdded(ItvScreenDevice device) { screens.add(device); }
            @Override public void itvScreenRemoved(ItvScreenDevice device) { screens.remove(device); }
            @Override public void itvScreenListUpdated(ItvScreenDevice[] devices) { }
            @Override public void itvScreenAddCompanionDeviceIfPresentedToList() { }
        });
        // Alerts go from the manager to the EAS controller, and from there to the listener below.
        stb.setOnEASCommandReceivedListener(managers.easController);
        managers.easController.setEasListener(new EASListener() {
            @Override public void onEasStart() { }
            @Override public void onEasSignal(StbManager.EASCommand command) { alerts.add(command); }
            @Override public void onEasSwitchToChannel(StbManager.EASCommand command) { }
            @Override public void onEasStop(int delay) { }
        });
        // Started last, once every listener is in place.
        stb.start(RuntimeEnvironment.getApplication(), R.raw.edgekeystore);
    }

    @After
    public void tearDown() {
        // Releases the process-wide manager so the next test creates a fresh one.
        StbManager.release();
        server.stop();
    }

    private ItvScreenDevice box() throws Exception {
        // The box is found asynchronously after start, so its arrival is awaited.
        waitFor(() -> !screens.isEmpty());
        assertEquals(ItvScreenType.STB, screens.get(0).getType());
        return screens.get(0);
    }

    private JSONObject lastBoxCommand(String command) throws Exception {
        // Waits until the latest recorded command has this name. Earlier commands of other kinds
        // do not satisfy it.
        waitFor(() -> !server.boxCommands().isEmpty()
                && command.equals(server.boxCommands().get(server.boxCommands().size() - 1).optString("Command")));
        return server.boxCommands().get(server.boxCommands().size() - 1);
    }

    @Test
    public void theBoxIsListedWithItsName() throws Exception {
        ItvScreenDevice box = box();
        assertEquals("Living Room Box", box.getName());
        assertTrue(box.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE));
    }

    @Test
    public void pushedChannelReachesTheBox() throws Throwable {
        TvChannel channel = managers.epg.getChannelLineup()[0];
        stb.sendPushCommand(box(), channel, 0);

        JSONObject push = lastBoxCommand("PushContent");
        assertEquals(channel.getUri(), push.getString("URI"));
        assertEquals("BACKOFFICE", push.getString("ContentType"));
    }

    @Test
    public void pullBringsWhatTheBoxPlays() throws Throwable {
        final List<String> pushed = new CopyOnWriteArrayList<>();
        stb.setPlayerCommunicator(new PlayerCommunicator() {
            @Override public void pushContent(ItvScreenDevice source, int commandId, String uri, int position, String contentSource) {
                pushed.add(uri);
            }
            // Returns nothing. The test only checks that the box's answer to the pull arrives as a
            // pushContent.
            @Override public Playable pullContent() { return null; }
            @Override public void availableContent(ItvScreenDevice source, int commandId, String uri, String playbackUrl) { }
            @Override public void onNotificationReceived(ItvScreenDevice source, int commandId, PlayStatus status) { }
        });
        stb.sendPullCommand(box());

        waitFor(() -> !pushed.isEmpty());
        // This is the URI the box reports as playing.
        assertEquals("/api/content/item/tv_channel/101", pushed.get(0));
    }

    @Test
    public void remoteKeyReachesTheBox() throws Throwable {
        stb.sendKeyCommand(box(), ItvScreenRemoteKey.THINK_KEY_CH_UP);

        // The box receives the key code as the decimal string of the key's ordinal.
        assertEquals(String.valueOf(ItvScreenRemoteKey.THINK_KEY_CH_UP.ordinal()), lastBoxCommand("RemoteKey").getString("KeyCode"));
    }

    @Test
    public void emergencyAlertReachesTheListener() throws Exception {
        // Waits for the box first, so the multiscreen connection is up before the alert is sent.
        box();
        server.sendEmergencyAlert("1001", "SIGNAL", "Storm warning");

        waitFor(() -> !alerts.isEmpty());
        assertEquals("Storm warning", alerts.get(0).getContent());
        // The channel id is compared as a string.
        assertEquals("199", String.valueOf(alerts.get(0).getEasChannel().getChannelId()));
    }
}
