package com.telvinex.OSMPAdMgr;

/**
 * Sent with VO_OSMP_AD_EVENT_AD_POD_START.
 */
public interface VOOSMPAdPodInfo extends VOOSMPAdEventInfo {
    /** Position of the pod in its ad break. */
    int getPosition();
}
