package com.telvinex.OSMPAdMgr;

import android.util.Log;

import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginDelegate;

/**
 * Adobe Analytics plugin delegate that logs reported errors
 */
public class VOOSMPAdobeAnalyticsPluginDelegate extends AdobeAnalyticsPluginDelegate
{
    /**
     * Log tag used to differentiate the various log messages in android debug console
     */
    private static final String LOG_TAG = "[HeartbeatSample]::" + VOOSMPAdobeAnalyticsPluginDelegate.class.getSimpleName();

    /**
     * Called to notify an error. All errors are logged to LogCat
     * @param oErrorInfo ErrorInfo Object containing the error message
     */
    public void onError(ErrorInfo oErrorInfo)
    {
        // getMessage and getDetails are joined with " | " and logged at debug level only, so
        // nothing here stops or retries tracking.
        Log.d(LOG_TAG, "ERROR: " + oErrorInfo.getMessage() + " | " + oErrorInfo.getDetails());
    }

}
