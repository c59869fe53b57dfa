// Stand-in for the comScore streaming analytics SDK (com.comscore), an analytics service: a plain class
// written from its caller VOOSMPComScoreTrackingAdaptor; the calls it takes are recorded in
// StreamingAnalytics.calls.
package com.comscore.streaming;

import java.util.HashMap;

public class PlaybackSession {
    private final HashMap<String, String> mLabels = new HashMap<>();
    private Asset mAsset;

    PlaybackSession(HashMap<String, String> labels) {
        if (labels != null) mLabels.putAll(labels);
    }

    public void setAsset(HashMap<String, String> labels) {
        setAsset(labels, false);
    }

    public void setAsset(HashMap<String, String> labels, boolean endAndRestart) {
        StreamingAnalytics.calls.add("session.setAsset " + labels + (endAndRestart ? " restart" : ""));
        mAsset = new Asset(labels);
    }

    public Asset getAsset() {
        return mAsset;
    }

    public void setLabels(HashMap<String, String> labels) {
        StreamingAnalytics.calls.add("session.setLabels " + labels);
        if (labels != null) mLabels.putAll(labels);
    }
}
