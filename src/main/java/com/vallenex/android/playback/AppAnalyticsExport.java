/*
 * Receives the player's analytics-export callback, parses the export packet as a JSON array and
 * routes each record by its "t" type to a parser. Each parser formats the value and stores it in
 * the AnalyticsEntriesContainer. setPlayer must come before enableAnalyticsExport and
 * setAnalyticsExportListener, which do nothing without a player. destroy detaches the player, so
 * later callbacks return early. Records of other types are skipped.
 */
package com.vallenex.android.playback;

import android.text.format.Formatter;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsFilter;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAnalyticsExport implements VOOSMPAnalyticsExportListener {

    protected VOCommonPlayer commonPlayer = null;
    private VOOSMPAnalyticsInfo analyticsInfo;
    private AnalyticsEntriesContainer analyticsEntriesContainer;
    private VOOSMPAnalyticsFilter analyticsFilter;

    public AppAnalyticsExport(AnalyticsEntriesContainer analyticsEntriesContainer) {
        this.analyticsEntriesContainer = analyticsEntriesContainer;

        analyticsFilter = new VOOSMPAnalyticsFilter();
    }

    public void enableAnalyticsExport(boolean enable) {
        if (commonPlayer != null) {
            commonPlayer.enableAnalyticsExport(enable);
        }
    }

    public void setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        if (commonPlayer != null) {
            commonPlayer.setAnalyticsExportListener(listener);
        }
    }

    public void setPlayer(VOCommonPlayer newPlayer) {
        commonPlayer = newPlayer;
    }

    @Override
    public void onVOAnalyticsEvent() {
        if (commonPlayer == null) {
            return;
        }

        // If the packet does not parse as a JSON array, the JSONException is caught below; records
        // handled before a bad element keep their stored values.
        String analyticinfo = commonPlayer.getAnalyticsExportPacket();
        try {
            JSONArray array = new JSONArray(analyticinfo);
            for(int i = 0; i <array.length();i ++){
                JSONObject jsonObject = array.getJSONObject(i);
                String type = jsonObject.optString("t");

                if("afr".equals(type))
                {
                    parseFPS(jsonObject);
                }
                else if("vidres".equals(type))
                {
                    parseResolution(jsonObject);
                }
                else if("sbr".equals(type))
                {
                    parseVideoAudioBitrate(jsonObject);
                }
                else if("lat".equals(type))
                {
                    parseLatency(jsonObject);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        if (commonPlayer == null) {
            return;
        }

        commonPlayer = null;
    }

    private void parseFPS(JSONObject jsonObject) {
        // A missing or non-numeric "fps" gives NaN, which formats as "NaN"; otherwise two decimals
        // in the default locale, so 29.97 stays "29.97".
        double fps = jsonObject.optDouble("fps");
        analyticsEntriesContainer.setFPS(String.format("%.2f", fps));
    }

    private void parseResolution(JSONObject jsonObject) {
        // A missing width or height defaults to 0, giving for example "0 x 720".
        int mediaWidth = jsonObject.optInt("w");
        int mediaHeight = jsonObject.optInt("h");
        analyticsEntriesContainer.setResolution(String.format("%d x %d", mediaWidth, mediaHeight));
    }

    private void parseVideoAudioBitrate(JSONObject jsonObject) {
        long videoBitrate = jsonObject.optLong("vbr");
        long audioBitrate = jsonObject.optLong("abr");
        // formatFileSize renders each value in byte-size units for the context's locale; a missing
        // key gives 0.
        analyticsEntriesContainer.setVideoBitrate(Formatter.formatFileSize(analyticsEntriesContainer.getContext(), videoBitrate));
        analyticsEntriesContainer.setAudioBitrate(Formatter.formatFileSize(analyticsEntriesContainer.getContext(), audioBitrate));
    }

    private void parseLatency(JSONObject jsonObject) {
        long latency = jsonObject.optLong("time");
        // A missing "time" gives "0 ms".
        analyticsEntriesContainer.setLatency(latency + " ms");
    }

}
