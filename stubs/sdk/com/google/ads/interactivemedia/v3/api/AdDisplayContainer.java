// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3.api), an ad service: a plain type
// written from its callers in com.telvinex.OSMPAdMgr (IMA DAI adaptor, IMA player controller). No ad
// server stands behind it: a stream or ads request is answered with a load error. Calls are recorded in
// ImaSdkFactory.calls.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private VideoAdPlayer mPlayer;
    private ViewGroup mContainer;

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    public void setAdContainer(ViewGroup container) {
        mContainer = container;
    }
}
