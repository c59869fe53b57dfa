package com.telvinex.OSMPAdMgr;

import android.util.Log;

import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate;

/**
 * Extends the Adobe heartbeat plugin delegate for error handling
 */
public class VOOSMPAdobeHeartbeatPluginDelegate extends AdobeHeartbeatPluginDelegate {
    private static final String LOG_TAG = "[HeartbeatSample]::"+ VOOSMPAdobeHeartbeatPluginDelegate.class.getSimpleName();
    /**
     *
     * Plugin onError delegate. Logs the reported error.
     *
     * @param error Error information indicating the specific error details
     */
    public void onError(ErrorInfo error) {
        // Only logs at debug level; the error is not rethrown or passed on, so playback continues
        // unaffected by heartbeat plugin failures.
        Log.d(LOG_TAG, "ERROR: "+error.getMessage() +" | "+error.getDetails());
    }

}
