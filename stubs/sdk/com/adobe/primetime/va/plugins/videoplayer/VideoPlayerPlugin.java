// Stand-in for the Adobe video heartbeat SDK (com.adobe.primetime.*), an analytics service: a plain class
// written from its callers in com.telvinex.OSMPAdMgr (VOOSMPAdobeHBTrackingController and its delegates).
package com.adobe.primetime.va.plugins.videoplayer;

import com.adobe.primetime.core.ICallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each track call reads what the event needs from the delegate, as the SDK would before sending a
 * heartbeat, and is recorded in calls as "trackAdStart id=... name=..." and so on.
 */
public class VideoPlayerPlugin {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final VideoPlayerPluginDelegate mDelegate;
    private VideoPlayerPluginConfig mConfig;

    public VideoPlayerPlugin(VideoPlayerPluginDelegate delegate) {
        mDelegate = delegate;
    }

    public void configure(VideoPlayerPluginConfig config) {
        mConfig = config;
    }

    /**
     * This only appends to calls and sends nothing, unlike the SDK, which sends tracking calls to
     * its server.
     */
    private void track(String call) {
        VideoInfo video = mDelegate.getVideoInfo();
        calls.add(call + (video == null ? "" : " video=" + video.id + " playhead=" + video.playhead));
    }

    public void trackVideoLoad() { track("trackVideoLoad"); }
    public void trackVideoUnload() { calls.add("trackVideoUnload"); }
    public void trackPlay() { track("trackPlay"); }
    public void trackPause() { track("trackPause"); }
    public void trackSeekStart() { track("trackSeekStart"); }
    public void trackSeekComplete() { track("trackSeekComplete"); }
    public void trackBufferStart() { track("trackBufferStart"); }
    public void trackBufferComplete() { track("trackBufferComplete"); }

    public void trackAdStart() {
        AdBreakInfo adBreak = mDelegate.getAdBreakInfo();
        AdInfo ad = mDelegate.getAdInfo();
        calls.add("trackAdStart break=" + (adBreak == null ? null : adBreak.position)
                + " id=" + (ad == null ? null : ad.id) + " name=" + (ad == null ? null : ad.name)
                + " length=" + (ad == null ? null : ad.length));
    }

    public void trackAdComplete() { calls.add("trackAdComplete"); }

    public void trackChapterStart() {
        ChapterInfo chapter = mDelegate.getChapterInfo();
        calls.add("trackChapterStart position=" + (chapter == null ? null : chapter.position));
    }

    public void trackChapterComplete() { calls.add("trackChapterComplete"); }

    public void trackComplete(ICallback callback) {
        track("trackComplete");
        if (callback != null) {
            callback.call(null);
        }
    }
}
