package com.telvinex.OSMPAdMgr;

import android.util.Log;

import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.HeartbeatDelegate;

/**
 * Extends the Adobe heartbeat delegate for error handling
 */
public class VOOSMPHeartbeatDelegate extends HeartbeatDelegate {
    private static final String LOG_TAG = "[HeartbeatSample]::"+ VOOSMPHeartbeatDelegate.class.getSimpleName();
    /**
     *
     * onError delegate. Logs the reported error.
     *
     * @param error Error information indicating the specific error details
     */
    public void onError(ErrorInfo error) {
        // Only logs at debug level; the error is not propagated, so heartbeat failures do not
        // interrupt playback.
        Log.d(LOG_TAG, "ERROR: "+error.getMessage() +" | "+error.getDetails());
    }

}
