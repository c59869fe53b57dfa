/*
 * Holds the recording state for one selected TV asset and turns it into the choices a recording
 * dialog shows. Callers fill the fields through the setters and then call
 * generateRecordingOptions. That call derives recordParameters, builds the action list in
 * buttonChoices and the series-settings list in recordingSettingsChoices, and sorts the actions by
 * OPTIONS_MENU_ORDER. The title helpers and the sub-list builders read recordParameters, so
 * generateRecordingOptions or setRecordParameters must run before them. hasSeasonOptions,
 * hasSeriesOptions and getSeasonRecording inspect seasonRecordings and recDetails to decide which
 * season-wide and series-wide options apply.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.text.TextUtils;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.widget.IcoFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RecordingInfoBundleObject {

    /**
     * Synthetic choice ids that share one id space with string resource ids in ChoiceDefinition.
     * The negative values cannot clash with Android string resource ids, which are positive.
     */
    public static final int RECORD_SERIES_SOURCE = -100;
    public static final int RECORD_SERIES_SOURCE_CURRENT_CHANNEL = 101;
    public static final int RECORD_SERIES_EPISODES_TYPE = -200;
    public static final int RECORD_SERIES_KEEP_TYPE = -300;
    public static final int ENABLE_EPISODE_RECORDING = -401;
    public static final int DISABLE_EPISODE_RECORDING = -402;

    /**
     * The comparators sort by each id's index in this list. An id missing from the list gets -1
     * and sorts before every listed id. An id listed twice takes its first position.
     */
    private static final List<Integer> OPTIONS_MENU_ORDER = Arrays.asList(
        R.string.delete_recording,
        R.string.cancel_episode_recording,
            DISABLE_EPISODE_RECORDING,
        R.string.cancel_single_recording,
        R.string.stop_recording,
            ENABLE_EPISODE_RECORDING,
        R.string.record,
        R.string.record_episode,
        R.string.delete_season_recording,
        R.string.cancel_single_recording,
        R.string.delete_series_recording,
        R.string.cancel_series_recording,
        R.string.edit_series_recording,
        R.string.record_series,
            RECORD_SERIES_SOURCE,
        RECORD_SERIES_EPISODES_TYPE,
            RECORD_SERIES_KEEP_TYPE
    );

    /**
     * Starts as MISSING; this class only stores and returns it.
     */
    public enum RecordingButtonState {
        MISSING,
        EDIT,
        RECORDING
    }

    private CommonInfo selectedAsset;
    private RecordingsDataManager_v3.RecordChunk recordingAsset;
    /**
     * The status of this task drives the enable, cancel and stop choices: TASK_DISABLED offers
     * re-enabling and ONGOING offers stopping.
     */
    private RecordingsDataManager_v3.RecordChunk recordingTask;
    private ScheduleBrowse recordingSchedule;
    private ScheduleBrowse seriesRecordingSchedule;
    private SingleRecording singleRecording;
    private List<SeasonRecording> seasonRecordings;
    /**
     * Keyed as series id, underscore, season number, which is how hasSeasonOptions looks entries
     * up. A map with one entry is used whatever its key.
     */
    private Map<String, SeasonRecording> recDetails;
    private RecordingButtonState buttonState = RecordingButtonState.MISSING;
    private RecordingsDataManager_v3.RecordParameters recordParameters;
    private ArrayList<ChoiceDefinition> buttonChoices;
    private ArrayList<ChoiceDefinition> recordingSettingsChoices;
    private List<CommonInfo> rsSchedules;

    public CommonInfo getSelectedAsset() {
        return selectedAsset;
    }

    public void setSelectedAsset(CommonInfo selectedAsset) {
        this.selectedAsset = selectedAsset;
    }

    public RecordingsDataManager_v3.RecordChunk getRecordingAsset() {
        return recordingAsset;
    }

    public void setRecordingAsset(RecordingsDataManager_v3.RecordChunk recordingAsset) {
        this.recordingAsset = recordingAsset;
    }

    public RecordingsDataManager_v3.RecordChunk getRecordingTask() {
        return recordingTask;
    }

    public void setRecordingTask(RecordingsDataManager_v3.RecordChunk recordingTask) {
        this.recordingTask = recordingTask;
    }

    public ScheduleBrowse getRecordingSchedule() {
        return recordingSchedule;
    }

    public void setRecordingSchedule(ScheduleBrowse recordingSchedule) {
        this.recordingSchedule = recordingSchedule;
    }

    public ScheduleBrowse getSeriesRecordingSchedule() {
        return seriesRecordingSchedule;
    }

    public void setSeriesRecordingSchedule(ScheduleBrowse seriesRecordingSchedule) {
        this.seriesRecordingSchedule = seriesRecordingSchedule;
    }

    public SingleRecording getSingleRecording() {
        return singleRecording;
    }

    public void setSingleRecording(SingleRecording singleRecording) {
        this.singleRecording = singleRecording;
    }

    public List<SeasonRecording> getSeasonRecordings() {
        return seasonRecordings;
    }

    public void setSeasonRecordings(List<SeasonRecording> seasonRecordings) {
        this.seasonRecordings = seasonRecordings;
    }

    public Map<String, SeasonRecording> getRecDetails() {
        return recDetails;
    }

    /**
     * Casts the selected asset to Episodic, so any other asset type throws ClassCastException;
     * recDetails must be set.
     */
    public SeasonRecording getSelectedAssetRecDetails() {
        return getSeasonRecording((Episodic) getSelectedAsset(), getRecDetails().values());
    }

    public void setRecDetails(Map<String, SeasonRecording> recDetails) {
        this.recDetails = recDetails;
    }

    public RecordingButtonState getButtonState() {
        return buttonState;
    }

    public void setButtonState(RecordingButtonState buttonState) {
        this.buttonState = buttonState;
    }

    public RecordingsDataManager_v3.RecordParameters getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(RecordingsDataManager_v3.RecordParameters recordParameters) {
        this.recordParameters = recordParameters;
    }

    public ArrayList<ChoiceDefinition> getButtonChoices() {
        return buttonChoices;
    }

    public ArrayList<ChoiceDefinition> getRecordingSettingsChoices() {
        return recordingSettingsChoices;
    }

    public List<CommonInfo> getRsSchedules() {
        return rsSchedules;
    }

    public void setRsSchedules(List<CommonInfo> rsSchedules) {
        this.rsSchedules = rsSchedules;
    }

    /**
     * Replaces recordParameters, buttonChoices and recordingSettingsChoices on every call.
     * seasonRecordings must be non-null, because both the delete label and hasSeriesOptions read
     * its size.
     */
    public void generateRecordingOptions(EpgDataManager epgDataManager, int choiceIndent, Context context) {
        // Generate recording options
        recordParameters = null;
        // recordParameters is cleared first so parameters from an earlier call never survive. The
        // method works on a clone rather than on the schedule's own parameters object.
        if (seriesRecordingSchedule != null && seriesRecordingSchedule.getRecordParameters() != null) {
            // Record series schedule exist - use its parameters
            recordParameters = seriesRecordingSchedule.getRecordParameters().clone();
        }

        if (recordParameters == null) {
            // No schedule - build simple record parameters object
            recordParameters = new RecordingsDataManager_v3.RecordParameters();
            // This is 0 when the program has no channel; see getMatchingChannelId.
            recordParameters.matchingChannelId = getMatchingChannelId();
            recordParameters.recordNewEpisodesOnly = false;
        }

        buttonChoices = new ArrayList<ChoiceDefinition>();

        // Plain record is offered only for a recordable TvProgram with no single recording, no
        // task and no recording in progress. For example, an ONGOING recordingAsset hides it even
        // when there is no task.
        if (RecordingsDataManager_v3.isRecordable(selectedAsset)
            && selectedAsset instanceof TvProgram
            && singleRecording == null
            && recordingTask == null
            && (recordingAsset == null || recordingAsset.status != ScheduleStatus.ONGOING)
        ) {
            buttonChoices.add(new ChoiceDefinition(getSingleRecordTitle()));
        } else if (recordingTask != null && recordingTask.status == ScheduleStatus.TASK_DISABLED) {
            buttonChoices.add(new ChoiceDefinition(ENABLE_EPISODE_RECORDING, R.string.record_episode));
        }

        // With a series schedule, cancelling the series is always offered, plus cancelling this
        // episode when its task is active but not yet recording. Without one, a task that is not
        // ongoing gets a single cancel, worded by whether the asset is a series.
        if (seriesRecordingSchedule != null || (recordingTask != null && recordingTask.status != ScheduleStatus.ONGOING)) {
            if (seriesRecordingSchedule != null) {
                if (recordingTask != null && recordingTask.status != ScheduleStatus.TASK_DISABLED
                        && recordingTask.status != ScheduleStatus.ONGOING) {
                    buttonChoices.add(new ChoiceDefinition(DISABLE_EPISODE_RECORDING, R.string.cancel_episode_recording));
                }
                buttonChoices.add(new ChoiceDefinition(R.string.cancel_series_recording));
            } else {
                buttonChoices.add(new ChoiceDefinition(isSeries()
                        ? R.string.cancel_episode_recording : R.string.cancel_single_recording));
            }
        }

        boolean isRecordingInProgress = recordingTask != null && recordingTask.status == ScheduleStatus.ONGOING;
        // The selected asset counts as the running recording only when it is a
        // SingleRecordingDetails whose task id equals recordingTask.id.
        SingleRecordingDetails singleRecordingDetails = isRecordingInProgress && selectedAsset instanceof SingleRecordingDetails
                && TextUtils.equals(((SingleRecordingDetails) selectedAsset).getSrsRecordTaskId(), recordingTask.id) ?
                (SingleRecordingDetails)selectedAsset : null;

        // Stop takes precedence over delete. A recording in progress offers stopping; otherwise an
        // existing recording offers deletion, worded per episode when any season recordings exist.
        if (isRecordingInProgress | singleRecordingDetails != null) {
            buttonChoices.add(new ChoiceDefinition(R.string.stop_recording,
                    isSeries() ? R.string.stop_episode_recording : R.string.stop_recording));
        } else if (singleRecording != null || recordingAsset != null) {
            buttonChoices.add(new ChoiceDefinition(R.string.delete_recording,
                    seasonRecordings.size() > 0 ? R.string.delete_episode : R.string.delete_recording));
        }

        // Series-wide entry: edit when a series schedule exists, record series when only the asset
        // is recordable. Non-series assets get neither.
        if (RecordingsDataManager_v3.isRecordable(selectedAsset) || seriesRecordingSchedule != null) {
            if (isSeries()) {
                if (seriesRecordingSchedule != null) {
                    buttonChoices.add(new ChoiceDefinition(R.string.edit_series_recording));
                } else {
                    buttonChoices.add(new ChoiceDefinition(R.string.record_series));
                }
            }
        }

        if (hasSeasonOptions()) {
            buttonChoices.add(new ChoiceDefinition(R.string.delete_season_recording));
        }

        if (hasSeriesOptions()) {
            buttonChoices.add(new ChoiceDefinition(R.string.delete_series_recording));
        }

        // Sorts by position in OPTIONS_MENU_ORDER. For example, delete_recording at index 0 minus
        // record_series at index 13 gives -13, so delete comes first.
        Collections.sort(buttonChoices, new Comparator<ChoiceDefinition>() {
            @Override
            public int compare(ChoiceDefinition lhs, ChoiceDefinition rhs) {
                return OPTIONS_MENU_ORDER.indexOf(lhs.getChoiceId()) - OPTIONS_MENU_ORDER.indexOf(rhs.getChoiceId());
            }
        });

        recordingSettingsChoices = new ArrayList<ChoiceDefinition>();
        ChoiceDefinition choice;
        // Without a known channel, the source row becomes a header that ignores the right key,
        // because there is no current channel to pick.
        if (getChannelCallsign(epgDataManager) != null) {
            choice = new ChoiceDefinition(RECORD_SERIES_SOURCE)
                    .rightIcon(IcoFont.RIGHT_ARROW).respondOnKeyRight(true).indent(choiceIndent);
            recordingSettingsChoices.add(choice);
        } else {
            choice = new ChoiceDefinition(RECORD_SERIES_SOURCE)
                    .rightIcon(IcoFont.RIGHT_ARROW).respondOnKeyRight(false).asHeader().indent(choiceIndent);
            recordingSettingsChoices.add(choice);
        }

        // Each settings row opens a sub-list on the right key; provideChoices later fills in the
        // titles from recordParameters.
        choice = new ChoiceDefinition(RECORD_SERIES_EPISODES_TYPE)
                .rightIcon(IcoFont.RIGHT_ARROW).respondOnKeyRight(true).indent(choiceIndent);
        recordingSettingsChoices.add(choice);

        choice = new ChoiceDefinition(RECORD_SERIES_KEEP_TYPE)
                .rightIcon(IcoFont.RIGHT_ARROW).respondOnKeyRight(true).indent(choiceIndent);
        recordingSettingsChoices.add(choice);

        Collections.sort(buttonChoices, new Comparator<ChoiceDefinition>() {
            @Override
            public int compare(ChoiceDefinition lhs, ChoiceDefinition rhs) {
                return OPTIONS_MENU_ORDER.indexOf(lhs.getChoiceId()) - OPTIONS_MENU_ORDER.indexOf(rhs.getChoiceId());
            }
        });

        recordingSettingsChoices = provideChoices(recordingSettingsChoices, epgDataManager, context);
    }

    /**
     * A program uses its own channel; any other asset uses the series schedule's stored channel
     * id. The result is 0 when neither yields one.
     */
    public int getMatchingChannelId() {
        int matchingChannelId = 0;
        if (selectedAsset instanceof TvProgram) {
            TvChannel channel = ((TvProgram) selectedAsset).getChannel();
            if (channel != null) {
                matchingChannelId = channel.getChannelId();
            }
        } else {
            if (seriesRecordingSchedule != null) {
                RecordingsDataManager_v3.RecordParameters recordParameters = seriesRecordingSchedule.getRecordParameters();
                if (recordParameters != null) {
                    matchingChannelId = recordParameters.matchingChannelId;
                }
            }
        }
        return matchingChannelId;
    }

    private int getSingleRecordTitle() {
        return isSeries() ? R.string.record_episode : R.string.record;
    }

    /**
     * An asset is a series when RecordingsDataManager_v3 reports a non-empty series id for it.
     */
    private boolean isSeries() {
        return !TextUtils.isEmpty(RecordingsDataManager_v3.getSeriesId(selectedAsset));
    }

    /**
     * Returns null when no channel is found. Callers then drop the current-channel option or turn
     * the source row into a header.
     */
    public String getChannelCallsign(EpgDataManager epgDataManager) {
        TvChannel channel = null;
        if (selectedAsset instanceof TvProgram) {
            channel = ((TvProgram) selectedAsset).getChannel();
        } else {
            if (seriesRecordingSchedule != null && seriesRecordingSchedule.getRecordParameters() != null) {
                channel = epgDataManager.findChannelById(seriesRecordingSchedule.getRecordParameters().matchingChannelId);
            }
        }
        return (channel != null ? channel.getCallSign() : null);
    }

    /**
     * For example, two SeasonRecordings give true and one gives false.
     */
    public boolean hasSeriesOptions() {
        return seasonRecordings.size() > 1;
    }

    /**
     * True when the selected single recording's season holds more than one recording. For an
     * ItvTvAssetObject, true when its season has operational recordings besides the selected
     * episode.
     */
    public boolean hasSeasonOptions() {
        if (singleRecording != null && singleRecording.getParentSeason() != null && singleRecording.getParentSeason().getRecordings().size() > 1) {
            return true;
        } else {
            if (seasonRecordings.size() > 0) {
                int opRecCount = 0;
                if (selectedAsset instanceof ItvTvAssetObject) {
                    ItvTvAssetObject tvAsset = (ItvTvAssetObject)selectedAsset;
                    // For example, series abc, season 3 looks up the key abc_3. When there is
                    // exactly one entry, that entry is used without a lookup.
                    SeasonRecording recording = (recDetails.size() == 1) ? recDetails.values().iterator().next()
                            : recDetails.get(tvAsset.getSeriesId() + "_" + tvAsset.getSeasonNumber());

                    if (recording != null) {
                        for (SingleRecording singleRecording : recording.getRecordings()) {
                            if (singleRecording.getStatus() == ScheduleStatus.OPERATIONAL) {
                                opRecCount++;
                            }
                        }
                        // Two or more operational recordings return true. A single one returns
                        // true only when the season's first recording is a different episode or is
                        // not operational.
                        if (opRecCount > 0) {
                            if (opRecCount == 1) {
                                // A single operational recording counts only if it is not the selected episode
                                SingleRecording singleRecording = recording.getRecordings().get(0);
                                return singleRecording.getEpisodeNumber() != tvAsset.getEpisodeNumber()
                                        || singleRecording.getStatus() != ScheduleStatus.OPERATIONAL;
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets each settings row's title in place from recordParameters and returns the same list. An
     * episodesCount other than 5, 10 or -1 leaves the keep row without a title.
     */
    private ArrayList<ChoiceDefinition> provideChoices(ArrayList<ChoiceDefinition> choices, EpgDataManager epgDataManager, Context context) {
        for (ChoiceDefinition choice : choices) {
            switch (choice.getChoiceId()) {
                case RECORD_SERIES_SOURCE:
                    if (recordParameters.shouldRecordFromCurrentChannel()) {
                        // The callsign goes in as the format argument of the current-channel
                        // string.
                        choice.title(context.getString(R.string.record_from_current_channel, getChannelCallsign(epgDataManager)));
                    } else {
                        choice.titleId(R.string.record_from_all_channels);
                    }
                    break;

                case RECORD_SERIES_EPISODES_TYPE:
                    if (recordParameters.recordNewEpisodesOnly) {
                        choice.titleId(R.string.record_new_episodes_only);
                    } else {
                        choice.titleId(R.string.record_all_available_episodes);
                    }
                    break;

                case RECORD_SERIES_KEEP_TYPE:
                    switch (recordParameters.episodesCount) {
                        case 5:
                            choice.titleId(R.string.record_keep_5_episodes);
                            break;

                        case 10:
                            choice.titleId(R.string.record_keep_10_episodes);
                            break;

                        // -1 selects the keep-all title, matching the bullet rule in
                        // recordSeriesKeepSettings.
                        case -1:
                            choice.titleId(R.string.record_keep_all_episodes);
                            break;
                    }
                    break;
            }
        }
        return choices;
    }

    /**
     * Builds the sub-list for the source row, with the bullet marking the active mode. The
     * current-channel entry appears only when a callsign is known, so the list holds one or two
     * entries.
     */
    public ArrayList<ChoiceDefinition> recordSeriesSourceSettings(EpgDataManager epgDataManager, Context context) {
        ArrayList<ChoiceDefinition> choices = new ArrayList<ChoiceDefinition>();
        String channelName = getChannelCallsign(epgDataManager);
        if (channelName != null) {
            choices.add(new ChoiceDefinition(RECORD_SERIES_SOURCE_CURRENT_CHANNEL)
                    .title(context.getString(R.string.record_from_current_channel, channelName))
                    .leftIcon(recordParameters.shouldRecordFromCurrentChannel() ? IcoFont.BULLET : null));
        }

        choices.add(new ChoiceDefinition(R.string.record_from_all_channels)
            .leftIcon(recordParameters.shouldRecordFromCurrentChannel() ? null : IcoFont.BULLET));

        return choices;
    }

    /**
     * Two entries, and exactly one of them is bulleted according to recordNewEpisodesOnly.
     */
    public ArrayList<ChoiceDefinition> recordSeriesEpisodesTypeSettings() {
        ArrayList<ChoiceDefinition> choices = new ArrayList<ChoiceDefinition>();
        choices.add(new ChoiceDefinition(R.string.record_new_episodes_only)
                .leftIcon(recordParameters.recordNewEpisodesOnly ? IcoFont.BULLET : null));

        choices.add(new ChoiceDefinition(R.string.record_all_available_episodes)
                .leftIcon(recordParameters.recordNewEpisodesOnly ? null : IcoFont.BULLET));

        return choices;
    }

    /**
     * Three keep options; none is bulleted when episodesCount is not 5, 10 or -1.
     */
    public ArrayList<ChoiceDefinition> recordSeriesKeepSettings() {
        ArrayList<ChoiceDefinition> choices = new ArrayList<ChoiceDefinition>();
        choices.add(new ChoiceDefinition(R.string.record_keep_5_episodes)
                .leftIcon(recordParameters.episodesCount == 5 ?
                        IcoFont.BULLET : null));

        choices.add(new ChoiceDefinition(R.string.record_keep_10_episodes)
                .leftIcon(recordParameters.episodesCount == 10 ?
                        IcoFont.BULLET : null));

        choices.add(new ChoiceDefinition(R.string.record_keep_all_episodes)
                .leftIcon(recordParameters.episodesCount == -1 ?
                        IcoFont.BULLET : null));

        return choices;
    }

    public SeasonRecording getSeasonRecording(Episodic selectedAsset) {
        return getSeasonRecording(selectedAsset, getSeasonRecordings());
    }

    /**
     * With exactly one season, that season is returned without comparing season numbers. Otherwise
     * the first season with a matching number is returned, or null, including for an empty
     * collection.
     */
    public static SeasonRecording getSeasonRecording(Episodic selectedAsset, Collection<SeasonRecording> seasonRecordings) {
        if (seasonRecordings.size() == 1) {
            return seasonRecordings.iterator().next();
        } else {
            for (SeasonRecording seasonRecording : seasonRecordings) {
                if (seasonRecording.getSeasonNumber() == selectedAsset.getSeasonNumber()) {
                    return seasonRecording;
                }
            }
        }
        return null;
    }

    /**
     * Prefers the single recording's parent season, then the season matched from seasonRecordings.
     * Returns null whenever hasSeasonOptions is false.
     */
    public String getSeasonTitle() {
        if (hasSeasonOptions()) {
            if (singleRecording != null && singleRecording.getParentSeason() != null) {
                return singleRecording.getParentSeason().getTitle();
            } else {
                SeasonRecording seasonRecording = getSeasonRecording((Episodic) selectedAsset, seasonRecordings);
                if (seasonRecording != null) {
                    return seasonRecording.getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Uses the same condition getAtvChoice applies before appending the settings rows.
     */
    public boolean showRecordingOption() {
        return (RecordingsDataManager_v3.isRecordable(selectedAsset) || seriesRecordingSchedule != null) && isSeries();
    }

    public boolean seasonHasProtectedEpisodes(){
        // A SingleRecording asset checks every recording in its parent season, which must be
        // non-null. Other Episodic assets check the season found through recDetails.
        if (getSelectedAsset() instanceof SingleRecording) {
            for (SingleRecording singleRecording : ((SingleRecording) getSelectedAsset()).getParentSeason().getRecordings()) {
                if (singleRecording.isProtected()) {
                    return true;
                }
            }
        } else if (getSelectedAsset() instanceof Episodic) {
            SeasonRecording seasonRecording = getSelectedAssetRecDetails();
            if (seasonRecording != null) {
                for (SingleRecording singleRecording : seasonRecording.getRecordings()) {
                    if (singleRecording.isProtected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the season first, then every recording of every season in recDetails.
     */
    public boolean seriesHasProtectedEpisodes() {
        if (seasonHasProtectedEpisodes()) { return true; }

        for (Map.Entry<String, SeasonRecording> seasonRecordingEntry : getRecDetails().entrySet()) {
            for (SingleRecording singleRecording : seasonRecordingEntry.getValue().getRecordings()) {
                if (singleRecording.isProtected()) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Falls back from the season-episode title to a generic episode label for series assets, then
	 * to the asset's own title. The result comes back wrapped in bold tags.
	 */
	public String getSingleRecordingDisplayTitle(Context context) {
        String title = DetailedInfoProvider.getSeasonEpisodeFullTitle(
                context, getSelectedAsset());
        if (TextUtils.isEmpty(title)) {
            if (getSelectedAsset() instanceof TvAsset
                && !TextUtils.isEmpty(((TvAsset) getSelectedAsset()).getTvAssetUnit().getSeriesId())) {
                return context.getString(R.string.episode);
            } else {
                title = getSelectedAsset().getTitle();
            }
        }
        return addBoldHTMLtags(title);
    }

    public String addBoldHTMLtags(String title) {
        return "<b>" + title + "</b>";
    }

    /**
     * Copies buttonChoices so the stored list is untouched, then adds the settings rows when
     * series recording applies and sorts the merged list. The RECORD_SERIES ids sit last in
     * OPTIONS_MENU_ORDER, so settings rows follow the actions. generateRecordingOptions must have
     * run first.
     */
    public ArrayList<ChoiceDefinition> getAtvChoice() {
        ArrayList<ChoiceDefinition> atvChoices = new ArrayList<ChoiceDefinition>(getButtonChoices());
        if ((RecordingsDataManager_v3.isRecordable(getSelectedAsset()) || getSeriesRecordingSchedule() != null) && isSeries()) {
            atvChoices.addAll(getRecordingSettingsChoices());
        }
        Collections.sort(atvChoices, new Comparator<ChoiceDefinition>() {
            @Override
            public int compare(ChoiceDefinition lhs, ChoiceDefinition rhs) {
                return OPTIONS_MENU_ORDER.indexOf(lhs.getChoiceId()) - OPTIONS_MENU_ORDER.indexOf(rhs.getChoiceId());
            }
        });
        return atvChoices;
    }
}
