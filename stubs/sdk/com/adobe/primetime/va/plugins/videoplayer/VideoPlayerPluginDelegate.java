// Stand-in for the Adobe video heartbeat SDK (com.adobe.primetime.*), an analytics service: a plain class
// written from its callers in com.telvinex.OSMPAdMgr (VOOSMPAdobeHBTrackingController and its delegates).
package com.adobe.primetime.va.plugins.videoplayer;

/** What the plugin reads from the player when it tracks an event. */
public abstract class VideoPlayerPluginDelegate {
    public abstract VideoInfo getVideoInfo();

    public abstract AdBreakInfo getAdBreakInfo();

    public abstract AdInfo getAdInfo();

    public abstract ChapterInfo getChapterInfo();

    public abstract QoSInfo getQoSInfo();
}
