// Stand-in for the Adobe video heartbeat SDK (com.adobe.primetime.*), an analytics service: a plain class
// written from its callers in com.telvinex.OSMPAdMgr (VOOSMPAdobeHBTrackingController and its delegates).
package com.adobe.primetime.va.plugins.ah;

public class AdobeHeartbeatPlugin {
    private final AdobeHeartbeatPluginDelegate mDelegate;
    private AdobeHeartbeatPluginConfig mConfig;

    public AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate delegate) {
        mDelegate = delegate;
    }

    public void configure(AdobeHeartbeatPluginConfig config) {
        mConfig = config;
    }
}
