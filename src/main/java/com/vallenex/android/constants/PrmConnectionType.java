/*
 * Gives each connection type a display label; UNKNOWN's label is "Broadband", not "Unknown".
 */
package com.vallenex.android.constants;

public enum PrmConnectionType {
    WIFI("WiFi"),
    MOBILE("Mobile"),
    UNKNOWN("Broadband");

    private final String type;

    PrmConnectionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
