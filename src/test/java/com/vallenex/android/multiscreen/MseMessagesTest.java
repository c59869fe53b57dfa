package com.vallenex.android.multiscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.constants.ItvScreenType;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MSE commands built for a screen, in the pipe format (a screen known by its address) and in the
 * JSON format (a screen known by its device id).
 */
@RunWith(RobolectricTestRunner.class)
public class MseMessagesTest {

    @Before
    public void setUp() {
        // customerId is static, and the pipe commands below carry it as their second field.
        StbManager.customerId = "C100";
        // The session is process-wide, so an existing one is reused rather than replaced.
        if (ItvSession.getInstance() == null) {
            ItvSession.setInstance(new ItvSession(RuntimeEnvironment.getApplication(),
                    DeviceFollowData.DeviceType.PHONE, null, false, null));
        }
    }

    @Test
    public void pipeScreenGetsStopAndKeyCommands() throws Exception {
        // A screen known by its address with LocalMseCommunicator gets the pipe format.
        ItvScreenDevice box = ItvScreenType.STB.instantiate(InetAddress.getByName("10.0.0.5"), "Box", LocalMseCommunicator.class);

        assertEquals("MSE_cmd_StopPlayback|C100|7", box.createStopCommand(7));
        // The key goes out as its ordinal. The 3 passed in does not appear in the pipe form.
        assertEquals("MSE_cmd_RemoteKey|C100|" + ItvScreenRemoteKey.THINK_KEY_CH_UP.ordinal(),
                box.createRemoteKeyCommand(ItvScreenRemoteKey.THINK_KEY_CH_UP, 3));
        assertEquals("MSE_cmd_Notification|C100|7|" + PlayStatus.NO_CONTENT.getValue(),
                box.createNotificationMessage(PlayStatus.NO_CONTENT.getValue(), 7));
        // the pipe format has no content-available message
        assertNull(box.createContentAvailableMessage("http://127.0.0.1/t.m3u8", 5));
    }

    @Test
    public void jsonScreenGetsContentAvailableThatReadsBack() throws Exception {
        // A screen known by its device id with MscsHttpCommunicator gets the JSON format.
        ItvScreenDevice box = ItvScreenType.STB.instantiate("stb-1", "Box", MscsHttpCommunicator.class);

        JSONObject available = new JSONObject(box.createContentAvailableMessage("http://127.0.0.1/t.m3u8", 5));
        assertEquals("ContentAvailable", available.getString("Command"));
        assertEquals("2.0", available.getString("ProtocolVersion"));
        assertEquals("C100", available.getString("CustomerID"));
        // RandomNum is the number passed in, written as a string.
        assertEquals("5", available.getString("RandomNum"));
        // TranscodedContent reads the message back, so the URL survives the round trip.
        assertEquals("http://127.0.0.1/t.m3u8", new TranscodedContent(available).playbackUrl);
    }
}
