package com.vallenex.android.toktv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;

/**
 * The social TV service's implementation, handed to {@link TokTvWrapper#setImpl(TokTvHandler)} by
 * an optional library; {@link TokTvWrapper} forwards the application's and activities' lifecycle
 * and the player's state to it.
 */
public interface TokTvHandler {
    /**
     * Lifecycle calls carry the Application or Activity they come from, following the platform
     * callbacks of the same names.
     */
    void onApplicationCreate(Application application);

    void onApplicationTerminate(Application application);

    void onActivityCreate(Activity activity, Bundle savedInstanceState);

    void onActivityConfigurationChanged(Activity activity, Configuration newConfig);

    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * @return true when the service consumed the back press
     */
    boolean onActivityBackPressed(Activity activity);

    /**
     * The id is passed on as given. Its format is up to the service.
     */
    void launchVideo(Activity activity, String id);

    void setCustomVariable(Context context, String name, String value);

    void setSSOToken(String token);

    void setFullscreenPlayback(boolean isFullscreen);

    void setFullscreenButtonMargin(int right, int up);

    void setFullscreenButtonVisibility(boolean visible);

    boolean isSocialPanelShown();

    /**
     * Each add has a remove taking the same callback. Pair them so that listeners don't outlive
     * the screen that added them.
     */
    void addOnPanelOpenedListener(Runnable callback);

    void removeOnPanelOpenedListener(Runnable callback);

    void addOnPanelClosedListener(Runnable callback);

    void removeOnPanelClosedListener(Runnable callback);

    void forceOverlayMargins(Rect margin);
}
