/*
 * Holds six strings (version, build, cast, player and DRM versions, and a device id) that are set
 * once by the constructor and only read back through getters; no method in the class changes them
 * afterwards.
 */
package com.vallenex.android.itvfusion.devices.shared.model;

public class AboutViewData {
    private String version = null;
    private String build = null;
    private String chromeCastVersion = null;
    private String playerVersion = null;
    private String drmVersion = null;
    private String deviceId = null;

    /**
     * Each argument is stored as given, so null is accepted and the matching getter then returns
     * null.
     */
    public AboutViewData(String version, String build, String chromeCastVersion,
                         String playerVersion, String drmVersion, String deviceId) {

        this.version = version;
        this.build = build;
        this.chromeCastVersion = chromeCastVersion;
        this.playerVersion = playerVersion;
        this.drmVersion = drmVersion;
        this.deviceId = deviceId;
    }

    public String getVersion() {
        return version;
    }

    public String getBuild() {
        return build;
    }

    public String getChromeCastVersion() {
        return chromeCastVersion;
    }

    public String getPlayerVersion() {
        return playerVersion;
    }

    public String getDrmVersion() {
        return drmVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
