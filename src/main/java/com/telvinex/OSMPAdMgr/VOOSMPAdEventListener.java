/*
 * Defines the callback for ad events. onAdEvent receives a VO_OSMP_AD_EVENT_ID and a
 * VOOSMPAdEventInfo payload and returns an ad return code. The nested enum maps integer event
 * codes to constants.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

public interface VOOSMPAdEventListener {
    enum VO_OSMP_AD_EVENT_ID {

        VO_OSMP_AD_EVENT_AD_BREAK_START(0),
        VO_OSMP_AD_EVENT_AD_BREAK_END(1),
        VO_OSMP_AD_EVENT_AD_POD_START(2),
        VO_OSMP_AD_EVENT_AD_POD_END(3),
        VO_OSMP_AD_EVENT_AD_START(4),
        VO_OSMP_AD_EVENT_AD_END(5),
        VO_OSMP_AD_EVENT_AD_CUE_POINTS(6),
        VO_OSMP_AD_EVENT_SDK_EVENT(7),
        VO_OSMP_AD_EVENT_NO_AD_VAST(8),
        VO_OSMP_AD_EVENT_ID_MAX(-1);
        private int mValue;

        VO_OSMP_AD_EVENT_ID(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * This is a linear scan. For example, 6 gives VO_OSMP_AD_EVENT_AD_CUE_POINTS. An unknown
         * code is logged in hex and yields VO_OSMP_AD_EVENT_ID_MAX; -1 yields the same constant
         * without logging.
         */
        public static VO_OSMP_AD_EVENT_ID valueOf(int id) {
            for (int i = 0; i < VO_OSMP_AD_EVENT_ID.values().length; i++) {
                if (VO_OSMP_AD_EVENT_ID.values()[i].getValue() == id) {
                    return VO_OSMP_AD_EVENT_ID.values()[i];
                }
            }
            voLog.e("@@@VOOSMPAdEventListener", "VO_OSMP_AD_EVENT_ID does not match. id = " + Integer.toHexString(id));
            return VO_OSMP_AD_EVENT_ID_MAX;
        }
    }

    VOOSMPAdType.VO_OSMP_AD_RETURN_CODE onAdEvent(VO_OSMP_AD_EVENT_ID id, VOOSMPAdEventInfo data);
}
