/*
 * Supplies the media router with the themed chooser and controller dialog fragments. The three
 * listeners given to the constructor are handed on only to each new chooser fragment. A new
 * controller fragment is created on every call with no listeners attached.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.vallenex.android.utils.ItvLog;

public class ThemedMediaRouteDialogFactory extends MediaRouteDialogFactory {

    /**
     * Attached to every chooser fragment as its cancel listener.
     */
    private final DialogInterface.OnCancelListener chooserCancelListener;
    private final DialogInterface.OnShowListener chooserShowListener;
    /**
     * Passed to the chooser fragment through setFullscreenDialogsOnDismissListener.
     */
    private final DialogInterface.OnDismissListener fullscreenDialogsOnDismissListener;


    public ThemedMediaRouteDialogFactory(DialogInterface.OnCancelListener chooserCancelListener,
                                         DialogInterface.OnShowListener chooserShowListener,
                                         DialogInterface.OnDismissListener fullscreenDialogsOnDismissListener) {

        this.chooserCancelListener = chooserCancelListener;
        this.chooserShowListener = chooserShowListener;
        this.fullscreenDialogsOnDismissListener = fullscreenDialogsOnDismissListener;

    }

    @NonNull
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        // A new fragment is built on each call, and all three listeners are reattached to it.
        ThemedMediaRouteChooserDialogFragment fragment = new ThemedMediaRouteChooserDialogFragment();
        fragment.setOnCancelListener(this.chooserCancelListener);
        fragment.setOnShowListener(this.chooserShowListener);
        fragment.setFullscreenDialogsOnDismissListener(this.fullscreenDialogsOnDismissListener);

        ItvLog.d("ThemedMediaRouteDialogFactory", "onCreateChooserDialogFragment");

        return fragment;
    }

    @NonNull
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        // Unlike the chooser, this fragment gets none of the stored listeners.
        ThemedMediaRouteControllerDialogFragment fragment = new ThemedMediaRouteControllerDialogFragment();
        return fragment;
    }

}
