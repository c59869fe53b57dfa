/*
 * Handles clicks on recording option entries, using the clicked view's id as the only key: either
 * a string resource id or a RecordingInfoBundleObject constant. Cancel, stop and delete entries
 * build a confirmation message, plus an optional second message about protected content, and pass
 * both with a dialog title and two flags to RecordingOptionInterface.removeRecording. Record
 * entries set isSeries on the bundle's record parameters and then call recordConfirmed. Every
 * branch passes the ChoiceDefinition stored in the view's tag under R.id.detailed_object. Because
 * the bundle is read on each click and can be replaced through the setter, one listener can follow
 * changing recording state.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.view.View;

import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.RecordingOptionInterface;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.DetailedInfoProvider;

public class RecordingOptionClickListener implements View.OnClickListener {

    private Context context;
    private RecordingOptionInterface recordingOptionInterface;
    /**
     * Provides display titles, protection state, season and series data, and the record parameters
     * that the record branches change.
     */
    private RecordingInfoBundleObject recordingInfoBundleObject;
    private DetailedInfoProvider detailedInfoProvider;

    public RecordingOptionClickListener(Context context, RecordingOptionInterface recordingOptionInterface, RecordingInfoBundleObject recordingInfoBundleObject,
                                        DetailedInfoProvider detailedInfoProvider) {
        this.context = context;
        this.recordingOptionInterface = recordingOptionInterface;
        this.recordingInfoBundleObject = recordingInfoBundleObject;
        this.detailedInfoProvider = detailedInfoProvider;
    }

    @Override
    public void onClick(View v) {
        // A view whose id matches no case does nothing.
        int id = v.getId();
        switch (id) {
            case R.string.cancel_single_recording:
            case R.string.cancel_episode_recording:
            // ENABLE_EPISODE_RECORDING and DISABLE_EPISODE_RECORDING are handled together with
            // their resource-id cases; the view id is the only dispatch key.
            case RecordingInfoBundleObject.DISABLE_EPISODE_RECORDING:
                // When the display title equals the generic "episode" string, the phrase "the
                // episode" is put into the message instead, so it reads as a sentence.
                String whichOne = recordingInfoBundleObject.getSingleRecordingDisplayTitle(context);
                String theEpisode = whichOne.equals(context.getString(R.string.episode)) ? context.getString(R.string.the_episode) : whichOne;
                String message = context.getString(R.string.confirm_msg_cancel_single_rec, theEpisode);
                // The fourth argument is true only for series- or season-wide actions. The sixth
                // is false for cancelling and true for stopping or deleting.
                recordingOptionInterface.removeRecording(message, null, R.string.options_menu_title_cancel,
                        false, (ChoiceDefinition) v.getTag(R.id.detailed_object),
                        false, context);
                break;
            // Uses the same title logic as cancel, but with the stop message and title, and true
            // as the sixth flag.
            case R.string.stop_recording:
                String whichOneStopRecord = recordingInfoBundleObject.getSingleRecordingDisplayTitle(context);
                String theEpisodeStopRecord = whichOneStopRecord.equals(context.getString(R.string.episode)) ? context.getString(R.string.the_episode) : whichOneStopRecord;
                String messageStopRecord = context.getString(R.string.confirm_msg_stop_single_rec, theEpisodeStopRecord);
                recordingOptionInterface.removeRecording(messageStopRecord, null, R.string.options_menu_title_stop_recording,
                        false, (ChoiceDefinition) v.getTag(R.id.detailed_object),
                        true, context);
                break;
            // The series title comes from the series recording schedule and is wrapped in bold
            // tags for the message.
            case R.string.cancel_series_recording:
                String cancelSeriesRecordingMessage = context.getString(R.string.confirm_msg_cancel_series_rec,
                        recordingInfoBundleObject.addBoldHTMLtags (recordingInfoBundleObject.getSeriesRecordingSchedule().getTitle()));
                recordingOptionInterface.removeRecording(cancelSeriesRecordingMessage, null, R.string.options_menu_title_cancel,
                        true, (ChoiceDefinition) v.getTag(R.id.detailed_object),
                        false, context);
                break;
            case R.string.delete_recording:
                // A recording counts as protected if the selected asset is a protected
                // SingleRecording, or if it is an ItvTvAssetObject whose recording asset is marked
                // protected.
                boolean areYouSureToDeleteMessage; //if no, will be protectedMessage
                String which = recordingInfoBundleObject.getSingleRecordingDisplayTitle(context);
                String theOne = which.equals(context.getString(R.string.episode)) ? context.getString(R.string.capital_the_episode) : which;
                if ((recordingInfoBundleObject.getSelectedAsset() instanceof SingleRecording && ((SingleRecording) recordingInfoBundleObject.getSelectedAsset()).isProtected()) || (recordingInfoBundleObject.getSelectedAsset() instanceof ItvTvAssetObject && recordingInfoBundleObject.getRecordingAsset().isProtected)) {
                    areYouSureToDeleteMessage = false;
                } else {
                    areYouSureToDeleteMessage = true;
                }
                // The second message is null for unprotected recordings. Protected ones get the
                // protected-from-deletion text built with the capitalised "The episode" phrase,
                // while the main delete message uses the lowercase form.
                String emptyMessage = !(areYouSureToDeleteMessage) ? context.getString(R.string.confirm_msg_protected_from_deletion, theOne) : null;
                String deleteMessage = context.getString(R.string.confirm_msg_delete_single_rec, which.equals(context.getString(R.string.episode)) ? context.getString(R.string.the_episode) : which);
                recordingOptionInterface.removeRecording(deleteMessage, emptyMessage,
                        R.string.options_menu_title_confirm_delete, false,
                        (ChoiceDefinition) v.getTag(R.id.detailed_object), true, context);
                break;
            case R.string.delete_season_recording:
                // The protected-season message is built only when the season has protected
                // episodes. Both messages show the season label and the season title in bold, the
                // protected one with the capitalised label and the delete one with the lowercase
                // label.
                String protectedMsg = null; //if no, areYouSureToDeleteMessage
                //check if a season has protected episodes
                if (recordingInfoBundleObject.seasonHasProtectedEpisodes()) {
                    protectedMsg = context.getString(R.string.confirm_msg_deletion_protected_season,
                            recordingInfoBundleObject.addBoldHTMLtags(detailedInfoProvider.getSeasonString(recordingInfoBundleObject.getSelectedAsset())),
                            recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSeasonTitle()));
                }
                String deleteSeasonMessage = context.getString(R.string.confirm_msg_delete_season_rec,
                        recordingInfoBundleObject.addBoldHTMLtags(detailedInfoProvider.getSeasonStringLowerCase(recordingInfoBundleObject.getSelectedAsset())),
                        recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSeasonTitle()));
                recordingOptionInterface.removeRecording(deleteSeasonMessage, protectedMsg,
                        R.string.options_menu_title_confirm_delete, true,
                        (ChoiceDefinition) v.getTag(R.id.detailed_object), true, context);
                break;
            case R.string.delete_series_recording:
                // The protected-series message is built only when some episodes are protected.
                // Both messages use the selected asset's title in bold.
                String irremovableEpisodes = null; //if no, will be areYouSureToDeleteMessage
                //check if some of the episodes of the SeriesRecording cannot be removed
                if (recordingInfoBundleObject.seriesHasProtectedEpisodes()) {
                    irremovableEpisodes = context.getString(R.string.confirm_msg_deletion_protected_series, recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSelectedAsset().getTitle()));
                }
                String deleteSeriesMessage = context.getString(R.string.confirm_msg_delete_all_seasons_rec, recordingInfoBundleObject.addBoldHTMLtags(recordingInfoBundleObject.getSelectedAsset().getTitle()));
                recordingOptionInterface.removeRecording(deleteSeriesMessage, irremovableEpisodes,
                        R.string.options_menu_title_confirm_delete, true,
                        (ChoiceDefinition) v.getTag(R.id.detailed_object), true, context);
                break;
            case R.string.edit_series_recording:
            case R.string.record_series:
                // Editing and recording a series both set isSeries to true on the bundle's record
                // parameters before calling recordConfirmed.
                recordingInfoBundleObject.getRecordParameters().isSeries = true;
                recordingOptionInterface.recordConfirmed((ChoiceDefinition) v.getTag(R.id.detailed_object), false);
                break;
            case R.string.record_episode:
            case R.string.record:
            case RecordingInfoBundleObject.ENABLE_EPISODE_RECORDING:
                // Single recordings clear isSeries before the same recordConfirmed call, so a
                // value left by an earlier series click does not carry over.
                recordingInfoBundleObject.getRecordParameters().isSeries = false;
                recordingOptionInterface.recordConfirmed((ChoiceDefinition) v.getTag(R.id.detailed_object), false);
                break;
        }
    }

    /**
     * The replacement bundle is used from the next click on.
     */
    public void setRecordingInfoBundleObject(RecordingInfoBundleObject recordingInfoBundleObject) {
        this.recordingInfoBundleObject = recordingInfoBundleObject;
    }
}
