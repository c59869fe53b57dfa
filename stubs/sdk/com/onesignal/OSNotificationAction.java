// Stand-in for the OneSignal 3.x push SDK (com.onesignal), a messaging service: a plain class written from
// its callers (App, OneSignalNotificationHandler, AppUtils, SharedLogin).
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;

    public OSNotificationAction(ActionType type) {
        this.type = type;
    }
}
