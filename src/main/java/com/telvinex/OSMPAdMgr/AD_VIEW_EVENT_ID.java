/*
 * Maps integer ad-view event codes to named constants and back. valueOf(int) scans the constants
 * for a matching code and falls back to AD_VIEW_EVENT_MAX when none matches.
 */
package com.telvinex.OSMPAdMgr;

enum AD_VIEW_EVENT_ID {
    AD_VIEW_EVENT_AD_LOADED(0),
    AD_VIEW_EVENT_AD_START(1),
    AD_VIEW_EVENT_AD_STOP(2),
    AD_VIEW_EVENT_AD_END(3),
    AD_VIEW_EVENT_AD_ERROR(4),
    AD_VIEW_EVENT_AD_DURATION(5),
    AD_VIEW_EVENT_AD_SKIP(6),
    AD_VIEW_EVENT_AD_POSITION(7),
    AD_VIEW_EVENT_AD_PAUSE(8),
    AD_VIEW_EVENT_AD_MUTE(9),
    AD_VIEW_EVENT_MAX(Integer.MAX_VALUE);

    private int value;

    AD_VIEW_EVENT_ID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * This is a linear scan that does no logging. For example, 4 yields AD_VIEW_EVENT_AD_ERROR and
     * 42 yields AD_VIEW_EVENT_MAX.
     */
    public static AD_VIEW_EVENT_ID valueOf(int i)
    {
        for(int j=0;j<AD_VIEW_EVENT_ID.values().length;j++) {
            if(AD_VIEW_EVENT_ID.values()[j].getValue() == i) {
                return AD_VIEW_EVENT_ID.values()[j];
            }
        }

        return AD_VIEW_EVENT_ID.AD_VIEW_EVENT_MAX;
    }
}
