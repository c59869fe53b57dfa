// Stand-in for the comScore streaming analytics SDK (com.comscore), an analytics service: a plain class
// written from its caller VOOSMPComScoreTrackingAdaptor; the calls it takes are recorded in
// StreamingAnalytics.calls.
package com.comscore.streaming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StreamingAnalytics {
    /** Each call taken, e.g. "notifyPlay 0 {ns_st_ad=1}". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final HashMap<String, String> mLabels = new HashMap<>();
    private PlaybackSession mSession;

    public void setLabels(HashMap<String, String> labels) {
        calls.add("setLabels " + labels);
        if (labels != null) mLabels.putAll(labels);
    }

    public void createPlaybackSession(HashMap<String, String> labels) {
        calls.add("createPlaybackSession " + labels);
        mSession = new PlaybackSession(labels);
    }

    public PlaybackSession getPlaybackSession() {
        return mSession;
    }

    /**
     * Every notify call is only recorded as a line in calls, and no event reaches comScore.
     */
    private void notify(String name, long position, Object value, HashMap<String, String> labels) {
        calls.add(name + " " + position + (value == null ? "" : " " + value) + (labels == null ? "" : " " + labels));
    }

    public void notifyPlay(long position, HashMap<String, String> labels) {
        notify("notifyPlay", position, null, labels);
    }

    public void notifyPause(long position, HashMap<String, String> labels) {
        notify("notifyPause", position, null, labels);
    }

    public void notifySeekStart(long position, HashMap<String, String> labels) {
        notify("notifySeekStart", position, null, labels);
    }

    public void notifyBufferStart(long position, HashMap<String, String> labels) {
        notify("notifyBufferStart", position, null, labels);
    }

    public void notifyBufferStop(long position, HashMap<String, String> labels) {
        notify("notifyBufferStop", position, null, labels);
    }

    public void notifyEnd(long position, HashMap<String, String> labels) {
        notify("notifyEnd", position, null, labels);
    }

    public void notifyLoad(long position, HashMap<String, String> labels) {
        notify("notifyLoad", position, null, labels);
    }

    public void notifyEngage(long position, HashMap<String, String> labels) {
        notify("notifyEngage", position, null, labels);
    }

    public void notifySkipAd(long position, HashMap<String, String> labels) {
        notify("notifySkipAd", position, null, labels);
    }

    public void notifyError(long position, HashMap<String, String> labels) {
        notify("notifyError", position, null, labels);
    }

    public void notifyCallToAction(long position, HashMap<String, String> labels) {
        notify("notifyCallToAction", position, null, labels);
    }

    public void notifyTransferPlayback(long position, HashMap<String, String> labels) {
        notify("notifyTransferPlayback", position, null, labels);
    }

    public void notifyDRMFail(long position, HashMap<String, String> labels) {
        notify("notifyDRMFail", position, null, labels);
    }

    public void notifyDRMApprove(long position, HashMap<String, String> labels) {
        notify("notifyDRMApprove", position, null, labels);
    }

    public void notifyDRMDeny(long position, HashMap<String, String> labels) {
        notify("notifyDRMDeny", position, null, labels);
    }

    public void notifyCustomEvent(long position, HashMap<String, String> labels) {
        notify("notifyCustomEvent", position, null, labels);
    }

    public void notifyChangeBitrate(int value, long position, HashMap<String, String> labels) {
        notify("notifyChangeBitrate", position, value, labels);
    }

    public void notifyChangeVolume(int value, long position, HashMap<String, String> labels) {
        notify("notifyChangeVolume", position, value, labels);
    }

    public void notifyChangePlaybackRate(int value, long position, HashMap<String, String> labels) {
        notify("notifyChangePlaybackRate", position, value, labels);
    }

    public void notifyChangeWindowState(String value, long position, HashMap<String, String> labels) {
        notify("notifyChangeWindowState", position, value, labels);
    }

    public void notifyChangeAudioTrack(String value, long position, HashMap<String, String> labels) {
        notify("notifyChangeAudioTrack", position, value, labels);
    }

    public void notifyChangeVideoTrack(String value, long position, HashMap<String, String> labels) {
        notify("notifyChangeVideoTrack", position, value, labels);
    }

    public void notifyChangeSubtitleTrack(String value, long position, HashMap<String, String> labels) {
        notify("notifyChangeSubtitleTrack", position, value, labels);
    }

    public void notifyChangeCDN(String value, long position, HashMap<String, String> labels) {
        notify("notifyChangeCDN", position, value, labels);
    }
}
