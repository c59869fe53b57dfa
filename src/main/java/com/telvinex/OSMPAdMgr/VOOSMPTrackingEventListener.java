package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

public interface VOOSMPTrackingEventListener {
    /**
     * Each id carries a fixed int code, matched by valueOf(int). Codes are consecutive from
     * 0x0000. New ids go before the MAX entry, so the existing codes keep their values.
     */
    public enum VO_OSMP_TRACKING_EVENT_ID {
        VO_OSMP_TRACKING_EVENT_OPEN_COMPLETE(0x0000),
        VO_OSMP_TRACKING_EVENT_RUN(0x0001),
        VO_OSMP_TRACKING_EVENT_START(0x0002),
        VO_OSMP_TRACKING_EVENT_END(0x0003),
        VO_OSMP_TRACKING_EVENT_STOP(0x0004),
        VO_OSMP_TRACKING_EVENT_PAUSE(0x0005),
        VO_OSMP_TRACKING_EVENT_UNPAUSE(0x0006),
        VO_OSMP_TRACKING_EVENT_MUTE(0x0007),
        VO_OSMP_TRACKING_EVENT_UNMUTE(0x0008),
        VO_OSMP_TRACKING_EVENT_SEEK(0x0009),
        VO_OSMP_TRACKING_EVENT_SEEK_END(0x000a),
        VO_OSMP_TRACKING_EVENT_SKIP_AD(0x000b),
        VO_OSMP_TRACKING_EVENT_FULLSCREEN(0x000c),
        VO_OSMP_TRACKING_EVENT_EXIT_FULLSCREEN(0x000d),
        VO_OSMP_TRACKING_EVENT_ERROR(0x000e),
        VO_OSMP_TRACKING_EVENT_REACHED_AD_POSITION_MS(0x000f),
        VO_OSMP_TRACKING_EVENT_VIEWED_AD_DURATION_PCT(0x0010),
        VO_OSMP_TRACKING_EVENT_SUSPEND(0x0011),
        VO_OSMP_TRACKING_EVENT_RESUME(0x0012),
        VO_OSMP_TRACKING_EVENT_BUF_START(0x0013),
        VO_OSMP_TRACKING_EVENT_BUF_END(0x0014),
        VO_OSMP_TRACKING_EVENT_CLICK_THROUGH(0x0015),
        VO_OSMP_TRACKING_EVENT_CLOSE(0x0016),
        VO_OSMP_TRACKING_EVENT_HEARTBEAT(0x0017),
        VO_OSMP_TRACKING_EVENT_CAPTION_ON(0x0018),
        VO_OSMP_TRACKING_EVENT_CAPTION_OFF(0x0019),
        //add new events before this line for compatible


        VO_OSMP_TRACKING_EVENT_ID_MAX(-1);

        public int getValue() {
            return mValue;
        }

        private int mValue;
        private static final String TAG = "@@@VOOSMPTrackingEventListener";


        private VO_OSMP_TRACKING_EVENT_ID(int value) {
            mValue = value;
        }

        public static VO_OSMP_TRACKING_EVENT_ID valueOf(int value) {
            // Linear search by code, not by ordinal. Each call to values() makes a new array, so
            // this loop allocates it on each use. With about 27 entries the cost is small.
            for (int idx = 0; idx < values().length; idx++) {
                if (values()[idx].getValue() == value)
                    return values()[idx];
            }
            // An unknown code is logged in hex, such as "1a" for 26, and MAX is returned, never
            // null. Callers must check for MAX rather than for null.
            voLog.e(TAG, "VO_OSMP_TRACKING_EVENT_ID does not match. id = " + Integer.toHexString(value));
            return VO_OSMP_TRACKING_EVENT_ID_MAX;
        }
    }


    /**
     * Report the event the listener is listening to
     *
     * @param eventId: the event id the listener is listening to
     * @param info   : a interface of information about this event.
     * @return API execution status
     */
    public VOOSMPAdType.VO_OSMP_AD_RETURN_CODE onTrackingEvent(VO_OSMP_TRACKING_EVENT_ID eventId, VOOSMPTrackingEventInfo info);

    /**
     * Returns if SDK should handle VAST tracking errors and tracking events.
     * In case app won't handle VAST tracking error and tracking event, listener is necessary for SDK to handle.
     * If SDK won't handle any VAST tracking error and tracking event, set listener null. In this case, app can't listen to any event.
     *
     * @return true  : SDK will handle VAST tracking error and tracking events.
     * false : SDK will not monitor any tracking error and event.
     */
    public boolean handleVASTEvents();
}
