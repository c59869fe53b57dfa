/*
 * Checks profile set and get requests, picks the user id to send and passes them to
 * NetworkManager. Get results arrive later on a Handler and are forwarded to the caller's
 * listener. Configuration decides whether the plain or the encoded user id is used.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

/**
 * This class implements Profile
 * Sets and gets specific profile data for user, uses ProfileNetworkService
 */
public class Profile {
    private static final String TAG = Profile.class.getSimpleName();

    private Context context;
    private Configuration configuration;

    public Profile(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A null or empty userId falls back to the configured id, the encoded one when
     * getEncodeUserId() is true; for example, an empty userId with encoding on sends
     * getUserIdEncoded(). OK means the id was non-empty and InputValidator passed. The false that
     * NetworkManager.profileSet returns when logged out is not checked, so OK can still come back
     * then.
     */
    Monitor.Status set(String key, String value, Monitor.ProfileSetType setType, Monitor.ProfileDataType dataType, Monitor.ProfilePrivacyType privacyType, String userId) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                "key:" + key, "value:" + value, "setType:" + setType, "dataType:" + dataType, "privacyType:" + privacyType);
        boolean useEncodedUserId = false;
        String userIdToUse = userId;
        if (TextUtils.isEmpty(userId)) {
            // When there is no userId passed, use preconfigured userId to send
            useEncodedUserId = configuration.getEncodeUserId();
            userIdToUse = useEncodedUserId ? configuration.getUserIdEncoded() : configuration.getUserId();
        }

        boolean succeeded = false;
        if (!TextUtils.isEmpty(userIdToUse) && InputValidator.profileSet(key, value, setType, dataType, privacyType)) {
            String appId = configuration.getAppId();
            NetworkManager.profileSet(context, key, value, setType, dataType, privacyType, userIdToUse, appId);
            succeeded = true;
        } else
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "key:" + key, "value:" + value, "setType:" + setType, "dataType:" + dataType, "privacyType:" + privacyType);

        return succeeded ? Monitor.Status.OK : Monitor.Status.ERROR;
    }

    /**
     * Always sends the configured user id, never one from the caller. new Handler() binds to the
     * calling thread's Looper, so this must run on a thread that has one, and the listener is
     * called on that thread. A reply whose obj is not a ProfileGetResponse is dropped without
     * calling the listener, and response.success chooses between onSuccess and onError.
     */
    Monitor.Status get(String key, Monitor.OnProfileGetListener listener) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "key:" + key);
        String userIdToUse = configuration.getEncodeUserId() ? configuration.getUserIdEncoded() : configuration.getUserId();
        String appId = configuration.getAppId();
        boolean succeeded = false;
        if (!TextUtils.isEmpty(userIdToUse) && InputValidator.profileGet(key, listener)) {
            NetworkManager.profileGet(context, key, userIdToUse, appId, new Messenger(new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (msg.obj != null && msg.obj instanceof Monitor.ProfileGetResponse) {
                        Monitor.ProfileGetResponse response = (Monitor.ProfileGetResponse) msg.obj;
                        if (response.success) {
                            listener.onSuccess(response);
                        } else {
                            listener.onError();
                        }
                    }
                }
            }));
            succeeded = true;
        } else
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "key:" + key, listener == null ? "listener: null" : "listener");

        return succeeded ? Monitor.Status.OK : Monitor.Status.ERROR;
    }
}
