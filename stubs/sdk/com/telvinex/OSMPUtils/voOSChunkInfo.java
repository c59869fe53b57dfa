// Stand-in for the player SDK's chunk event payload (com.telvinex.OSMPUtils.voOSChunkInfo), written from
// its caller MinervaPlayerImpl.logEvent.
package com.telvinex.OSMPUtils;

public class voOSChunkInfo {
    private final long mPeriodSequenceNumber;
    private final String mUrl;
    private final long mStartTime;
    private final long mDuration;

    public voOSChunkInfo(long periodSequenceNumber, String url, long startTime, long duration) {
        mPeriodSequenceNumber = periodSequenceNumber;
        mUrl = url;
        mStartTime = startTime;
        mDuration = duration;
    }

    public long PeriodSequenceNumber() { return mPeriodSequenceNumber; }
    public String Url() { return mUrl; }
    public long StartTime() { return mStartTime; }
    public long Duration() { return mDuration; }
}
