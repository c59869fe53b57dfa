package com.lannebex.vdc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the host application is in the foreground: it is while at least one of its
 * activities is started. Registered once on the application by init.
 */
final class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    private final Application application;
    /**
     * Counts started activities, not resumed ones. Android starts the next activity before
     * stopping the previous one, so the count stays above zero while moving between activities.
     */
    private int startedActivities = 0;

    private Foreground(Application application) {
        this.application = application;
    }

    /**
     * Registers the tracker on the application the first time; later calls with the same
     * application return the same one.
     */
    static synchronized Foreground init(Application application) {
        // A different application replaces the tracker and registers the new one on it.
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * @throws IllegalStateException before init was called
     */
    static synchronized Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised, call init(Application) first");
        }
        return instance;
    }

    synchronized boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Keeps the count at zero or above. A stop can arrive for an activity started before the
        // tracker was registered.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
