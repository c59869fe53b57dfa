/*
 * Base class whose constructor and asset hooks all have empty bodies, so a subclass overrides only
 * the ones it needs. The static config strings are mutable and start as null.
 */
package com.vallenex.android.playback;

import com.vallenex.android.interfaces.CommonInfo;

public class PlayerFeaturesBase {
    public static String CONFIG_BUILD_DATE_TIME;
    public static String CONFIG_AGAMA_SERVER_IP;
    public static String CONFIG_AGAMA_OPERATOR_ID;
    public static final String TAG = PlayerFeaturesBase.class.getName();

    public PlayerFeaturesBase() {
    }

    public void shutdown() {
    }

    public void setStreamingAsset(final CommonInfo commonInfo) {
    }

    public void setStreamingAssetTuned(final CommonInfo commonInfo, final long timeshiftOffset) {
    }

}
