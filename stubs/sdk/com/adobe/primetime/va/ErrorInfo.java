// Stand-in for the Adobe video heartbeat SDK (com.adobe.primetime.*), an analytics service: a plain class
// written from its callers in com.telvinex.OSMPAdMgr (VOOSMPAdobeHBTrackingController and its delegates).
package com.adobe.primetime.va;

public class ErrorInfo {
    private final String mMessage;
    private final String mDetails;

    public ErrorInfo(String message, String details) {
        mMessage = message;
        mDetails = details;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }
}
