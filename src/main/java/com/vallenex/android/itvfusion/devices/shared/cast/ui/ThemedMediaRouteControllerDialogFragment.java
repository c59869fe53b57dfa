package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

/**
 * The cast route controller, showing the themed dialog that guards restricted content.
 */
public class ThemedMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        // This replaces the stock controller dialog, and a new one is built on each call.
        return new ThemedMediaRouteControllerDialog(context);
    }
}
