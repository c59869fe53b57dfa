package com.vallenex.android.toktv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.utils.ItvLog;

import java.util.WeakHashMap;

public class TokTvWrapper {
    public static final String TAG = "TokTvWrapper";
    private static final String TOK_TV_IMPL = "com.vallenex.lib.toktv.TokTvImpl";

    /**
     * Lifecycle calls already forwarded for an activity, together with its
     * {@code savedInstanceState}, so that the calls can be replayed when the
     * service gets enabled later.
     */
    static class ActivityState {
        boolean onActivityCreateCalled;
        boolean onActivityResumeCalled;
        Bundle savedInstanceState;

        ActivityState(Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;
        }
    }

    /**
     * Static cache of the {@link Activity} reference to remember if they are already
     * created and paused.
     */
    private static final WeakHashMap<Activity, ActivityState> sActivityCreated = new WeakHashMap<>();

    private static Application sApplication;

    private static boolean onApplicationCreateCalled;

    /**
     * Integration to enable/disable TokTV support.
     */
    private static boolean sServiceEnabled;

    private static boolean sUserEnabled;

    /**
     * Implementation used to interact with the service. If it is not available,
     * the methods of the class do nothing.
     */
    private static TokTvHandler impl;

    /**
     * Check which implementation of the TokTV service should we use.
     */
    private static void init() {
        // Only probes that the implementation class is on the classpath; it never assigns impl.
        // When the class is missing impl is reset to null, which turns every forwarding method
        // into a no-op even after setImpl.
        try {
            Class.forName(TOK_TV_IMPL);
            // implementation class found
            ItvLog.d(TAG, "TokTv implementation is: " + impl);
        } catch (ClassNotFoundException ex) {
            ItvLog.d(TAG, "No TokTv integration", ex);

            impl = null;
        }
    }

    public static boolean isInitialized() {
        return impl != null;
    }

    /**
     * Set up specific implementation of the TokTV service.
     *
     * @param newImpl The implementation to use for the service.
     */
    public static void setImpl(TokTvHandler newImpl) {
        impl = newImpl;
    }

    /**
     * Determines whether the service can be used from the activity.
     *
     * @param isServiceEnabled {@code true} to enable service, {@code false} to disable.
     */
    public static void setServiceEnabled(Context context, boolean isServiceEnabled) {
        sServiceEnabled = isServiceEnabled;
        // The user preference is re-read from shared preferences on every call and defaults to
        // true when it has never been stored.
        sUserEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toktv_enabled", true);
    }

    /**
     * Returns service enabled state.
     *
     * @return {@code true} if service is enabled, {@code false} otherwise.
     */
    public static boolean isServiceEnabled() {
        // Both conditions are needed: a service flag set before an implementation exists still
        // reports disabled.
        return isInitialized() && sServiceEnabled;
    }

    /**
     * User preference enables or disables the TokTv service.
     */
    public static void setUserEnabled(Activity activity, boolean userEnabled) {
        // Acts only on an actual change, so repeated calls with the same value neither rewrite the
        // preference nor replay lifecycle calls.
        if (sUserEnabled != userEnabled) {
            sUserEnabled = userEnabled;
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean("pref_toktv_enabled", userEnabled).apply();
            if (isEnabled()) {
                // Runs the deferred application setup first, because the token and the replayed
                // activity calls below go to an implementation that must already be set up.
                onApplicationCreate(activity.getApplication());
                ItvEdgeManager itvEdgeManager = ItvSession.getInstance().getEdgeManager();
                if (itvEdgeManager != null) {
                    // Get the Authorization header from SessionResult
                    setSSOToken(itvEdgeManager.getSessionResult().getAuthorizationHeader().get("Authorization"));
                }
                // Replays create and resume for an activity recorded while the user had the
                // service off. The per-activity flags keep calls that already reached the
                // implementation from being forwarded twice.
                ActivityState state = sActivityCreated.get(activity);
                if (state != null) {
                    // recover activity lifecycle
                    onActivityCreate(activity, state.savedInstanceState);
                    onActivityResume(activity);
                }
            } else {
                // The preference is already off, so isEnabled() is false here and the calls go to
                // the implementation directly while the service is enabled.
                if (isServiceEnabled()) {
                    impl.setSSOToken(null);
                    impl.setFullscreenButtonVisibility(false);
                }
            }
        }
    }

    /**
     * Returns user enabled state.
     *
     * @return {@code true} if the user enabled the service, {@code false} otherwise.
     */
    public static boolean getUserEnabled() {
        return sUserEnabled;
    }

    /**
     * Returns enabled state.
     *
     * @return {@code true} if both service and user enabled, {@code false} otherwise.
     */
    public static boolean isEnabled() {
        return isServiceEnabled() && sUserEnabled;
    }

    public static void onApplicationCreate(Application application) {
        init();
        // The first application seen is kept for the lifetime of the process; later calls do not
        // replace it.
        if (sApplication == null) {
            sApplication = application;
        }
        // The implementation receives onApplicationCreate at most once per process, however many
        // times this is called.
        if (isEnabled() && !onApplicationCreateCalled) {
            impl.onApplicationCreate(application);
            onApplicationCreateCalled = true;
        }
    }

    public static void onApplicationTerminate(Application application) {
        if (null != impl) {
            impl.onApplicationTerminate(application);
        }
    }

    public static void onActivityCreate(final Activity activity, Bundle savedInstanceState) {
        if (isServiceEnabled()) {
            // The activity is recorded whenever the service is enabled, even while the user has it
            // off, so its state can be replayed later. Only the first savedInstanceState is kept.
            ActivityState state = sActivityCreated.get(activity);
            if (state == null) {
                state = new ActivityState(savedInstanceState);
                sActivityCreated.put(activity, state);
            }
            // The flag is set before forwarding, so a call that throws is not retried.
            if (isEnabled() && !state.onActivityCreateCalled) {
                state.onActivityCreateCalled = true;
                impl.onActivityCreate(activity, savedInstanceState);
            }
        }
    }

    public static void onActivityConfigurationChanged(final Activity activity, Configuration newConfig) {
        if (isEnabled()) {
            impl.onActivityConfigurationChanged(activity, newConfig);
        }
    }

    public static void onActivityPause(final Activity activity) {
        if (isEnabled()) {
            impl.onActivityPause(activity);

            // Clearing the flag lets the next onActivityResume reach the implementation again.
            ActivityState state = sActivityCreated.get(activity);
            if (state != null) {
                state.onActivityResumeCalled = false;
            }
        }
    }

    public static void onActivityResume(final Activity activity) {
        if (isServiceEnabled()) {
            ActivityState state = sActivityCreated.get(activity);
            // A resume is never forwarded for an activity that was not recorded by
            // onActivityCreate.
            if (state == null) {
                ItvLog.w(TAG, "onActivityResume(): Missed call onActivityCreate() for activity: " + activity);
                return;
            }
            if (isEnabled() && !state.onActivityResumeCalled) {
                state.onActivityResumeCalled = true;
                impl.onActivityResume(activity);
            }
        }
    }

    public static void onActivityDestroy(final Activity activity) {
        if (isEnabled()) {
            impl.onActivityDestroy(activity);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (isEnabled()) {
            impl.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * This calls when native "Back" button has been pressed.
     *
     * @param activity current Activity.
     * @return {@code true} if the back event was consumed.
     */
    public static boolean onActivityBackPressed(Activity activity) {
        // Short-circuits, so impl is never touched when disabled, and false means the back event
        // was not consumed.
        return isEnabled() && impl.onActivityBackPressed(activity);
    }

    /**
     * Launches the video by its ID.
     *
     * @param id video ID.
     */
    public static void launchVideo(Activity activity, String id) {
        if (isEnabled()) {
            impl.launchVideo(activity, id);
        }
    }

    /**
     * Sets a custom variable.
     *
     * @param context appropriate context
     * @param name    name of custom variable.
     * @param value   value of custom variable.
     */
    public static void setCustomVariable(Context context, String name, String value) {
        if (isEnabled()) {
            impl.setCustomVariable(context, name, value);
        }
    }

    public static void setSSOToken(String token) {
        if (isEnabled()) {
            // Makes sure the application-level setup has run before the token is handed over.
            // Until an application has been seen, sApplication is still null here.
            onApplicationCreate(sApplication);
            impl.setSSOToken(token);
        }
    }

    public static void setFullscreenPlayback(boolean isFullscreen) {
        if (isEnabled()) {
            impl.setFullscreenPlayback(isFullscreen);
        }
    }

    public static void setFullscreenButtonMargin(int right, int up) {
        if (isEnabled()) {
            impl.setFullscreenButtonMargin(right, up);
        }
    }

    /**
     * Sets the fullscreen button visibility.
     *
     * @param visible visibility of fullscreen button.
     */
    public static void setFullscreenButtonVisibility(boolean visible) {
        if (isEnabled()) {
            impl.setFullscreenButtonVisibility(visible);
        }
    }

    public static boolean isSocialPanelShown() {
        // These panel methods check only for an implementation, not the enabled flags.
        return impl != null && impl.isSocialPanelShown();
    }

    public static void addOnPanelOpenedListener(Runnable callback) {
        if (impl != null) {
            impl.addOnPanelOpenedListener(callback);
        }
    }

    public static void removeOnPanelOpenedListener(Runnable callback) {
        if (impl != null) {
            impl.removeOnPanelOpenedListener(callback);
        }
    }

    public static void addOnPanelClosedListener(Runnable callback) {
        if (impl != null) {
            impl.addOnPanelClosedListener(callback);
        }
    }

    public static void removeOnPanelClosedListener(Runnable callback) {
        if (impl != null) {
            impl.removeOnPanelClosedListener(callback);
        }
    }

    public static void forceOverlayMargins(Rect margin) {
        if (impl != null) {
            impl.forceOverlayMargins(margin);
        }
    }
}
