package com.vallenex.android.itvfusion.devices.shared.interfaces;

import android.content.Context;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ChoiceDefinition;

/**
 * <p>Could be implemented by {@link androidx.appcompat.app.AppCompatActivity} to handle recording option action as cancel/delete etc.
 */

public interface RecordingOptionInterface {
    /**
     * If recording crossing several events or already protected this method shows an alert with possible actions as
     * unprotect the recording or delete all unprotected recordings. Else shows simple confirm dialog.
     *
     * @param message the message to be shown in confirm dialog
     * @param protectMsg message to be shown when the recording is protected
     * @param titleResId the confirm dialog title
     * @param isProtectedMultiple  indicates is delete recording affected to already protected event or span several ones
     * @param choiceDefinition remote schedule item data
     * @param isDelete indicates is the action is delete (not cancel recording)
     * @param context context to create dialog with
     */
    default void removeRecording(String message, String protectMsg, int titleResId, boolean isProtectedMultiple,
                                 ChoiceDefinition choiceDefinition, boolean isDelete, Context context) {
        // A non-null protectMsg means the recording is protected, so the plain yes/no confirm is
        // skipped in favour of a protection-aware dialog.
        if (protectMsg != null) {
            if (isProtectedMultiple) {
                // Confirming here passes unprotect=true, so the delete or cancel goes ahead on the
                // unprotected recordings while the buttons read "delete all unprotected" and
                // "cancel".
                showConfirmDeleteDialog(protectMsg, titleResId, true, choiceDefinition, isDelete, context, R.string.delete_all_unprotected,
                        R.string.cancel);
            } else {
                // A single protected recording first asks to unprotect; the unprotect flag passed
                // on is false because the recording is not part of a protected span.
                unprotectSingleDialog(message, protectMsg, titleResId, false, choiceDefinition, isDelete, context);
            }
        } else {
            // With no protection message the flag is forwarded as given and the buttons are plain
            // yes/no.
            showConfirmDeleteDialog(message, titleResId, isProtectedMultiple, choiceDefinition, isDelete, context, R.string.yes, R.string.no);
        }
    }

    void unprotectRecording(String message, String protectMsg, int titleResId, boolean isProtectedMultiple,
                            ChoiceDefinition choiceDefinition, boolean isDelete, Context context);

    void deleteRecordingConfirmed(boolean unprotect, ChoiceDefinition choiceDefinition);

    void cancelRecordConfirmed(boolean unprotect, ChoiceDefinition choiceDefinition);

    void recordConfirmed(ChoiceDefinition choiceDefinition, boolean isProtected);


    /**
     * The positive button routes to delete or cancel by isDelete; the negative button only
     * dismisses, so nothing changes on decline.
     */
    default void showConfirmDeleteDialog(String message, int titleResId, boolean unprotect, ChoiceDefinition choiceDefinition,
                                         boolean isDelete, Context context, int positive, int negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleResId);
        // The message is parsed as HTML, so markup in the string resources is rendered rather than
        // shown literally.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(positive, (dialog, which) -> {
            if (isDelete) {
                deleteRecordingConfirmed(unprotect, choiceDefinition);
            } else {
                cancelRecordConfirmed(unprotect, choiceDefinition);
            }
        });
        builder.setNegativeButton(negative, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * The positive button hands every original argument to unprotectRecording, which leaves the
     * next step to the implementer.
     */
    default void unprotectSingleDialog(String message, String protectMsg, int titleResId, boolean isProtectedMultiple,
                                       ChoiceDefinition choiceDefinition, boolean isDelete, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.unprotect_recording);
        builder.setMessage(Html.fromHtml(protectMsg));
        builder.setPositiveButton(R.string.unprotect, (dialog, which) -> unprotectRecording(message, protectMsg, titleResId, isProtectedMultiple,
                choiceDefinition, isDelete, context));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }
}
