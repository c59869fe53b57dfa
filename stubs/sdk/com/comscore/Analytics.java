// Stand-in for the comScore streaming analytics SDK (com.comscore), an analytics service: a plain class
// written from its caller VOOSMPComScoreTrackingAdaptor; the calls it takes are recorded in
// StreamingAnalytics.calls.
package com.comscore;

/** The class VOOSMPComScoreTrackingAdaptor probes by name to see that the SDK is there. */
public class Analytics {
}
