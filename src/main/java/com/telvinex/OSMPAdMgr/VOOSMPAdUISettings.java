/*
 * Holds the video view, context and VPAID UI configuration string for ad calls. VOOSMPAdCallParam
 * falls back to this view and context whenever its IMA settings are not used, and it reads the
 * configuration from here.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.view.View;

import com.telvinex.OSMPPlayer.VOOSMPType;

public class VOOSMPAdUISettings {

    private View  mView;
    private Context mContext;
    private String mVPAIDUIConfiguration;
    /**
     * The configuration starts as an empty string rather than null, the same value
     * VOOSMPAdCallParam returns when no UI settings exist.
     */
    public VOOSMPAdUISettings() {
        mView = null;
        mContext = null;
        mVPAIDUIConfiguration="";
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setVideoView(View view) {
        mView = view;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public View getVideoView() {
        return mView;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setContext(Context context) {
        mContext = context;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public Context getContext() {
        return mContext;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setVPAIDUIConfiguration(String configuration){
        mVPAIDUIConfiguration=configuration;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public String getVPAIDUIConfiguration(){
        return mVPAIDUIConfiguration;
    }

}
