/*
 * Adapts a Nielsen AppSdk to the tracking adaptor base. Initialization either builds a new AppSdk
 * on a background thread from the "appSdkConfig" and "context" params, or adopts one passed in as
 * the "appSdk" param. Once mAppSdk is set, the named actions in execSDKAction and the call*
 * forwarders reach the SDK, and each of them returns early unless the SDK is present and reports
 * itself valid. The opt-out URL and status are read from the SDK and published back as the params
 * "optOutURL" and "isOptedOut". mInitGeneration, guarded by the object's lock, lets
 * unInitializeJavaSDK cancel an SDK whose background construction has not yet finished.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.os.Parcel;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.telvinex.OSMPUtils.voLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class VOOSMPNielsenTrackingAdaptor extends VOOSMPTrackingAdaptorBase {

    private static final String TAG = "@@@VOOSMPNielsenTrackingAdaptor";

    /**
     * Volatile because the construction thread writes it while other threads read it.
     */
    private volatile AppSdk mAppSdk = null;

    /**
     * Bumped by each uninitialize. A construction thread captures it at start and publishes its
     * AppSdk only if the value is unchanged. For example, init captures 0, uninit raises it to 1,
     * and the finished thread sees 0 != 1 and discards its SDK.
     */
    private int mInitGeneration = 0;

    public VOOSMPNielsenTrackingAdaptor() {
        voLog.i(TAG, "Constructing VOOSMPNielsenTrackingAdaptor");
        if (!isNielsenSDKAvailable()) { }
    }

    @Override
    public boolean isSDKAvailable() {
        return isNielsenSDKAvailable();
    }

    @Override
    public boolean initializeJavaSDK() {
        // "initAppSdk" defaults to true, so an absent param means a new SDK is built.
        if (getBooleanParam("initAppSdk", true)) {
            JSONObject appSdkConfig = getJSONParam("appSdkConfig");
            if(appSdkConfig == null) {
                voLog.e(TAG, "appSdkConfig is null, returning false");
                return false;
            }

            Context ctx = getContextParam("context");
            if(ctx == null) {
                voLog.e(TAG, "context is null, returning false");
                return false;
            }
            // Returns before the SDK exists, so true here only means construction has started.
            // Calls made right afterwards can find mAppSdk still null and return early.
            initializeNielsenLibrary(ctx, appSdkConfig);
        }
        else {
            Object appSdk = getParam("appSdk");
            if(appSdk == null) {
                voLog.e(TAG, "Parameter 'initAppSdk' is false, but 'appSdk' is not set, or is null");
                return false;
            }
            // If the param is not an AppSdk, mAppSdk keeps its previous value and false is
            // returned.
            try {
                mAppSdk = (AppSdk)appSdk;
            }
            catch(ClassCastException e)
            {
                voLog.e(TAG, "The value of 'appSdk' is not an AppSdk");
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean unInitializeJavaSDK() {
        // Bumping the generation and clearing the SDK under the same lock the construction thread
        // takes guarantees that a pending construction sees the change before it publishes.
        synchronized (this) {
            mInitGeneration++;
            mAppSdk = null;
        }
        mOptOutUrl = null;
        return true;
    }

    @Override
    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE execSDKAction(String actionName) {
        if (checkAppSdkInvalid()) {
            voLog.i(TAG, "NOT executing " + actionName);
            // Even when uninitialized, a request for the opt-out URL clears both the cached field
            // and the "optOutURL" param, so later reads get null.
            if (actionName.equals("userOptOutURLString")) {
                mOptOutUrl = null;
                setParam("optOutURL", null);
                return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
            }

            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        if (actionName.equals("userOptOutURLString")) {
            voLog.i(TAG, "Calling AppSdk.userOptOutURLString()");
            mOptOutUrl = mAppSdk.userOptOutURLString();
            voLog.i(TAG, "Setting parameter optOutUrl: "+mOptOutUrl);
            setParam("optOutURL", mOptOutUrl);
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        } else if (actionName.equals("setOptOutDialogResult")) {
            setOptOutDialogResult();
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        } else if (actionName.equals("appInBackground")) {
            appInBackground();
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        } else if (actionName.equals("appInForeground")) {
            appInForeground();
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        } else {
            voLog.e(TAG, "Unknown action '" + actionName + "'");
            return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
        }
    }

    /**
     * Passes the "optOutDialogResult" param to userOptOut, then republishes the SDK's resulting
     * status as "isOptedOut". A null or empty result, or a null SDK, leaves "isOptedOut"
     * untouched.
     */
    private void setOptOutDialogResult() {
        final String result = getStringParam("optOutDialogResult");
        if(result == null || result.length() == 0) {
            voLog.e(TAG, "parameter optOutDialogResult is not set, or empty");
            return;
        }

        if(mAppSdk == null) {
            voLog.e(TAG, "mAppSdk is null");
            return;
        }

        voLog.i(TAG, "Current opt-out status: "+mAppSdk.getOptOutStatus());
        voLog.i(TAG, "Calling mAppSdk.userOptOut("+result+")");
        // The userOptOut call sits inside this log message, so deleting the log line would also
        // drop the call.
        voLog.i(TAG, "mAppSdk.userOptOut("+result+") returned "+mAppSdk.userOptOut(result));

        boolean optedOut = mAppSdk.getOptOutStatus();
        voLog.i(TAG, "New opt-out status: "+optedOut);
        setParam("isOptedOut", optedOut);
    }

    private boolean isDebug() {
        final boolean logEnabled = voLog.enablePrintLog();
        voLog.i(TAG, "debug is "+(logEnabled ? "on" : "off"));
        return logEnabled;
    }

    /**
     * Cached opt-out URL. It is filled by the startup event or the "userOptOutURLString" action,
     * and cleared on uninitialize.
     */
    private String mOptOutUrl = null;

    public void initializeNielsenLibrary(final Context appContext, final JSONObject appSdkConfig) {
        voLog.i(TAG, "<<<");

        // Only event code 2001 is acted on. It fills the opt-out URL and status only when no URL
        // is cached yet. Events arriving while mAppSdk is still null, such as those fired from
        // inside the AppSdk constructor before it is published, are ignored.
        final IAppNotifier appSdkListener = new IAppNotifier() {
            @Override
            public void onAppSdkEvent(long timestamp, int eventCode, String description) {

                final String msg = "Timestamp(" + timestamp + "), Code(" + eventCode + "), Description(" + description + ")";
                voLog.i(TAG, "Nielsen AppSdkEvent:" + msg);

                if (mAppSdk != null) {
                    switch (eventCode) {
                        // SDK startup event
                        case 2001:
                            if (mOptOutUrl == null || mOptOutUrl.isEmpty()) {
                                mOptOutUrl = mAppSdk.userOptOutURLString();
                                voLog.i(TAG, "NielsenSDK EVENT_STARTUP, OptOutUrl: " + mOptOutUrl);
                                setParam("optOutURL", mOptOutUrl);
                                final boolean optedOutStatus = mAppSdk.getOptOutStatus();
                                voLog.i(TAG, "Opt-out status: "+optedOutStatus);
                                setParam("isOptedOut", optedOutStatus);
                            }
                            break;
                        default:
                    }
                }
            }
        };

        // The generation is snapshotted under the lock before the thread starts, so any
        // uninitialize after this point invalidates this construction.
        final int generation;
        synchronized (this) {
            generation = mInitGeneration;
        }
        (new Thread() { public void run() {
            voLog.i(TAG, "before initializing Nielsen SDK");
            // The AppSdk constructor runs on the new thread, keeping it off the caller's thread.
            final AppSdk appSdk = new AppSdk(appContext, appSdkConfig, appSdkListener);
            voLog.i(TAG, "after initializing Nielsen SDK");
            // The check and the publish share one lock so an uninitialize cannot slip in between
            // them.
            synchronized (VOOSMPNielsenTrackingAdaptor.this) {
                if (generation != mInitGeneration) {
                    voLog.i(TAG, "uninitialized during construction, discarding Nielsen SDK");
                    return;
                }
                mAppSdk = appSdk;
                // Also stored under "appSdk", the same key the non-building path of
                // initializeJavaSDK reads.
                setParam("appSdk", appSdk);
            }
            voLog.i(TAG, "after setting parameter appSdk");
        }}).start();

        voLog.i(TAG, ">>>");
    }

    /**
     * toString(2) pretty-prints with an indent of 2 and can throw JSONException, which is only
     * logged here.
     */
    private void logCallWithJSON(final String callName, final JSONObject json) {
        try {
            voLog.i(TAG, "Calling "+callName+" with: "+json.toString(2));
        } catch(JSONException e) {
            voLog.e(TAG, "JSONException caught when dumping JSONObject for "+callName+": "+e.getMessage());
        }
    }

    /**
     * Returns true, meaning "skip the call", when the SDK is null or its isValid() is false.
     */
    private boolean checkAppSdkInvalid() {
        if(mAppSdk == null) {
            voLog.e(TAG, "mAppSdk is null!");
            return true;
        }

        if(!mAppSdk.isValid()) {
            voLog.e(TAG, "mAppSdk is not in a valid state!");
            return true;
        }

        return false;
    }

    public void callPlay(Parcel playConfigParcel) {
        if(checkAppSdkInvalid()) return;

        final JSONObject config = getJSONParamWithParcel("playConfig", playConfigParcel, true);
        // A null config aborts before play is called.
        if(config == null) {
            voLog.e(TAG, "playConfig is null");
            return;
        }
        logCallWithJSON("mAppSdk.play(playConfig)", config);
        mAppSdk.play(config);
    }

    public void callLoadMetadata(boolean isAd, Parcel metadataParcel) {
        if(checkAppSdkInvalid()) return;

        // isAd selects the param to read: true reads "adMetadata", false reads "contentMetadata".
        final String paramName = isAd ? "adMetadata" : "contentMetadata";
        final JSONObject metadata = getJSONParamWithParcel(paramName, metadataParcel, true);
        if(metadata == null) {
            voLog.e(TAG, "metadata is null");
            return;
        }
        logCallWithJSON("mAppSdk.loadMetadata("+(isAd ? "ad" : "content")+"Metadata)", metadata);
        mAppSdk.loadMetadata(metadata);
    }

    public void callStop() {
        if(checkAppSdkInvalid()) return;
        voLog.i(TAG, "Calling mAppSdk.stop()");
        mAppSdk.stop();
    }

    public void callEnd() {
        if(checkAppSdkInvalid()) return;
        voLog.i(TAG, "Calling mAppSdk.end()");
        mAppSdk.end();
    }

    public void callSetPlayheadPosition(long currentTimeMS) {
        if(checkAppSdkInvalid()) return;
        voLog.i(TAG, "Calling mAppSdk.setPlayheadPosition("+currentTimeMS+")");
        mAppSdk.setPlayheadPosition(currentTimeMS);
    }

    public void callSendID3(String nielsenString) {
        if(checkAppSdkInvalid()) return;
        voLog.i(TAG, "Calling mAppSdk.sendID3()");
        mAppSdk.sendID3(nielsenString);
    }

    /**
     * Needs the "context" param. execSDKAction calls this unconditionally, while
     * callAppInForeground gates it on "trackFgBg".
     */
    public void appInForeground() {
        if(checkAppSdkInvalid()) return;

        final Context appContext = getContextParam("context");
        if(appContext == null) {
            voLog.e(TAG, "appContext is null");
            return;
        }
        voLog.i(TAG, "Calling mAppSdk.appInForeground()");
        mAppSdk.appInForeground(appContext);
    }

    public void appInBackground() {
        if(checkAppSdkInvalid()) return;

        final Context appContext = getContextParam("context");
        if(appContext == null) {
            voLog.e(TAG, "appContext is null");
            return;
        }
        voLog.i(TAG, "Calling mAppSdk.appInBackground()");
        mAppSdk.appInBackground(appContext);
    }

    /**
     * "trackFgBg" defaults to false, so foreground/background forwarding stays off unless the
     * param is set.
     */
    public void callAppInForeground() {
        if(getBooleanParam("trackFgBg", false)) appInForeground();
    }

    public void callAppInBackground() {
        if(getBooleanParam("trackFgBg", false)) appInBackground();
    }

    /**
     * Passes the Nielsen AppSdk class name and five Google Play services class names to
     * areClassesAvailable under the label "Nielsen", and returns its result.
     */
    private static boolean isNielsenSDKAvailable() {
        boolean rv = areClassesAvailable("Nielsen", Arrays.asList(
                "com.nielsen.app.sdk.AppSdk",
                "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                "com.google.android.gms.common.ConnectionResult",
                "com.google.android.gms.common.GooglePlayServicesUtil",
                "com.google.android.gms.common.GooglePlayServicesRepairableException",
                "com.google.android.gms.common.GooglePlayServicesNotAvailableException"));

        voLog.i(TAG, "returning "+rv);
        return rv;
    }
}
