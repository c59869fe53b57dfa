// Stand-in for the OneSignal 3.x push SDK (com.onesignal), a messaging service: a plain class written from
// its callers (App, OneSignalNotificationHandler, AppUtils, SharedLogin).
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Keeps the settings and the opened-notification handler given at init, the subscription, the email
 * and the tags sent. No push service stands behind it: deliverOpenedNotification hands a notification
 * to the handler as if the user had opened it.
 */
public class OneSignal {

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface ChangeTagsUpdateHandler {
        void onSuccess(JSONObject tags);

        void onFailure(SendTagsError error);
    }

    public static class SendTagsError {
        private final String mMessage;

        SendTagsError(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public static class Builder {
        private final Context mContext;
        private OSInFocusDisplayOption mDisplayOption;
        private NotificationOpenedHandler mOpenedHandler;
        private boolean mUnsubscribeWhenDisabled;

        Builder(Context context) {
            mContext = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            mDisplayOption = option;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            mOpenedHandler = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            mUnsubscribeWhenDisabled = set;
            return this;
        }

        /**
         * Only keeps this builder for sendTags and deliverOpenedNotification, and no device
         * registers for push.
         */
        public void init() {
            sBuilder = this;
        }
    }

    private static Builder sBuilder;
    private static boolean sSubscribed = true;
    private static String sEmail;
    private static final JSONObject sTags = new JSONObject();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void setSubscription(boolean enable) {
        sSubscribed = enable;
    }

    public static boolean isSubscribed() {
        return sSubscribed;
    }

    public static void setEmail(String email) {
        sEmail = email;
    }

    /**
     * Tags are merged into a local copy and the handler is called at once, while OneSignal sends
     * them to its server.
     */
    public static void sendTags(JSONObject tags, ChangeTagsUpdateHandler handler) {
        if (sBuilder == null) {
            if (handler != null) handler.onFailure(new SendTagsError("OneSignal.init() was not called"));
            return;
        }
        try {
            for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sTags.put(key, tags.get(key));
            }
        } catch (JSONException e) {
            if (handler != null) handler.onFailure(new SendTagsError(e.getMessage()));
            return;
        }
        if (handler != null) handler.onSuccess(getTags());
    }

    public static JSONObject getTags() {
        try {
            return new JSONObject(sTags.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Hands an opened notification to the handler given at init; false when there is none. */
    public static boolean deliverOpenedNotification(String title, String body) {
        if (sBuilder == null || sBuilder.mOpenedHandler == null) {
            return false;
        }
        OSNotificationPayload payload = new OSNotificationPayload(title, body);
        sBuilder.mOpenedHandler.notificationOpened(new OSNotificationOpenResult(
                new OSNotification(payload), new OSNotificationAction(OSNotificationAction.ActionType.Opened)));
        return true;
    }
}
