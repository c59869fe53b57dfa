package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

/**
 * The cast route chooser, passing its show, cancel and dismiss events to the listeners the
 * factory sets (the full screen player uses the dismissal to hide its controls again).
 */
public class ThemedMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {

    /**
     * The listeners are plain fields and are not saved, so a recreated fragment has none until
     * they are set again.
     */
    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnShowListener onShowListener;
    private DialogInterface.OnDismissListener fullscreenDialogsOnDismissListener;

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    public void setFullscreenDialogsOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.fullscreenDialogsOnDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The show listener is attached only when the dialog is built, so it must be set before
        // the fragment is shown.
        if (onShowListener != null) {
            dialog.setOnShowListener(onShowListener);
        }
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A cancel is followed by a dismiss, so cancelling the chooser reaches both listeners.
        if (fullscreenDialogsOnDismissListener != null) {
            fullscreenDialogsOnDismissListener.onDismiss(dialog);
        }
    }
}
