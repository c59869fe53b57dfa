// Stand-in for the Adobe video heartbeat SDK (com.adobe.primetime.*), an analytics service: a plain class
// written from its callers in com.telvinex.OSMPAdMgr (VOOSMPAdobeHBTrackingController and its delegates).
package com.adobe.primetime.va.plugins.aa;

import java.util.HashMap;

/** Keeps the metadata it is given, as the next tracked event would carry it. */
public class AdobeAnalyticsPlugin {
    private final AdobeAnalyticsPluginDelegate mDelegate;
    private AdobeAnalyticsPluginConfig mConfig;
    public HashMap<String, String> videoMetadata;
    public HashMap<String, String> adMetadata;
    public HashMap<String, String> chapterMetadata;

    public AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate delegate) {
        mDelegate = delegate;
    }

    public void configure(AdobeAnalyticsPluginConfig config) {
        mConfig = config;
    }

    public void setVideoMetadata(HashMap<String, String> metadata) {
        videoMetadata = metadata;
    }

    public void setAdMetadata(HashMap<String, String> metadata) {
        adMetadata = metadata;
    }

    public void setChapterMetadata(HashMap<String, String> metadata) {
        chapterMetadata = metadata;
    }
}
