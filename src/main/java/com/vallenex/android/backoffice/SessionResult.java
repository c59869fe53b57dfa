/*
 * Parses the session response JSON into read-only client settings: autoplay limits, EPG day
 * ranges, a quota warning threshold, the play report interval, the device name, the purchase flag
 * and a list of endpoints. It also builds an Authorization header map from the token passed in.
 * Endpoints are looked up by matching their name against the name of an EndPoint.Id constant.
 * After construction only reverseEpg can change, through its setter.
 */
package com.vallenex.android.backoffice;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionResult {

    private static final String TAG = SessionResult.class.getSimpleName();

    /**
     * Days of forward EPG used when the server sends no futureEpg value.
     */
    private static final int FORWARD_EPG_DEFAULT_DAYS = 14;
    private final long limitAutoPlayTime;
    private final int limitAutoPlayEpisodesCount;
    private final String serverVersion;
    private final int futureEpg;
    private List<EndPoint> endPoints = new ArrayList<>();
    private int quotaWarningThreshold;
    private final int playReportTimeIntervalSec;
    private final String deviceName;
    private final boolean purchaseAllowed;
    private final Map<String, String> authHeader;
    private int reverseEpg;
    private boolean systemEnabledPPV = false;
    private final boolean mDisablePrm = false;

    public SessionResult(JSONObject json, String authToken) {
        JSONObject serverData = json.optJSONObject("serverData");
        // Both autoplay limits are -1 when the whole configuration object is absent, and also when
        // a single key inside it is missing.
        if (serverData.has("bingeWatchingConfiguration")) {
            JSONObject bingeWatchingConfiguration = serverData.optJSONObject("bingeWatchingConfiguration");
            limitAutoPlayTime = bingeWatchingConfiguration.optLong("limitAutoplayTime", -1);
            limitAutoPlayEpisodesCount = bingeWatchingConfiguration.optInt("limitAutoplayEpisodesCount", -1);
        } else {
            limitAutoPlayTime = -1;
            limitAutoPlayEpisodesCount = -1;
        }
        serverVersion = serverData.optString("serverVersion");
        reverseEpg = serverData.optInt("reverseEpg");
        futureEpg = serverData.optInt("futureEpg", FORWARD_EPG_DEFAULT_DAYS);
        systemEnabledPPV = serverData.optBoolean("systemEnabledPPV");
        // The threshold is clamped: 150 becomes 100, and 0 or -5 becomes Integer.MAX_VALUE. When
        // the key is absent the field keeps its default of 0.
        if (serverData.has("quotaWarningThreshold")) {
            quotaWarningThreshold = serverData.optInt("quotaWarningThreshold");
            if (quotaWarningThreshold > 100) {
                quotaWarningThreshold = 100;
            } else if (quotaWarningThreshold <= 0) {
                quotaWarningThreshold = Integer.MAX_VALUE;
            }
        }

        // optInt gives 0 when the key is missing. TrackingDataManager converts this value to
        // milliseconds for the wait between its periodic reports.
        playReportTimeIntervalSec = serverData.optInt("playReportTimeInterval");
        deviceName = json.optString("deviceName");
        purchaseAllowed = json.optBoolean("purchaseAllowed", false);
        // An entry that is not a JSON object throws JSONException and is skipped. Entries with an
        // empty or null base URL are dropped. The rest keep their server order.
        if (json.has("endPoints")) {
            JSONArray edp = json.optJSONArray("endPoints");
            for (int i = 0; i < edp.length(); i++) {
                try {
                    EndPoint endPoint = new EndPoint(edp.getJSONObject(i));
                    if (!TextUtils.isEmpty(endPoint.getBaseUrl())) {
                        this.endPoints.add(endPoint);
                    }
                } catch (JSONException e) {
                    // Skip end points that fail to parse
                }
            }
        }

        // The token is stored exactly as given, with no scheme prefix. The map is wrapped as
        // unmodifiable so callers cannot change the header.
        Map<String, String> authHeader = new HashMap<>();
        authHeader.put("Authorization", authToken);
        this.authHeader = Collections.unmodifiableMap(authHeader);
    }

    public long getLimitAutoPlayTime() {
        return limitAutoPlayTime;
    }

    public int getLimitAutoPlayEpisodesCount() {
        return limitAutoPlayEpisodesCount;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public int getReverseEpg() {
        return reverseEpg;
    }

    public boolean getSystemEnabledPPV() {
        return systemEnabledPPV;
    }

    public void setReverseEpg (int reverseEpg) {
        this.reverseEpg = reverseEpg;
    }

    public int getFutureEpg() {
        return futureEpg;
    }

    public int getQuotaWarningThreshold() {
        return quotaWarningThreshold;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are visible to getEndPoint
     * and getEndPointUrl.
     */
    public List<EndPoint> getEndPoints() {
        return endPoints;
    }

    public int getPlayReportTimeIntervalSec() {
        return playReportTimeIntervalSec;
    }

    /**
     * Returns null when no endpoint with that name was parsed.
     */
    public String getEndPointUrl(EndPoint.Id endPointId) {
        EndPoint endPoint = getEndPoint(endPointId);
        if (endPoint != null) {
            return endPoint.getBaseUrl();
        }
        return null;
    }

    public Map<String, String> getAuthorizationHeader() {
        return authHeader;
    }

    /**
     * Linear scan in list order. If two endpoints share a name, the first one wins.
     */
    public EndPoint getEndPoint(EndPoint.Id endPointId) {
        for (EndPoint endPoint : endPoints) {
            if (endPoint.getName().equals(endPointId.name())) {
                return endPoint;
            }
        }
        return null;
    }

    public boolean isPurchaseAllowed() {
        return purchaseAllowed;
    }
}
