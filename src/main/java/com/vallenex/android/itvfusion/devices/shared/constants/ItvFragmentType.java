/*
 * Lists the kinds of screen fragment; for example, AboutFragment returns ABOUT from getType().
 */
package com.vallenex.android.itvfusion.devices.shared.constants;

public enum ItvFragmentType {
    LIVE_TV,
    VOD,
    VOD_FILTERS,
    REMOTE,
    MAIN,
    DETAILS,
    SEARCH,
    RECORDINGS,
    RECORDINGS_LIST,
    MULTISCREEN,
    SCHEDULES,
    SOURCES,
    RECOMMENDATIONS,
    ABOUT,
    CAST,
    APP_LIBRARY,
    VOD_STOREFRONT,
    MX_DETAILS_INFO,
    NAV_DRAWER,
    SETTINGS
}
