/*
 * Tracking adaptor whose SDK work happens in native code: execSDKAction hands the two supported
 * action names, with the native context, to nativeExecSDKAction, and initializeJavaSDK reuses that
 * path with "notifyInit", so initialization succeeds only when the native result maps to
 * VO_OSMP_AD_ERR_NONE.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_RETURN_CODE;
import com.telvinex.OSMPUtils.voLog;

public class VOOSMPDWTrackingAdaptor extends VOOSMPTrackingAdaptorBase {
    private static final String TAG = "@@@VOOSMPDWTrackingAdaptor";

    public VOOSMPDWTrackingAdaptor() {
        voLog.i(TAG, "Constructing VOOSMPDWTrackingAdaptor");
    }

    @Override
    public VO_OSMP_AD_RETURN_CODE execSDKAction(String action) {
        switch (action) {
            case "sendEvent":
            case "notifyInit":
                voLog.i(TAG, "Calling nativeExecSDKAction("+action+")");
                // The native long is narrowed to int before valueOf maps it to a return code.
                return VO_OSMP_AD_RETURN_CODE.valueOf((int) nativeExecSDKAction(getNativeContext(), action));
            default:
		}
		// unknown or unimplemented action
		voLog.e(TAG, "Unknown action '" + action + "'");
		// Every other action, including other "notify..." names, ends here with
		// VO_OSMP_AD_ERR_UNKNOWN.
		return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNKNOWN;
	}

    @Override
    public boolean initializeJavaSDK() {
		// Initialization is done by the native notifyInit action.
	    return (this.execSDKAction("notifyInit") == VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE);
    }

    private boolean isDebug() {
        boolean debug = voLog.enablePrintLog();
        voLog.i(TAG, "debug is "+((debug) ? "on" : "off"));
        return debug;
    }

    private native long nativeExecSDKAction(long nativeContext, String action);
}
