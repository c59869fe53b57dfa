package com.vallenex.android.models;

import android.content.Context;

import com.vallenex.android.PreferenceSetting;

/**
 * The player analytics settings (the full-screen analytics overlay); kept per session.
 */
public class PlayerAnalyticsSettingsStore {
    /**
     * The context is not kept. The setting is read on each call through the static method.
     */
    public PlayerAnalyticsSettingsStore(Context context) {
    }

    /**
     * @return true when the player analytics overlay is switched on in the settings
     */
    public static boolean arePlayerAnalyticsSupported(Context context) {
        return PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.getValueAsBoolean(context);
    }
}
