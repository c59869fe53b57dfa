package com.vallenex.android.itvfusion.devices.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** A notification the user opens reaches the app through the handler App registers with OneSignal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OneSignalNotificationHandlerTest {

    @Test
    public void anOpenedNotificationIsBroadcastAndKeptWithItsMessage() {
        assertTrue(OneSignal.deliverOpenedNotification("Maintenance", "Service is back at 6"));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent opened = sent.get(sent.size() - 1);
        assertEquals(OneSignalNotificationHandler.ONE_SIGNAL_NOTIFICATION_OPENED, opened.getAction());
        assertEquals("Maintenance", opened.getStringExtra(OneSignalNotificationHandler.ONE_SIGNAL_NOTIFICATION_TITLE));
        assertEquals("Service is back at 6", opened.getStringExtra(OneSignalNotificationHandler.ONE_SIGNAL_NOTIFICATION_MSG));
        assertEquals("Service is back at 6", App.oneSignalMessageData.second);
    }
}
