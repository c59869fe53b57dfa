// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    interface VideoAdPlayerCallback {
        void onPlay();
        void onResume();
        void onPause();
        void onEnded();
        void onError();
    }

    VideoProgressUpdate getAdProgress();
    int getVolume();
    void loadAd(String url);
    void playAd();
    void pauseAd();
    void resumeAd();
    void stopAd();
    void addCallback(VideoAdPlayerCallback callback);
    void removeCallback(VideoAdPlayerCallback callback);
}
