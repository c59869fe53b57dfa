package com.telvinex.OSMPAdMgr;

/**
 * Sent with VO_OSMP_AD_EVENT_AD_CUE_POINTS: the start times of the ad breaks.
 */
public interface VOOSMPAdCuePointsInfo extends VOOSMPAdEventInfo {
    /**
     * One start time per ad break.
     */
    float[] getAdCuePoints();
}
