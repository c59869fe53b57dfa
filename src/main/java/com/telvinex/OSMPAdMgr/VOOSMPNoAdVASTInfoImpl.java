/*
 * Holds the no-ad VAST URL given at construction and returns it unchanged; a null URL is kept but
 * logged as an error.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

/*package*/class VOOSMPNoAdVASTInfoImpl implements VOOSMPNoAdVASTInfo {

    private static final String TAG = "@@@VOOSMPNoAdVASTInfoImpl";

    private String mNoAdVASTUrl = null;

    public VOOSMPNoAdVASTInfoImpl(final String noAdVASTUrl) {
        mNoAdVASTUrl = noAdVASTUrl;
        if(mNoAdVASTUrl == null) voLog.e(TAG, "noAdVASTUrl is null!");
    }

    @Override
    public String getNoAdVASTUrl() {
        return mNoAdVASTUrl;
    }
}
