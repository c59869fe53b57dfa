package com.telvinex.OSMPAdMgr;

/**
 * Information passed with an ad event to VOOSMPAdEventListener.onAdEvent; the listener casts it to
 * the sub-interface of the event (ad break, pod, ad, cue points, SDK event, no-ad VAST).
 */
public interface VOOSMPAdEventInfo {
}
