// Stand-in for the Nielsen app SDK (com.nielsen.app.sdk), a measurement service: a plain class written
// from its caller VOOSMPNielsenTrackingAdaptor; the calls it takes are recorded in AppSdk.calls.
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSdk {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final JSONObject mConfig;
    private final IAppNotifier mNotifier;
    private boolean mOptedOut;

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        mConfig = config;
        mNotifier = notifier;
        calls.add("AppSdk " + config);
    }

    /** Valid once it has a configuration to measure under. */
    public boolean isValid() {
        return mConfig != null;
    }

    /** No opt-out page stands behind the stand-in. */
    public String userOptOutURLString() {
        return "about:blank";
    }

    public boolean getOptOutStatus() {
        return mOptedOut;
    }

    /** Takes the answer of the opt-out page: one ending in "0" opts back in, any other opts out. */
    public boolean userOptOut(String result) {
        calls.add("userOptOut " + result);
        if (result == null || result.isEmpty()) return false;
        mOptedOut = !result.endsWith("0");
        return true;
    }

    /**
     * These calls are only recorded: nothing is measured or sent, and the notifier is never
     * called.
     */
    public void play(JSONObject playConfig) { calls.add("play " + playConfig); }
    public void loadMetadata(JSONObject metadata) { calls.add("loadMetadata " + metadata); }
    public void stop() { calls.add("stop"); }
    public void end() { calls.add("end"); }
    public void setPlayheadPosition(long position) { calls.add("setPlayheadPosition " + position); }
    public void sendID3(String id3) { calls.add("sendID3 " + id3); }
    public void appInForeground(Context context) { calls.add("appInForeground"); }
    public void appInBackground(Context context) { calls.add("appInBackground"); }
}
