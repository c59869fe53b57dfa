/*
 * Static front for push notifications that holds one shared handler. setImpl installs it; init
 * turns the policy name into a policy, loads up to two implementation classes by name, and, if a
 * handler is set by then, initializes it and attaches the listener. The remaining methods forward
 * to the handler and do nothing while none is set.
 */
package com.vallenex.android.pushnotifications;

import android.content.Context;

import org.json.JSONObject;

public class PushNotifications {
    public final static String TAG = "DebugPushNotifications";
    private static final String ONESIGNAL_PUSH_NOTIFICATIONS_IMPL = "com.vallenex.lib.pushnotifications.OneSignalPushNotificationsHandler";
    private static final String AMAZON_PUSH_NOTIFICATIONS_IMPL = "com.vallenex.amazon.ADMMessageUtils";
    /**
     * Shared by every static method; null until setImpl stores a handler.
     */
    private static PushNotificationsHandler impl;

    public static void init(Context context, String onBackgroundPolicyName, PushNotificationsListener listener) {
        // Turns the configured name into a policy through getPolicyFromConfig before delegating.
        PushNotificationsOnBackgroundPolicy onBackgroundPolicy = PushNotificationsOnBackgroundPolicy.getPolicyFromConfig(onBackgroundPolicyName);
        init(context, onBackgroundPolicy, listener);
    }

    /**
     * The first class name is always loaded, the second only when no handler is set afterwards;
     * Class.forName also initializes a class it finds.
     */
    public static void init(Context context, PushNotificationsOnBackgroundPolicy onBackgroundPolicy, PushNotificationsListener listener) {

        // Check whether the OneSignal implementation is available
        try {
            Class.forName(ONESIGNAL_PUSH_NOTIFICATIONS_IMPL);
        } catch (ClassNotFoundException e) {
            // A missing class leaves a handler set earlier in place.
        }

        // Otherwise, if there is no impl, check whether the Amazon implementation is available
        if (impl == null) {
            try {
                Class.forName(AMAZON_PUSH_NOTIFICATIONS_IMPL);
            } catch (ClassNotFoundException e) {}
        }

        // If we have impl, then init notifications and set listener
        if (impl != null) {
            // The handler gets its context and policy before the listener is attached.
            impl.init(context, onBackgroundPolicy);
            impl.setListener(listener);
        }
    }

    /**
     * True once any non-null handler has been set, even if init never ran.
     */
    public static boolean isInitialized() {
        return impl != null;
    }

    /**
     * Replaces any earlier handler; passing null makes the forwarding methods no-ops again.
     */
    public static void setImpl(PushNotificationsHandler handler) {
        impl = handler;
    }

    public static void sendTags(JSONObject keyValuePairs) {
        if ( impl != null)
            impl.sendTags(keyValuePairs);
    }

    public static void logout() {
        if (impl != null)
            impl.logout();
    }

    public static void subscribe() {
        if (impl != null)
            impl.subscribe();
    }

    public static void unsubscribe() {
        if (impl != null)
            impl.unsubscribe();
    }

    public static void setEmail(String email) {
        if (impl != null)
            impl.setEmail(email);
    }

}
