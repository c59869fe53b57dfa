/*
 * Bundles the settings for one ad call: the request URL, the call type, and optional IMA or UI
 * settings. getView and getContext use the call type to choose which settings object to read. Each
 * setter stores its argument and reports VO_OSMP_AD_ERR_NONE.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.view.View;

public class VOOSMPAdCallParam {

    private String                      mAdCallUrl;
    private VOOSMPAdType.VO_OSMP_AD_CALL_TYPE  mAdCallType;
    private VOOSMPAdIMASettings mIMASettings;
    private VOOSMPAdUISettings  mUISettings;
    
    
    
    /**
     * The call type and URL stay null until their setters run, so on a new instance getView and
     * getContext read from the UI settings.
     */
    public VOOSMPAdCallParam() {

        mIMASettings = null;
        mUISettings = null;
    }

    public String getAdCallUrl()
    {
        return mAdCallUrl;
    }

    public VOOSMPAdType.VO_OSMP_AD_CALL_TYPE getAdCallType()
    {
        return mAdCallType;
    }

    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setAdCallUrl(String strUrl)
    {
        mAdCallUrl = strUrl;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setAdCallType(VOOSMPAdType.VO_OSMP_AD_CALL_TYPE type)
    {
        mAdCallType = type;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setIMASettings(VOOSMPAdIMASettings settings)
    {
        mIMASettings = settings;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE setUISettings(VOOSMPAdUISettings settings)
    {
        mUISettings = settings;
        return VOOSMPAdType.VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    /**
     * IMA settings are used only when the call type is VO_OSMP_AD_CALL_IMA and IMA settings were
     * set. Otherwise the UI settings' video view is returned, including for IMA with no IMA
     * settings. The result is null when neither applies; getContext follows the same rule.
     */
    public View getView() {
        if((mAdCallType == VOOSMPAdType.VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_IMA) && (mIMASettings != null))
            return mIMASettings.getView();
        else if(mUISettings != null)
            return mUISettings.getVideoView();

        return null;
    }

    public Context getContext() {
        if((mAdCallType == VOOSMPAdType.VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_IMA) && (mIMASettings != null))
            return mIMASettings.getContext();
        else if(mUISettings != null)
            return mUISettings.getContext();

        return null;
    }
    /**
     * Returns an empty string when no UI settings were supplied.
     */
    public String getVPAIDUIConfiguration(){
        if(mUISettings!=null) {
            return mUISettings.getVPAIDUIConfiguration();
        }
        return "";
    }
}
