// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long mCurrentTimeMs;
    private final long mDurationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        mCurrentTimeMs = currentTimeMs;
        mDurationMs = durationMs;
    }
}
