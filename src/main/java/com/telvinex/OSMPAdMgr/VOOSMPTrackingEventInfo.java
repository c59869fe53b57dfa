package com.telvinex.OSMPAdMgr;

/**
 * Information passed with a tracking event to VOOSMPTrackingEventListener.onTrackingEvent.
 * Numeric fields an event does not carry are -1, strings null.
 */
public interface VOOSMPTrackingEventInfo {
    VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID getType();

    /**
     * The is... methods below are read from this event.
     */
    int getFlags();

    boolean isAd();

    boolean isPreroll();

    boolean isMidroll();

    boolean isPostroll();

    boolean isPeriodStart();

    boolean isPeriodEnd();

    boolean isVideoStart();

    boolean isVideoEnd();

    boolean isContentStart();

    boolean isContentEnd();

    boolean isAdBreakStart();

    boolean isAdBreakEnd();

    boolean isPrerollStart();

    boolean isPrerollEnd();

    boolean isMidrollStart();

    boolean isMidrollEnd();

    boolean isPostrollStart();

    boolean isPostrollEnd();

    boolean isContentToContent();

    boolean isLive();

    /**
     * Carried by position-reached events, otherwise -1.
     */
    long getTriggerReachedPosition();

    /**
     * Carried by percentage-viewed events, otherwise -1.
     */
    double getTriggerViewedPercentage();

    long getDuration();

    long getCurrPos();

    long getAdPos();

    long getContentPos();

    long getSeekTarget();

    boolean isAdSkipped();

    String getAssetUrl();

    String getAdId();

    String getCreativeId();

    /**
     * -1 when the event carries no VAST error.
     */
    int getVASTErrorCode();

    String getVASTTrackingUrl();

    int getPartNumber();

    int getTotalParts();

    int getOpenCompleteStatus();
}
