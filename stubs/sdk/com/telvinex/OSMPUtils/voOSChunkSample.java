// Stand-in for the player SDK's chunk sample payload (com.telvinex.OSMPUtils.voOSChunkSample), written
// from its caller MinervaPlayerImpl.logEvent.
package com.telvinex.OSMPUtils;

public class voOSChunkSample {
    private final long mPeriodSequenceNumber;
    private final long mChunkStartTime;
    private final long mSampleTime;

    public voOSChunkSample(long periodSequenceNumber, long chunkStartTime, long sampleTime) {
        mPeriodSequenceNumber = periodSequenceNumber;
        mChunkStartTime = chunkStartTime;
        mSampleTime = sampleTime;
    }

    public long getPeriodSequenceNumber() { return mPeriodSequenceNumber; }
    public long getChunkStartTime() { return mChunkStartTime; }
    public long getSampleTime() { return mSampleTime; }
}
