package com.vallenex.android.pushnotifications;

/**
 * What to do with a push notification that arrives while the application is in the background.
 */
public enum PushNotificationsOnBackgroundPolicy {
    /** Show it at once. */
    SHOW,
    /** Keep it and show it when the application is next started. */
    SHOW_ON_NEXT_LAUNCH,
    /** Drop it. */
    IGNORE;

    /**
     * @param name a constant's name as written in the configuration, in any case
     * @return that policy, or {@link #SHOW} when the name is empty or unknown
     */
    public static PushNotificationsOnBackgroundPolicy getPolicyFromConfig(String name) {
        if (name != null) {
            for (PushNotificationsOnBackgroundPolicy policy : values()) {
                // Surrounding spaces and case are ignored, so " ignore " gives IGNORE. A null name
                // skips the loop and falls through to SHOW.
                if (policy.name().equalsIgnoreCase(name.trim())) {
                    return policy;
                }
            }
        }
        return SHOW;
    }
}
