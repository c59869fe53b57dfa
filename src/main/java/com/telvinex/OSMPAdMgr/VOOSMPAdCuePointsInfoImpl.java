/*
 * Stores the ad cue point times it is given in a private float array, logging each value as it is
 * copied.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

class VOOSMPAdCuePointsInfoImpl implements VOOSMPAdCuePointsInfo {
    private static final String TAG = "@@@VOOSMPAdCuePointsInfoImpl";

    private float[] mAdCuePoints;

    public VOOSMPAdCuePointsInfoImpl() {
        mAdCuePoints = null;
    }

    /**
     * Null or empty input is ignored and any earlier points are kept. getAdCuePoints returns null
     * until a non-empty array arrives, and after that it returns the stored array itself, not a
     * copy.
     */
    public void setAdCuePoints(float[] aryCuePoints) {
        if(aryCuePoints == null || aryCuePoints.length == 0)
            return;

        int nLen = aryCuePoints.length;
        voLog.i(TAG, "setAdCuePoints: " + nLen);
        mAdCuePoints = new float[nLen];
        for(int i=0; i<nLen; i++) {
            mAdCuePoints[i] = aryCuePoints[i];
            voLog.i(TAG, "mAdCuePoints[" + i + "] = " + mAdCuePoints[i]);
        }
    }

    public float[] getAdCuePoints() {
        return mAdCuePoints;
    }
}
