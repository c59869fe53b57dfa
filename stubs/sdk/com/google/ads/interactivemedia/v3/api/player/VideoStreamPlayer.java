// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

public interface VideoStreamPlayer extends ContentProgressProvider {
    interface VideoStreamPlayerCallback {
        void onUserTextReceived(String text);
    }

    void loadUrl(String url, List<HashMap<String, String>> subtitles);
    void addCallback(VideoStreamPlayerCallback callback);
    void removeCallback(VideoStreamPlayerCallback callback);
    void onAdBreakStarted();
    void onAdBreakEnded();
    void onAdPeriodStarted();
    void onAdPeriodEnded();
    int getVolume();
    void seek(long timeMs);
}
