/*
 * Carries the metadata of one ad as plain fields with getters and setters: identifiers, title,
 * duration, pod position, skip settings, click-through URL and a VPAID flag.
 */
package com.telvinex.OSMPAdMgr;

class VOOSMPAdInfoImpl implements VOOSMPAdInfo {

    private String mId;
    private String mTitle;
    private String mCreativeId;
    private long  mDuration;
    private int     mPodPos;
    private boolean mIsSkippable;
    private long    mSkipoffset;
    private String mClickThroughUrl;
    private boolean mIsVPAID;

    /**
     * Numeric fields start at -1 and strings at null, so a -1 from getAdDuration, getAdPodPos or
     * getSkipoffset means the matching setter has not run. Both flags start false.
     */
    public VOOSMPAdInfoImpl() {
        mId = null;
        mTitle = null;
        mCreativeId = null;
        mDuration = -1;
        mPodPos = -1;
        mIsSkippable = false;
        mSkipoffset = -1;
        mClickThroughUrl = null;
        mIsVPAID = false;
    }

    public String getAdId() {
        return mId;
    }

    public String getAdTitle() {
        return mTitle;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public long getAdDuration() {
        return mDuration;
    }

    public int getAdPodPos() {
        return mPodPos;
    }

    public boolean isSkippable() {
        return mIsSkippable;
    }

    public long getSkipoffset() {
        return mSkipoffset;
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public boolean isVPAID() {
        return mIsVPAID;
    }

    public void setAdId(String strId) {
        mId = strId;
    }

    public void setAdTitle(String strTitle) {
        mTitle = strTitle;
    }

    public void setCreativeId(String strId) {
        mCreativeId = strId;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setAdPodPos(int pos) {
        mPodPos = pos;
    }

    /**
     * Skippability and skip offset are always written together. A call with false still overwrites
     * the stored offset.
     */
    public void setSkippable(boolean bSkippable, long skipoffset) {
        mIsSkippable = bSkippable;
        mSkipoffset = skipoffset;
    }

    public void setClickThroughUrl(String strUrl) {
        mClickThroughUrl = strUrl;
    }

    public void setVPAID(boolean bVPAID) {
        mIsVPAID = bVPAID;
    }
}
