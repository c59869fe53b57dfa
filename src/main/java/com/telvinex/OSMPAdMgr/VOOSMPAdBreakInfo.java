package com.telvinex.OSMPAdMgr;

/**
 * Sent with VO_OSMP_AD_EVENT_AD_BREAK_START.
 */
public interface VOOSMPAdBreakInfo extends VOOSMPAdEventInfo {
    /**
     * These three flags give the break's position relative to the content.
     */
    boolean isPreroll();

    boolean isMidroll();

    boolean isPostroll();

    boolean hasAdPod();

    int getNumStandaloneAd();
}
