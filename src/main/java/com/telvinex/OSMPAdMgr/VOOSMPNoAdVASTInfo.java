package com.telvinex.OSMPAdMgr;

/**
 * Sent with VO_OSMP_AD_EVENT_NO_AD_VAST.
 */
public interface VOOSMPNoAdVASTInfo extends VOOSMPAdEventInfo {
    /**
     * The VAST address that returned no ad.
     */
    String getNoAdVASTUrl();
}
