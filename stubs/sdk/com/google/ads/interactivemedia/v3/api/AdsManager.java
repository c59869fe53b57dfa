// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public interface AdsManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);
    void addAdEventListener(AdEvent.AdEventListener listener);
    void init(AdsRenderingSettings settings);
    void start();
    void pause();
    void resume();
    void skip();
    void destroy();
    Ad getCurrentAd();
    List<Float> getAdCuePoints();
}
