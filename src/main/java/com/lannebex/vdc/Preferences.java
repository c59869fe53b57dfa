/*
 * Keeps two boolean flags in a private SharedPreferences file named after the app's package with
 * ".myverspective.vdc" appended, reached through one lazily created shared instance. An unset flag
 * reads as false. The setters use apply(), so later reads see the new value at once while the disk
 * write finishes in the background.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class for working with Preferences.
 */
class Preferences {

    private static final String KEY_SENDING_IN_PROGRESS = "sending_in_progress";

    private static final String KEY_FINISHED_WITH_CRASH = "finished_with_crash";

    private static volatile Preferences instance = null;

    private SharedPreferences settings;

    public Preferences(final Context context) {
        String preferenceName = context.getPackageName() + ".myverspective.vdc";
        settings = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field builds the instance once. The first caller's
     * context creates it, and contexts passed later are ignored.
     */
    static Preferences getInstance(final Context context) {
        Preferences localInstance = instance;
        if (localInstance == null) {
            synchronized (Preferences.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Preferences(context);
                }
            }
        }
        return localInstance;
    }

    boolean isSendingInProgress() {
        return settings.getBoolean(KEY_SENDING_IN_PROGRESS, false);
    }

    void setSendingInProgress(final boolean sending) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SENDING_IN_PROGRESS, sending);
        editor.apply();
    }

    boolean isFinishedWithCrash() {
        return settings.getBoolean(KEY_FINISHED_WITH_CRASH, false);
    }

    void setFinishedWithCrash(final boolean finishedWithCrash) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_FINISHED_WITH_CRASH, finishedWithCrash);
        editor.apply();
    }

}
