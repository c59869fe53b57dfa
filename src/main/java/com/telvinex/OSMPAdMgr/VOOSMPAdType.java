/*
 * Groups the ad manager's integer-backed enums: return codes, engine notifications, creative
 * types, call types, SDK identifiers and app notifications. Each constant carries an int value,
 * and each enum's valueOf(int) turns a raw code back into a constant. Unknown codes are logged in
 * hex under this class's tag and map to a catch-all constant. Three of the enums first try the
 * code as an index into values() before falling back to a full scan.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

public class VOOSMPAdType {
    private static final String TAG = "@@@VOOSMPAdType";

    /**
     * The nonzero error codes have their top bit set, so they are held as negative ints.
     */
    public enum VO_OSMP_AD_RETURN_CODE {
        VO_OSMP_AD_ERR_NONE(0),
        VO_OSMP_AD_ERR_UNINITIALIZE(0x80000101),
        VO_OSMP_AD_ERR_UNKNOWN(0x8000000E),
        VO_OSMP_AD_ERR_JNI(0x8000000F),
        VO_OSMP_AD_ERR_LICENSE_FAIL(0x80000011),

        VO_OSMP_AD_RETURN_CODE_MAX(-1);

        private int value;

        VO_OSMP_AD_RETURN_CODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This is a linear scan over the constants. -1 matches VO_OSMP_AD_RETURN_CODE_MAX
         * directly, and any other unlisted code is logged and returns that same constant.
         */
        public static VO_OSMP_AD_RETURN_CODE valueOf(int id) {
            for (int i = 0; i < VO_OSMP_AD_RETURN_CODE.values().length; i++) {
                if (VO_OSMP_AD_RETURN_CODE.values()[i].getValue() == id) {
                    return VO_OSMP_AD_RETURN_CODE.values()[i];
                }
            }
            voLog.e(TAG, "VO_OSMP_AD_RETURN_CODE does not match. id = " + Integer.toHexString(id));
            return VO_OSMP_AD_RETURN_CODE_MAX;
        }
    }

    /**
     * Only one notification is defined. valueOf returns it for 0 and returns
     * VO_OSMP_AD_ENGINE_NT_ID_MAX for anything else.
     */
    public enum VO_OSMP_AD_ENGINE_NOTIFY_ID {
        VO_OSMP_AD_ENGINE_NT_CONTENTURL(0x00),

        VO_OSMP_AD_ENGINE_NT_ID_MAX(-1);

        private int mValue;

        VO_OSMP_AD_ENGINE_NOTIFY_ID(int value) {
            mValue =  value;
        }

        public int getValue() {
            return mValue;
        }

        public static VO_OSMP_AD_ENGINE_NOTIFY_ID valueOf(int id) {
            for(int i=0; i<VO_OSMP_AD_ENGINE_NOTIFY_ID.values().length; i++) {
                if(VO_OSMP_AD_ENGINE_NOTIFY_ID.values()[i].getValue() == id) {
                    return VO_OSMP_AD_ENGINE_NOTIFY_ID.values()[i];
                }
            }
            voLog.e(TAG, "VO_OSMP_AD_ENGINE_NOTIFY_ID does not match. id = " + Integer.toHexString(id));
            return VO_OSMP_AD_ENGINE_NT_ID_MAX;
        }
    }

    /**
     * Constants are declared in value order starting from 0, so codes 0 to 2 equal their index in
     * values().
     */
    public enum VO_OSMP_AD_CREATIVE_TYPE {
        VO_OSMP_AD_CREATIVE_LINEAR(0),
        VO_OSMP_AD_CREATIVE_NONLINEAR(1),
        VO_OSMP_AD_CREATIVE_COMPANION(2),
        VO_OSMP_AD_CREATIVE_NONE(0x7FFFFFFF);

        private int mValue;

        VO_OSMP_AD_CREATIVE_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Index fast path: a code at or above the constant count is clamped to the last index. So
         * 0x7FFFFFFF checks index 3 and returns VO_OSMP_AD_CREATIVE_NONE, and 1 checks index 1 and
         * returns VO_OSMP_AD_CREATIVE_NONLINEAR. Negative codes skip the fast path, find no match
         * in the scan, are logged and map to VO_OSMP_AD_CREATIVE_NONE.
         */
        public static VO_OSMP_AD_CREATIVE_TYPE valueOf(int id) {
            int checkmax = id;
            if(checkmax >= VO_OSMP_AD_CREATIVE_TYPE.values().length)
                checkmax = VO_OSMP_AD_CREATIVE_TYPE.values().length - 1 ;

            if (checkmax >= 0 && VO_OSMP_AD_CREATIVE_TYPE.values()[checkmax].getValue() == id)
                return VO_OSMP_AD_CREATIVE_TYPE.values()[checkmax];

            // The scan runs only when the indexed constant's value differs from the code. For
            // example, 5 clamps to index 3, whose value is 0x7FFFFFFF, so the scan runs and finds
            // nothing.
            for (int i = 0; i < VO_OSMP_AD_CREATIVE_TYPE.values().length; i++) {
                if (VO_OSMP_AD_CREATIVE_TYPE.values()[i].getValue() == id) {
                    return VO_OSMP_AD_CREATIVE_TYPE.values()[i];
                }
            }
            voLog.e(TAG, "VO_OSMP_AD_CREATIVE_TYPE does not match. id = " + Integer.toHexString(id));
            return VO_OSMP_AD_CREATIVE_NONE;
        }
    }

    /**
     * Values 0 to 6 follow declaration order. valueOf uses a plain scan and maps unknown codes to
     * VO_OSMP_AD_CALL_TYPE_MAX.
     */
    public enum VO_OSMP_AD_CALL_TYPE {
        VO_OSMP_AD_CALL_VAST(0),
        VO_OSMP_AD_CALL_VMAP(1),
        VO_OSMP_AD_CALL_ADSXML(2),
        VO_OSMP_AD_CALL_IMA(3),
        VO_OSMP_AD_CALL_IMADAI(4),
        VO_OSMP_AD_CALL_NONE(5),
        VO_OSMP_AD_CALL_MEDIATAILOR(6),
        VO_OSMP_AD_CALL_TYPE_MAX(Integer.MAX_VALUE);
        private int mValue;

        VO_OSMP_AD_CALL_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static VO_OSMP_AD_CALL_TYPE valueOf(int id) {
            for (int i = 0; i < VO_OSMP_AD_CALL_TYPE.values().length; i++) {
                if (VO_OSMP_AD_CALL_TYPE.values()[i].getValue() == id) {
                    return VO_OSMP_AD_CALL_TYPE.values()[i];
                }
            }
            voLog.e(TAG, "VO_OSMP_AD_CALL_TYPE does not match. id = " + Integer.toHexString(id));
            return VO_OSMP_AD_CALL_TYPE_MAX;
        }
    }

    public enum VO_OSMP_SDK_ID {
        VO_OSMP_SDK_ADOBE_HEARTBEAT(0),
        VO_OSMP_SDK_COMSCORE(1),
        VO_OSMP_SDK_NIELSEN(2),
        VO_OSMP_SDK_DW(3),
        VO_OSMP_SDK_IMADAI(4),
        VO_OSMP_SDK_MEDIATAILOR(5),
        VO_OSMP_SDK_NONE(Integer.MAX_VALUE);

        private int mValue;

        VO_OSMP_SDK_ID(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Uses the same index fast path as VO_OSMP_AD_CREATIVE_TYPE. For example, 4 checks index 4
         * and matches VO_OSMP_SDK_IMADAI directly, and Integer.MAX_VALUE clamps to index 6 and
         * matches VO_OSMP_SDK_NONE.
         */
        public static VO_OSMP_SDK_ID valueOf(int id) {
            int checkmax = id;
            if(checkmax >= VO_OSMP_SDK_ID.values().length)
                checkmax = VO_OSMP_SDK_ID.values().length - 1 ;

            if (checkmax >= 0 && VO_OSMP_SDK_ID.values()[checkmax].getValue() == id)
                return VO_OSMP_SDK_ID.values()[checkmax];

            for (int i = 0; i < VO_OSMP_SDK_ID.values().length; i++) {
                if (VO_OSMP_SDK_ID.values()[i].getValue() == id) {
                    return VO_OSMP_SDK_ID.values()[i];
                }
            }
            voLog.e(TAG, "VO_OSMP_SDK_ID does not match. id = " + Integer.toHexString(id));
            return VO_OSMP_SDK_NONE;
        }
    }

    public enum VO_OSMP_APP_NOTIFICATION_ID {
        VO_OSMP_APP_NOTIFICATION_MUTE(0x0),
        VO_OSMP_APP_NOTIFICATION_UNMUTE(0x1),
        VO_OSMP_APP_NOTIFICATION_FULLSCREEN(0x2),
        VO_OSMP_APP_NOTIFICATION_EXIT_FULLSCREEN(0x3),
        VO_OSMP_APP_NOTIFICATION_CLICK_THROUGH(0x4),
        VO_OSMP_APP_NOTIFICATION_VIEW_SIZE_CHANGE(0x5),
        VO_OSMP_APP_NOTIFICATION_ID_MAX(0x7FFFFFFF);

        private int mValue;

        VO_OSMP_APP_NOTIFICATION_ID(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Uses the same index fast path. For example, 5 checks index 5 and returns
         * VO_OSMP_APP_NOTIFICATION_VIEW_SIZE_CHANGE. The code 9 clamps to index 6, whose value
         * 0x7FFFFFFF differs, so the scan runs, logs and returns VO_OSMP_APP_NOTIFICATION_ID_MAX.
         */
        public static VO_OSMP_APP_NOTIFICATION_ID valueOf(int id) {
            int checkmax = id;
            if(checkmax >= VO_OSMP_APP_NOTIFICATION_ID.values().length)
                checkmax = VO_OSMP_APP_NOTIFICATION_ID.values().length - 1 ;

            if (checkmax >= 0 && VO_OSMP_APP_NOTIFICATION_ID.values()[checkmax].getValue() == id)
                return VO_OSMP_APP_NOTIFICATION_ID.values()[checkmax];

            for (int i = 0; i < VO_OSMP_APP_NOTIFICATION_ID.values().length; i++) {
                if (VO_OSMP_APP_NOTIFICATION_ID.values()[i].getValue() == id) {
                    return VO_OSMP_APP_NOTIFICATION_ID.values()[i];
                }
            }
            voLog.e(TAG, "VO_OSMP_APP_NOTIFICATION_ID does not match. id = " + Integer.toHexString(id));
            return VO_OSMP_APP_NOTIFICATION_ID_MAX;
        }
    }
}
