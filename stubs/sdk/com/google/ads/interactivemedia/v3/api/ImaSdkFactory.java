// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImaSdkFactory {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static final ImaSdkFactory sInstance = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return sInstance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    /**
     * The context is ignored here, and no loader made here reaches a server.
     */
    public AdsLoader createAdsLoader(Context context) {
        calls.add("createAdsLoader");
        return new AdsLoader();
    }

    public StreamDisplayContainer createStreamDisplayContainer() {
        return new StreamDisplayContainer();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new AdsRenderingSettings();
    }

    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey, StreamDisplayContainer container) {
        calls.add("createLiveStreamRequest " + assetKey);
        return new StreamRequest("live " + assetKey, container);
    }

    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey, StreamDisplayContainer container) {
        calls.add("createVodStreamRequest " + contentSourceId + " " + videoId);
        return new StreamRequest("vod " + contentSourceId + "/" + videoId, container);
    }
}
