// Stand-in for the Adobe video heartbeat SDK (com.adobe.primetime.*), an analytics service: a plain class
// written from its callers in com.telvinex.OSMPAdMgr (VOOSMPAdobeHBTrackingController and its delegates).
package com.adobe.primetime.va;

import java.util.List;

/** Keeps its delegate and plugins; the plugins record what they are told. */
public class Heartbeat {
    private final HeartbeatDelegate mDelegate;
    private final List mPlugins;
    private HeartbeatConfig mConfig;

    public Heartbeat(HeartbeatDelegate delegate, List plugins) {
        mDelegate = delegate;
        mPlugins = plugins;
    }

    public void configure(HeartbeatConfig config) {
        mConfig = config;
    }
}
