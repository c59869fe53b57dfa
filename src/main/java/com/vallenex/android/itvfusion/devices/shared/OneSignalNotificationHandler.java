/*
 * Receives taps on push notifications. For plain opens, it stores the title and body in
 * App.oneSignalMessageData and sends a broadcast with the ONE_SIGNAL_NOTIFICATION_OPENED action
 * carrying the same two values as extras. Other action types, such as action button taps, are
 * ignored.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.content.Intent;

import androidx.core.util.Pair;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class OneSignalNotificationHandler implements OneSignal.NotificationOpenedHandler {
    public static final String ONE_SIGNAL_NOTIFICATION_TITLE = "one_signal_notification_title";
    public static final String ONE_SIGNAL_NOTIFICATION_MSG = "one_signal_notification_msg";
    public static final String ONE_SIGNAL_NOTIFICATION_OPENED = "com.vallenex.itvfusion.tv.yourtv.ONE_SIGNAL_NOTIFICATION_OPENED";

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        if (result.action.type.equals(OSNotificationAction.ActionType.Opened)) {
            Intent intent = new Intent();
            intent.setAction(ONE_SIGNAL_NOTIFICATION_OPENED);
            intent.putExtra(ONE_SIGNAL_NOTIFICATION_TITLE, result.notification.payload.title);
            intent.putExtra(ONE_SIGNAL_NOTIFICATION_MSG, result.notification.payload.body);
            // Stored as well as broadcast, so the data can still be read after the broadcast is
            // gone.
            App.oneSignalMessageData = new Pair<>(result.notification.payload.title, result.notification.payload.body);
            App.getInstance().sendBroadcast(intent);
        }
    }
}
