package com.telvinex.OSMPAdMgr;

/**
 * Sent with VO_OSMP_AD_EVENT_AD_START. Durations and offsets are in milliseconds.
 */
public interface VOOSMPAdInfo extends VOOSMPAdEventInfo {
    String getAdId();

    String getAdTitle();

    String getCreativeId();

    long getAdDuration();

    int getAdPodPos();

    boolean isSkippable();

    /**
     * In milliseconds, like the duration. Read it together with isSkippable.
     */
    long getSkipoffset();

    String getClickThroughUrl();

    boolean isVPAID();
}
