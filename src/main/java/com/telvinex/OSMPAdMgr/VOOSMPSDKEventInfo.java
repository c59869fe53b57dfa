package com.telvinex.OSMPAdMgr;

import org.json.JSONObject;

/**
 * Sent with VO_OSMP_AD_EVENT_SDK_EVENT: an event of a tracking SDK ({"eventSource": ...,
 * "eventType": ...}) and, for IMA DAI, the object it names.
 */
public interface VOOSMPSDKEventInfo extends VOOSMPAdEventInfo {
    JSONObject getJSONObject();

    /**
     * The object named by the JSON event, used for IMA DAI.
     */
    Object getExtraObject();
}
