// Stand-in for the OneSignal 3.x push SDK (com.onesignal), a messaging service: a plain class written from
// its callers (App, OneSignalNotificationHandler, AppUtils, SharedLogin).
package com.onesignal;

public class OSNotificationPayload {
    public String title;
    public String body;

    public OSNotificationPayload(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
