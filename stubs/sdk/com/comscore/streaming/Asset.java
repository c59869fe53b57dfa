// Stand-in for the comScore streaming analytics SDK (com.comscore), an analytics service: a plain class
// written from its caller VOOSMPComScoreTrackingAdaptor; the calls it takes are recorded in
// StreamingAnalytics.calls.
package com.comscore.streaming;

import java.util.HashMap;

public class Asset {
    private final HashMap<String, String> mLabels = new HashMap<>();

    Asset(HashMap<String, String> labels) {
        if (labels != null) mLabels.putAll(labels);
    }

    public void setLabels(HashMap<String, String> labels) {
        StreamingAnalytics.calls.add("asset.setLabels " + labels);
        if (labels != null) mLabels.putAll(labels);
    }

    public HashMap<String, String> getLabels() {
        return mLabels;
    }
}
