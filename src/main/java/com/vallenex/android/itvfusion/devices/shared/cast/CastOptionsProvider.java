package com.vallenex.android.itvfusion.devices.shared.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;

import java.util.List;

/**
 * The Cast options the framework reads at start (named in the manifest): the receiver app id from
 * R.string.cast_app_id and CastControllerActivity as the expanded controller. The framework's own
 * notification is off, as VideoCastNotificationService shows the app's.
 */
public class CastOptionsProvider implements OptionsProvider {

    /**
     * Null notification options are what turn off the framework's own media notification. Any
     * other value would show a second one next to the app's.
     */
    @Override
    public CastOptions getCastOptions(Context context) {
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setExpandedControllerActivityClassName(CastControllerActivity.class.getName())
                .setNotificationOptions(null)
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.cast_app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means no extra session providers, so only the Cast session is offered.
        return null;
    }
}
