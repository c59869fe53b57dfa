/*
 * Holds the details of one ad tracking event: its event type, a bit set of flags, and values such
 * as positions, duration, ids, URLs and VAST error data. A producer fills it through the setters,
 * and readers query it through the getters and boolean predicates. Most predicates test flag bits.
 * The start and end predicates also require the event type to be START or END. Numeric fields
 * start at -1 and strings at null, so a field that was never set reads back as that sentinel.
 */
package com.telvinex.OSMPAdMgr;

class VOOSMPTrackingEventInfoImpl implements VOOSMPTrackingEventInfo {
    private static final String TAG = "@@@VOOSMPTrackingEventInfoImpl";
    /**
     * Starts as the MAX id, which valueOf in the listener enum also returns for an unknown id.
     * Until setType is called, every start or end predicate returns false.
     */
    private VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID mType = VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID.VO_OSMP_TRACKING_EVENT_ID_MAX;
    /**
     * Bit set built from VOTrackingEventFlagsType values. It only grows, because setFlag ORs bits
     * in and nothing clears them.
     */
    private int mFlags = 0;
    /**
     * A value of -1 here and in the fields below means the value was not supplied for this event.
     */
    private long mTriggerReachedPosition = -1;//VO_OSMP_TRACKING_EVENT_REACHED_AD_POSITION_MS
    private double mTriggerViewedPercentage = -1;//VO_OSMP_TRACKING_EVENT_VIEWED_AD_DURATION_PCT
    private long mDuration = -1;//all events
    private long mCurrPos = -1;//for seek only
    private long mAdPos = -1;//AD position
    private long mContentPos = -1;//Content position
    private long mSeekTarget = -1;//for seek only
    private boolean mIsAdSkipped = false;//for skip ad only
    private String mAssetUrl = null;//for constructor and Open Complete events.
    private String mAdId = null;//for all events
    private String mCreativeId = null;//for all events
	/*for VAST tracking error*/
    private int mVASTErrorCode = -1;//for all events
    private String mVASTTrackingUrl = null;//for all events
    private int mPartNumber = -1; //for configurator
    private int mTotalParts = -1; //for configurator
    private int mOpenCompleteStatus = -1; //for configurator
	
    /**
     * Each constant except TEF_NONE is a distinct single bit, so several can be ORed into mFlags
     * at once, for example 0x001 | 0x004 = 0x005 for an ad in a midroll.
     */
    private enum VOTrackingEventFlagsType {
        TEF_NONE(0x000),
        TEF_AD(0x001),
        TEF_PREROLL(0x002),
        TEF_MIDROLL(0x004),
        TEF_POSTROLL(0x008),
        TEF_SE_PERIOD(0x010),
        TEF_SE_AD_BREAK(0x020),
        TEF_SE_VIDEO(0x040),
        TEF_SE_CONTENT(0x080),
        TEF_SE_CONTENT_TO_CONTENT(0x100),
        TEF_LIVE(0x200);

        public int getValue() {
            return mValue;
        }

        private int mValue = 0;

        private VOTrackingEventFlagsType(int value) {
            mValue = value;
        }
    }

    public VOOSMPTrackingEventInfoImpl() {
    }

    public VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID getType() {
        return mType;
    }

    /**
     * True when any bit of the mask is set in mFlags. Because TEF_NONE has no bits, the test is
     * always false for it.
     */
    private boolean hasFlag(VOTrackingEventFlagsType flagType) {
        return (mFlags & flagType.getValue()) != 0;
    }

    public int getFlags() {
        return mFlags;
    }

    public boolean isAd() {
        return hasFlag(VOTrackingEventFlagsType.TEF_AD);
    }

    public boolean isPreroll() {
        return hasFlag(VOTrackingEventFlagsType.TEF_PREROLL);
    }

    public boolean isMidroll() {
        return hasFlag(VOTrackingEventFlagsType.TEF_MIDROLL);
    }

    public boolean isPostroll() {
        return hasFlag(VOTrackingEventFlagsType.TEF_POSTROLL);
    }

    private boolean isStartEvent() {
        return (mType == VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID.VO_OSMP_TRACKING_EVENT_START);
    }

    private boolean isEndEvent() {
        return (mType == VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID.VO_OSMP_TRACKING_EVENT_END);
    }

    /**
     * Requires both the START event type and the period bit. A START event without TEF_SE_PERIOD
     * therefore reports no period start.
     */
    public boolean isPeriodStart() {
        return isStartEvent() && hasFlag(VOTrackingEventFlagsType.TEF_SE_PERIOD);
    }

    public boolean isPeriodEnd() {
        return isEndEvent() && hasFlag(VOTrackingEventFlagsType.TEF_SE_PERIOD);
    }

    /**
     * Builds on isPeriodStart, so the video bit alone is not enough. For example, type START with
     * flags 0x040 gives false, while flags 0x050 (0x010 | 0x040) give true.
     */
    public boolean isVideoStart() {
        return isPeriodStart() && hasFlag(VOTrackingEventFlagsType.TEF_SE_VIDEO);
    }

    public boolean isVideoEnd() {
        return isPeriodEnd() && hasFlag(VOTrackingEventFlagsType.TEF_SE_VIDEO);
    }

    public boolean isContentStart() {
        return isPeriodStart() && hasFlag(VOTrackingEventFlagsType.TEF_SE_CONTENT);
    }

    public boolean isContentEnd() {
        return isPeriodEnd() && hasFlag(VOTrackingEventFlagsType.TEF_SE_CONTENT);
    }

    public boolean isAdBreakStart() {
        return isPeriodStart() && hasFlag(VOTrackingEventFlagsType.TEF_SE_AD_BREAK);
    }

    public boolean isAdBreakEnd() {
        return isPeriodEnd() && hasFlag(VOTrackingEventFlagsType.TEF_SE_AD_BREAK);
    }

    /**
     * Chains three checks. With type START and flags 0x032 (preroll 0x002, period 0x010, ad break
     * 0x020), isPeriodStart, isAdBreakStart and isPreroll all pass, so the result is true. With
     * type END and the same flags, the result is false.
     */
    public boolean isPrerollStart() {
        return isAdBreakStart() && isPreroll();
    }

    public boolean isPrerollEnd() {
        return isAdBreakEnd() && isPreroll();
    }

    public boolean isMidrollStart() {
        return isAdBreakStart() && isMidroll();
    }

    public boolean isMidrollEnd() {
        return isAdBreakEnd() && isMidroll();
    }

    public boolean isPostrollStart() {
        return isAdBreakStart() && isPostroll();
    }

    public boolean isPostrollEnd() {
        return isAdBreakEnd() && isPostroll();
    }

    /**
     * Unlike the start and end predicates, this one ignores the event type and looks only at the
     * flag bit.
     */
    public boolean isContentToContent() {
        return hasFlag(VOTrackingEventFlagsType.TEF_SE_CONTENT_TO_CONTENT);
    }

    /**
     * Also independent of the event type.
     */
    public boolean isLive() {
        return hasFlag(VOTrackingEventFlagsType.TEF_LIVE);
    }

    public long getTriggerReachedPosition() {
        return mTriggerReachedPosition;
    }

    public double getTriggerViewedPercentage() {
        return mTriggerViewedPercentage;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrPos() {
        return mCurrPos;
    }

    public long getAdPos() {
        return mAdPos;
    }

    public long getContentPos() {
        return mContentPos;
    }

    public long getSeekTarget() {
        return mSeekTarget;
    }

    public boolean isAdSkipped() {
        return mIsAdSkipped;
    }

    public String getAssetUrl() {
        return mAssetUrl;
    }

    public String getAdId() {
        return mAdId;
    }

    public String getCreativeId() {
        return mCreativeId;
    }
	
	/*for VAST tracking error*/
    public int getVASTErrorCode() {
        return mVASTErrorCode;
    }

    public String getVASTTrackingUrl() {
        return mVASTTrackingUrl;
    }
    
    public int getPartNumber() {
        return mPartNumber;
    }
    
    public int getTotalParts() {
        return mTotalParts;
    }
    
    public int getOpenCompleteStatus() {
    	return mOpenCompleteStatus;
    }
	
    /**
     * Changing the type after flags are set changes which start and end predicates report true,
     * because the flags themselves are kept.
     */
    public void setType(VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID type) {
        mType = type;
    }

    /**
     * Adds bits without clearing earlier ones, so repeated calls accumulate: setFlag(0x002) then
     * setFlag(0x010) leaves 0x012. Bits outside the enum are stored and returned by getFlags, but
     * no predicate tests them.
     */
    public void setFlag(int flag) {
        mFlags |= flag;
    }

    public void setTriggerReachedPosition(long pos) {
        mTriggerReachedPosition = pos;
    }

    /**
     * Stored as a double, unlike the millisecond position fields, which are longs.
     */
    public void setTriggerViewedPercentage(double percentage) {
        mTriggerViewedPercentage = percentage;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setCurrPos(long position) {
        mCurrPos = position;
    }

    public void setAdPos(long position) {
        mAdPos = position;
    }

    public void setContentPos(long position) {
        mContentPos = position;
    }

    /**
     * Together with setCurrPos, holds the seek's start and target positions. Both stay -1 unless
     * the producer sets them.
     */
    public void setSeekTarget(long position) {
        mSeekTarget = position;
    }

    public void setIsAdSkipped(boolean adSkipped) {
        mIsAdSkipped = adSkipped;
    }

    public void setAssetUrl(String str) {
        mAssetUrl = str;
    }

    public void setAdId(String str) {
        mAdId = str;
    }

    public void setCreativeId(String str) {
        mCreativeId = str;
    }
	
    public void setVASTErrorCode(int errCode) {
        mVASTErrorCode = errCode;
    }

    public void setVASTTrackingUrl(String url) {
        mVASTTrackingUrl = url;
    }
    
    public void setPartNumber(int partNumber){
    	mPartNumber = partNumber;
    }
    
    public void setTotalParts(int totalParts){
    	mTotalParts = totalParts;
    }
    
    /**
     * Like the other setters, this stores the value as given, without any range check. The -1
     * default stays until a caller sets it.
     */
    public void setOpenCompleteStatus(int openCompleteStatus){
    	mOpenCompleteStatus = openCompleteStatus;
    }
}
