/*
 * Holds seven player statistics as label/value entries and pushes the whole list to a
 * MinervaPlayer.AnalyticsListener. Labels come from string resources at construction, and the
 * values start empty. The setters store a value only while enabled and then notify at most once
 * every 3 seconds. reset and setAnalyticsListener notify at once, whatever the enabled flag. The
 * listener gets the live list itself, so it can see later changes without a new callback.
 */
package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.android.R;
import com.vallenex.android.models.PlayerAnalyticsEntry;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsEntriesContainer {

    private Context context;
    private MinervaPlayer.AnalyticsListener analyticsListener;
    /**
     * Starts false, so every setter does nothing until setEnabled(true) is called.
     */
    private boolean enabled = false;

    private PlayerAnalyticsEntry entryContentUrl;
	private PlayerAnalyticsEntry entryDeviceIP;
	private PlayerAnalyticsEntry entryResolution;
	private PlayerAnalyticsEntry entryVideoBitrate;
	private PlayerAnalyticsEntry entryAudioBitrate;
	private PlayerAnalyticsEntry entryFPS;
	private PlayerAnalyticsEntry entryLatency;

    /**
     * The listener gets the entries in this fixed order: content URL, device IP, resolution, video
     * bitrate, audio bitrate, FPS, latency.
     */
    private List<PlayerAnalyticsEntry> allEntries;
    private long lastNotifyTS;


    public AnalyticsEntriesContainer(Context context, MinervaPlayer.AnalyticsListener analyticsListener) {
        this.context = context;
        this.analyticsListener = analyticsListener;
        this.entryContentUrl = new PlayerAnalyticsEntry(context.getString(R.string.analytics_content_url), "");
        this.entryDeviceIP = new PlayerAnalyticsEntry(context.getString(R.string.analytics_device_ip), "");
        this.entryResolution = new PlayerAnalyticsEntry(context.getString(R.string.analytics_resolution), "");
        this.entryVideoBitrate = new PlayerAnalyticsEntry(context.getString(R.string.analytics_video_bitrate), "");
        this.entryAudioBitrate = new PlayerAnalyticsEntry(context.getString(R.string.analytics_audio_bitrate), "");
        this.entryFPS = new PlayerAnalyticsEntry(context.getString(R.string.analytics_fps), "");
        this.entryLatency = new PlayerAnalyticsEntry(context.getString(R.string.analytics_latency), "");

        this.allEntries = new ArrayList<PlayerAnalyticsEntry>();
        this.allEntries.add(entryContentUrl);
        this.allEntries.add(entryDeviceIP);
        this.allEntries.add(entryResolution);
        this.allEntries.add(entryVideoBitrate);
        this.allEntries.add(entryAudioBitrate);
        this.allEntries.add(entryFPS);
        this.allEntries.add(entryLatency);
    }

    public Context getContext() {
        return context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Clears the values even while disabled and skips the debounce, so the listener gets the empty
     * list immediately.
     */
    public void reset() {
        for(PlayerAnalyticsEntry entry: allEntries) {
            entry.setValue("");
        }
        notifyListener();
    }

    public void setAnalyticsListener(MinervaPlayer.AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
        // Notifies at once so a newly attached listener gets the current values; a null listener
        // is accepted and receives nothing.
        notifyListener();
    }

    public void setResolution(String value) {
        if (!enabled) {
            return;
        }
        entryResolution.setValue(value);
        notifyListenerDebounce();
    }

    public void setFPS(String value) {
        if (!enabled) {
            return;
        }
        entryFPS.setValue(value);
        notifyListenerDebounce();
    }

    public void setContentUrl(String value) {
        if (!enabled) {
            return;
        }
        entryContentUrl.setValue(value);
        notifyListenerDebounce();
    }

    public void setVideoBitrate(String value) {
        if (!enabled) {
            return;
        }
        entryVideoBitrate.setValue(value);
        notifyListenerDebounce();
    }

    public void setAudioBitrate(String value) {
        if (!enabled) {
            return;
        }
        entryAudioBitrate.setValue(value);
        notifyListenerDebounce();
    }

    public void setLatency(String value) {
        if (!enabled) {
            return;
        }
        entryLatency.setValue(value);
        notifyListenerDebounce();
    }

    public void setDeviceIP(String value) {
        if (!enabled) {
            return;
        }
        entryDeviceIP.setValue(value);
        notifyListenerDebounce();
    }


    /**
     * Drops, rather than delays, a notification that comes within 3000 ms of the last one; the
     * value is still stored and goes out with the next notify. With the last notify at 10000 ms, a
     * set at 11500 is silent (11500 < 13000), while one at 13000 notifies with every entry.
     */
    private void notifyListenerDebounce() {
        long now = System.currentTimeMillis();
        long debounceInterval = 3000;
        if (now < lastNotifyTS + debounceInterval) {
            return;
        }
        // lastNotifyTS starts at 0, so the first setter call while enabled notifies.
        lastNotifyTS = now;
        notifyListener();
    }

    private void notifyListener() {
        if (analyticsListener != null) {
            analyticsListener.onAnalyticsEvent(allEntries);
        }
    }
}
