/*
 * Holds what is known about one ad break: its position type, the count of standalone ads and
 * whether it contains an ad pod. The nested enum converts integer break codes to constants. Each
 * of the three is*roll queries compares the stored type against one constant, so at most one of
 * them is true.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

class VOOSMPAdBreakInfoImpl implements VOOSMPAdBreakInfo {
    private static final String TAG = "@@@VOOSMPAdBreakInfoImpl";

    enum VOOSMP_AD_BREAK_TYPE {
        VO_OSMP_AD_BREAK_PRE_ROLL(0),
        VO_OSMP_AD_BREAK_MID_ROLL(1),
        VO_OSMP_AD_BREAK_POST_ROLL(2),
        VO_OSMP_AD_BREAK_TYPE_MAX(-1);

        private int mValue;

        VOOSMP_AD_BREAK_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Unknown codes are logged in hex and map to VO_OSMP_AD_BREAK_TYPE_MAX. The code -1 also
         * maps there, but without logging, because it equals that constant's own value.
         */
        public static VOOSMP_AD_BREAK_TYPE valueOf(int id) {
            for (int i = 0; i < VOOSMP_AD_BREAK_TYPE.values().length; i++) {
                if (VOOSMP_AD_BREAK_TYPE.values()[i].getValue() == id) {
                    return VOOSMP_AD_BREAK_TYPE.values()[i];
                }
            }
            voLog.e(TAG, "VOOSMP_AD_BREAK_TYPE does not match. id = " + Integer.toHexString(id));
            return VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_TYPE_MAX;
        }
    }

    private int mNumStandaloneAd;
    private VOOSMP_AD_BREAK_TYPE mBreakType;
    private boolean mHasAdPod;

    /**
     * Values are stored as given with no checks. A null or MAX break type makes isPreroll,
     * isMidroll and isPostroll all return false.
     */
    public VOOSMPAdBreakInfoImpl(VOOSMP_AD_BREAK_TYPE breaktype, int numstandaloneads, boolean haspod) {
        mBreakType = breaktype;
        mNumStandaloneAd = numstandaloneads;
        mHasAdPod = haspod;

    }

    public boolean isPreroll() {
        boolean ret = false;
        if (mBreakType == VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_PRE_ROLL)
            ret = true;

        return ret;
    }

    public boolean isPostroll() {
        boolean ret = false;
        if (mBreakType == VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_POST_ROLL)
            ret = true;

        return ret;
    }

    public boolean isMidroll() {
        boolean ret = false;
        if (mBreakType == VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_MID_ROLL)
            ret = true;

        return ret;
    }

    public boolean hasAdPod() {
        return mHasAdPod;
    }

    public int getNumStandaloneAd() {
        return mNumStandaloneAd;
    }
}
