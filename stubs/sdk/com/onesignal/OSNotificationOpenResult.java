// Stand-in for the OneSignal 3.x push SDK (com.onesignal), a messaging service: a plain class written from
// its callers (App, OneSignalNotificationHandler, AppUtils, SharedLogin).
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;

    public OSNotificationOpenResult(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }
}
