package com.telvinex.OSMPAdMgr;

import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;

/**
 * Answers the Adobe video player plugin from the tracking controller, which reads the ad
 * manager's current period and positions.
 */
public class VOOSMPVideoPlayerPluginDelegate extends VideoPlayerPluginDelegate {

    /**
     * Every getter forwards to the controller on each call, so the plugin always gets the
     * controller's current values. Nothing is cached here.
     */
    private final VOOSMPAdobeHBTrackingController mController;

    public VOOSMPVideoPlayerPluginDelegate(VOOSMPAdobeHBTrackingController controller) {
        mController = controller;
    }

    @Override
    public VideoInfo getVideoInfo() {
        return mController.getVideoInfo();
    }

    @Override
    public AdBreakInfo getAdBreakInfo() {
        return mController.getAdBreakInfo();
    }

    @Override
    public AdInfo getAdInfo() {
        return mController.getAdInfo();
    }

    @Override
    public ChapterInfo getChapterInfo() {
        return mController.getChapterInfo();
    }

    @Override
    public QoSInfo getQoSInfo() {
        // The controller's method is spelled getQosInfo.
        return mController.getQosInfo();
    }
}
