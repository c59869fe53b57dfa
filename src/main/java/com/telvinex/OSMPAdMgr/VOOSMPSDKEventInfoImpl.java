/*
 * Parses an SDK event JSON string and exposes it alongside an optional extra object. For events
 * whose "eventSource" is "IMADAI", the extra object is fetched from the ad manager's IMADAI SDK
 * params under the name stored in "extraObjParName". A null or unparsable string leaves both the
 * JSON object and the extra object null.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/class VOOSMPSDKEventInfoImpl implements VOOSMPSDKEventInfo {

    private static final String TAG = "@@@VOOSMPSDKEventInfoImpl";

    private JSONObject mJSONObject = null;
    private Object mExtraObject = null;

    public VOOSMPSDKEventInfoImpl(final VOOSMPAdMgrImpl adMgr, final String sdkEventStr) {
        if (sdkEventStr == null) {
            voLog.e(TAG, "sdkEventStr is null!");
            return;
        }

        try {
            mJSONObject = new JSONObject(sdkEventStr);
        } catch (JSONException e) {
            voLog.e(TAG, "JSONException caught when parsing sdkEvent: " + e.getMessage() + ". SDKEvent string: " + sdkEventStr);
        }

        // Events from any other source get a null extra object.
        mExtraObject = null;
        if (mJSONObject != null) {
            final String eventSource = mJSONObject.optString("eventSource");
            if ("IMADAI".equals(eventSource)) {
                final String extraObjParName = mJSONObject.optString("extraObjParName");
                if (extraObjParName != null) {
                    // The lookup happens once, at construction, so getExtraObject returns this
                    // snapshot rather than the param's current value.
                    mExtraObject = adMgr.getSDKParam(VOOSMPAdType.VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, extraObjParName);
                }
            }
        }
    }

    @Override
    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    @Override
    public Object getExtraObject() {
        return mExtraObject;
    }
}
