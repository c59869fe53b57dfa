package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_RETURN_CODE;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_APP_NOTIFICATION_ID;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_SDK_ID;

import java.util.HashMap;

/**
 * The ad manager: ad calls on the player's stream, ad and tracking events to the app, and the
 * tracking SDK adaptors. getInstance() gives the process-wide instance.
 */
public interface VOOSMPAdMgr {

    /**
     * Every call returns the one instance held by VOOSMPAdMgrImpl.
     */
    static VOOSMPAdMgr getInstance() {
        return VOOSMPAdMgrImpl.getInstance();
    }

    /** Loads the native ad manager from the library path and initialises it with the licence given. */
    VO_OSMP_AD_RETURN_CODE init(VOOSMPAdInitParam initParam);

    VO_OSMP_AD_RETURN_CODE unInit();

    /** Attaches a VOCommonPlayer (null detaches it). */
    VO_OSMP_AD_RETURN_CODE setPlayer(Object player);

    /**
     * The keys of params depend on the SDK chosen by sdkID.
     */
    VO_OSMP_AD_RETURN_CODE enableSDK(VO_OSMP_SDK_ID sdkID, HashMap<String, Object> params);

    Object getSDKParam(VO_OSMP_SDK_ID sdkID, String name);

    VO_OSMP_AD_RETURN_CODE setSDKParams(VO_OSMP_SDK_ID sdkID, HashMap<String, Object> params);

    VO_OSMP_AD_RETURN_CODE setSDKParam(VO_OSMP_SDK_ID sdkID, String name, Object value);

    VO_OSMP_AD_RETURN_CODE execSDKAction(VO_OSMP_SDK_ID sdkID, String eventName);

    VO_OSMP_AD_RETURN_CODE disableSDK(VO_OSMP_SDK_ID sdkID);

    VO_OSMP_AD_RETURN_CODE setAdCallUrl(VOOSMPAdCallParam adCallParam);

    VO_OSMP_AD_RETURN_CODE setAdEventListener(VOOSMPAdEventListener listener);

    VO_OSMP_AD_RETURN_CODE setTrackingEventListener(VOOSMPTrackingEventListener listener);

    /**
     * The position is in milliseconds. The resulting event goes to the tracking listener.
     */
    VO_OSMP_AD_RETURN_CODE requestAdReachedPositionTrackingEvent(long msecPosition);

    /**
     * Requests a tracking event for the given viewed percentage.
     */
    VO_OSMP_AD_RETURN_CODE requestAdPercentageViewedTrackingEvent(double nPercentage);

    VO_OSMP_AD_RETURN_CODE skipAd();

    long getAdPosition();

    /**
     * What para1 and para2 hold depends on the notification id.
     */
    VO_OSMP_AD_RETURN_CODE onAppNotify(VO_OSMP_APP_NOTIFICATION_ID id, Object para1, Object para2);
}
