// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

/** With no ad server to ask, each request is answered at once with a load error to the error listeners. */
public class AdsLoader {
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    /**
     * Both requests fail at once on the calling thread, while the IMA SDK answers later, from its
     * server.
     */
    public void requestStream(StreamRequest request) {
        ImaSdkFactory.calls.add("requestStream " + request);
        fail("no stream server for " + request);
    }

    public void requestAds(AdsRequest request) {
        ImaSdkFactory.calls.add("requestAds " + request.getAdTagUrl());
        fail("no ad server for " + request.getAdTagUrl());
    }

    public void contentComplete() {
        ImaSdkFactory.calls.add("contentComplete");
    }

    private void fail(String message) {
        AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.NO_AD_SERVER, message));
        for (AdErrorEvent.AdErrorListener l : new ArrayList<>(mErrorListeners)) {
            l.onAdError(event);
        }
    }
}
