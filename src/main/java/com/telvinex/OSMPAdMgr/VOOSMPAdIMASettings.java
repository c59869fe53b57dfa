/*
 * Holds the view and context for IMA ad calls; VOOSMPAdCallParam reads them when its call type is
 * VO_OSMP_AD_CALL_IMA. Both fields stay null until set. The setters report VO_OSMP_ERR_NONE, which
 * belongs to the player's return-code type, not the ad one.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.view.View;

import com.telvinex.OSMPPlayer.VOOSMPType;

public class VOOSMPAdIMASettings {

    private View mView;
    private Context mContext;

    public VOOSMPAdIMASettings() {
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setView(View view) {
        mView = view;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public View getView() {
        return mView;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setContext(Context context) {
        mContext = context;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public Context getContext() {
        return mContext;
    }
}
