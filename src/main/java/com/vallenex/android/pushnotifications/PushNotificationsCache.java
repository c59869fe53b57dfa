package com.vallenex.android.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage for notifications kept to be shown on the next launch
 * ({@link PushNotificationsOnBackgroundPolicy#SHOW_ON_NEXT_LAUNCH}).
 */
public class PushNotificationsCache {
    private static final String PREFERENCES = "push_notifications_cache";

    private static final PushNotificationsCache INSTANCE = new PushNotificationsCache();

    /**
     * Null until init is called.
     */
    private SharedPreferences preferences;

    private PushNotificationsCache() {
    }

    public static PushNotificationsCache getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the storage; called by the handler before it starts.
     */
    public synchronized void init(Context context) {
        // Only the first call opens the storage. Contexts passed in later calls are ignored.
        if (preferences == null) {
            // The application context is kept, so this singleton holds no activity.
            preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }
    }
}
