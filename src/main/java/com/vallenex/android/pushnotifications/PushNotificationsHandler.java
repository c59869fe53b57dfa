/*
 * Base for push handlers that stores a listener and a background policy, which defaults to SHOW.
 * The two-argument init sets up the shared cache, then runs the subclass's init, and stores the
 * policy last; two synchronized queries read that policy.
 */
package com.vallenex.android.pushnotifications;

import android.content.Context;

import org.json.JSONObject;

public abstract  class PushNotificationsHandler {
    protected PushNotificationsListener listener;
    protected PushNotificationsOnBackgroundPolicy pushNotificationsBackgroundPolicy;

    public PushNotificationsHandler() {
        pushNotificationsBackgroundPolicy = PushNotificationsOnBackgroundPolicy.SHOW;
    }

    /**
     * Because the policy is stored last, the queries still return the earlier policy (SHOW on the
     * first call) while the subclass's init runs.
     */
    public void init(Context context, PushNotificationsOnBackgroundPolicy onBackgroundPolicy) {
        PushNotificationsCache.getInstance().init(context);
        init(context);
        pushNotificationsBackgroundPolicy = onBackgroundPolicy;
    }

    public void setListener(PushNotificationsListener listener) {
        this.listener = listener;
    }

    // Intended to override
    public abstract void init(Context context);

    /**
     * Each query is true only for its own policy value, so a policy that is neither value makes
     * both return false.
     */
    public synchronized boolean shouldShowNotificationWhenOnBackground() {
        return pushNotificationsBackgroundPolicy == PushNotificationsOnBackgroundPolicy.SHOW;
    }

    public synchronized boolean shouldShowNotificationOnNextLaunch() {
        return pushNotificationsBackgroundPolicy == PushNotificationsOnBackgroundPolicy.SHOW_ON_NEXT_LAUNCH;
    }

    public abstract void sendTags(JSONObject keyValuePairs);
    public abstract void logout();
    public abstract void subscribe();
    public abstract void unsubscribe();
    public abstract void setEmail(String email);
}
