// Stand-in for the Adobe video heartbeat SDK (com.adobe.primetime.*), an analytics service: a plain class
// written from its callers in com.telvinex.OSMPAdMgr (VOOSMPAdobeHBTrackingController and its delegates).
package com.adobe.primetime.va.plugins.videoplayer;

public class VideoInfo {
    public String id;
    public String name;
    public String playerName;
    public String streamType;
    public double length;
    public double playhead;
}
