/*
 * Application subclass that wires process-wide services and builds the session. On creation it
 * makes the remote control key mapper, starts the OneSignal SDK with OneSignalNotificationHandler
 * as the open handler, and then notifies TokTvWrapper. The wrapper is notified again on
 * termination. createSession decides the device type and feature set that ItvSession is built
 * with. getInstance gives other classes typed access to the same application object.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.app.Activity;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.PlayerFeatures;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;
import com.onesignal.OneSignal;

import java.util.Collection;
import java.util.HashSet;

public class App extends ItvFusionApp {

    private static final String TAG = "App";

    /**
     * Title and body of the most recently opened notification, written by
     * OneSignalNotificationHandler. It stays null until a notification is opened in this process.
     */
    public static Pair<String, String> oneSignalMessageData;

    public RCMapper remoteControlKeysMapper;

    @Override
    public void onCreate() {
        super.onCreate();

        remoteControlKeysMapper = new RCMapper(getApplicationContext());
        // Notifications that arrive while the app is in the foreground are still shown as system
        // notifications. The subscription is dropped when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new OneSignalNotificationHandler())
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        TokTvWrapper.onApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        TokTvWrapper.onApplicationTerminate(this);
    }

    @Override
    protected ItvSession createSession() {
        final boolean isTablet = getResources().getBoolean(R.bool.tablet);
        Collection<ServicePackage.Feature> features = new HashSet<>();

        // CAST is added only when the resource holds a non-empty receiver id. The id is stored on
        // the enum constant itself, which is one shared instance for the whole process.
        String cast_app_id = getString(R.string.cast_app_id);
        if (!TextUtils.isEmpty(cast_app_id)) {
            ServicePackage.Feature.CAST.setParameter(cast_app_id);
            features.add(ServicePackage.Feature.CAST);
        }
        // BRANDING, MXRECOMMENDATIONS and PURCHASE_ALLOWED are always added. APP_LIBRARY depends
        // on a boolean resource.
        features.add(ServicePackage.Feature.BRANDING);
        features.add(ServicePackage.Feature.MXRECOMMENDATIONS);

        if (getResources().getBoolean(R.bool.enable_app_library)) {
            features.add(ServicePackage.Feature.APP_LIBRARY);
        }

        features.add(ServicePackage.Feature.PURCHASE_ALLOWED);

        // The tablet boolean resource alone decides the device type reported to the session.
        DeviceFollowData.DeviceType type = isTablet ? DeviceFollowData.DeviceType.TABLET : DeviceFollowData.DeviceType.PHONE;
        return new ItvSession(this, type, features, false, new CasIdProvider());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Logs each activity start before handing it to the superclass.
        ItvLog.i(TAG, "Starting activity for app '%s', version: %s, package name: %s, activity: %s",
                getString(R.string.app_name),
                "2.5.0-10235_7a53fb6f2",
                getPackageName(),
                activity.getClass().getSimpleName());
        super.onActivityStarted(activity);
    }

    public static App getInstance() {
        // The cast assumes the running application object is an App, and throws ClassCastException
        // if it is not.
        return (App) ItvFusionApp.getInstance();
    }

    @Override
    public void initPlayerFeatures() {
        // The superclass setup runs before the player's native libraries are loaded.
        super.initPlayerFeatures();
        PlayerFeatures.loadNativeLibs();
    }

}
