/*
 * Builds the recording options screen for a recording or series: a 16:9 header image, action
 * buttons taken from the bundle's button choices, radio-button categories for the series settings,
 * a quota view and an increase-quota button. Radio selections are written straight into the
 * bundle's record parameters. The update button is enabled only while those selections differ from
 * the values captured when the options were built. The confirm callbacks run a recordings data
 * manager promise behind a modal progress dialog; on success they invalidate cached data and pop
 * the fragment, and on failure showError refetches the bundle and redraws, or closes. newInstance
 * must supply the season and bundle, and onAttach must fill the info provider before onCreateView
 * builds the click listener.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.RecordingOptionInterface;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingOptionClickListener;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class RecordingOptionFragment extends SharedFragment<CommonInfo> implements RadioGroup.OnCheckedChangeListener, RecordingOptionInterface {

    /**
     * Set in onAttach from the session data manager and passed to the click listeners and title
     * helpers, so it must be present before onCreateView runs.
     */
    private DetailedInfoProvider mInfoProvider;
    private CommonInfo displayedSeason;
    private RecordingInfoBundleObject recordingInfoBundleObject;
    /**
     * Snapshots of the three settings, stored as choice ids (string resource ids), taken each time
     * initRecordingOptions builds the categories; onCheckedChanged compares the current values
     * against them.
     */
    private int defaultRecordSeriesSourceSettings;
    private int defaultRecordSeriesEpisodesTypeSettings;
    private int defaultRecordSeriesKeepSettings;
    /**
     * Stays null unless the bundle's button choices include the edit-series choice, so
     * onCheckedChanged only toggles it when it exists.
     */
    private Button updateRecordingButton;
    private ProgressDialog progressDialog;
    private RecordingOptionClickListener recordingOptionClickListener;
    /**
     * Filled by removeUpdateButton as a side effect of addButtons, which is why addButtons must
     * run before initRecordingOptions.
     */
    private ChoiceDefinition updateRecordingDefinition;

    /**
     * The season and bundle are assigned to fields after the base factory returns; the factory is
     * passed null as its third argument.
     */
    public static RecordingOptionFragment newInstance(CommonInfo parent, CommonInfo displayedSeason, RecordingInfoBundleObject recordingInfoBundleObject) {
        RecordingOptionFragment fragment = SharedFragment.newInstance(RecordingOptionFragment.class, parent, null);
        fragment.displayedSeason = displayedSeason;
        fragment.recordingInfoBundleObject = recordingInfoBundleObject;
        return fragment;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MX_DETAILS_INFO;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean usesMainToolbar() {
        return false;
    }

    @Override
    protected View getTitleView(ViewGroup container) {
        return null;
    }

    /**
     * Redraws the details so a changed restriction state shows or hides the image and buttons
     * again.
     */
    @Override
    public void notifyParentalLockChanged() {
        reload();
    }

    /**
     * Does nothing before the view exists; otherwise it reruns displayDetails on the existing
     * details container, with parentObject cast to VideoDetails.
     */
    private void reload() {
        View contentView = getView();
        if (contentView != null) {
            final View detailsLoaded = contentView.findViewById(R.id.details_loaded);
            displayDetails((VideoDetails)parentObject, detailsLoaded);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.vod, container, false);
        root.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));
        presentView(root);

        ((SharedMain)getActivity()).setResetToolbar(false);

        // One shared listener kept in a field so that unprotectRecording can later push a
        // refreshed bundle into it; it relies on mInfoProvider having been set in onAttach.
        recordingOptionClickListener = new RecordingOptionClickListener(getContext(), this, recordingInfoBundleObject, mInfoProvider);

        final View detailsLoaded = root.findViewById(R.id.details_loaded);
        // The data is already in hand from newInstance, so the details are drawn at once and the
        // loading view is hidden without any asynchronous load.
        if (detailsLoaded != null) {
            displayDetails((VideoDetails)parentObject, detailsLoaded);

            detailsLoaded.setVisibility(View.VISIBLE);
            root.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
        }

        // A single dialog is reused by showLoadingDialog and hideLoadingDialog; it is not
        // cancelable, so it stays up until a promise callback hides it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.ccl_loading));

        return root;
    }

    @Override
    protected View getContentView(ViewGroup container) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.details_flipper, container, false);

        View detailsLoaded = root.findViewById(R.id.details_loaded);

        // When the details slot is still a ViewStub, it is given the details-info layout and
        // inflated, so that the lookups in displayDetails find real views.
        if (detailsLoaded instanceof ViewStub) {
            ViewStub stub = (ViewStub)detailsLoaded;
            stub.setLayoutResource(R.layout.mx_details_info);
            stub.inflate();
        }
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mInfoProvider = sessionDataManager.getInfoProvider();
    }

    /**
     * The order matters: the toolbar and tablet parameters are applied first, then the image and
     * buttons (whose option building is deferred with post), then the quota view, and finally the
     * titles.
     */
    private void displayDetails(VideoDetails detailedInfo, View view) {
        DetailsInfoUtils.setTabletLayoutParameters(view);

        DetailsInfoUtils.replaceToolbar(view, ((SharedMain)getActivity()), isFullScreenPlayback);

        setImagesAndButtons(view, displayedSeason, detailedInfo);

        DetailsInfoUtils.initQuota(view, recordingsDataManager, this, true);

        setTitles(view, detailedInfo);
    }

    private void setImagesAndButtons(View view, CommonInfo displayedSeason, VideoDetails detailedInfo) {
        final ImageView image = view.findViewById(R.id.details_image);
        final ImageView blurImage = view.findViewById(R.id.details_image_blur);
        CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) image.getLayoutParams();
        // The bottom margin equals the quota view size, which keeps the image from covering the
        // quota area below it.
        layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.recording_option_quota_size));
        final LinearLayout layout = view.findViewById(R.id.details_buttons);

        // For restricted content the image and button row are hidden and the posted work below is
        // skipped, so no buttons or recording options are built.
        if (detailedInfo.isRestricted()) {
            image.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            final int imageHeight;
            final int imageWidth;
            // On tablets the image spans 0.66 of the screen width, for example 1200 px gives 792
            // px; on phones it spans the full width.
            if (getResources().getBoolean(R.bool.tablet)) {
                imageWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.66);
            } else {
                imageWidth = getResources().getDisplayMetrics().widthPixels;
            }
            // All three branches give a 16:9 height with integer division, for example 1080 * 9 /
            // 16 = 607, so the available image kinds do not change the size.
            if (detailedInfo.hasImage(ImageUsage.S_DESC)) {
                imageHeight = imageWidth * 9 / 16;
            } else if (detailedInfo.hasImage(ImageUsage.DETAILS) || detailedInfo.hasImage(ImageUsage.BROWSE)) {
                imageHeight = imageWidth * 9 / 16;
            } else {
                imageHeight = imageWidth * 9 / 16;
            }

            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;
            image.setLayoutParams(layoutParams);
            blurImage.setLayoutParams(layoutParams);

            view.requestLayout();
            // Posting defers image loading and button building until after the layout request; the
            // null-activity check stops the work if the fragment has left its activity meanwhile.
            view.post(() -> {
                if (getActivity() == null) return;

                DetailsInfoUtils.promiseLoadImages(image, blurImage, null, displayedSeason, detailedInfo, this, edgeManager);

                // Must come before initRecordingOptions, because removeUpdateButton inside it sets
                // updateRecordingDefinition, which decides whether the update button is added.
                addButtons(layout);

                initRecordingOptions(view);

                DetailsInfoUtils.scrollToButtonsView(view);

            });
        }
    }

    /**
     * Clears and rebuilds the action row from the bundle's button choices, with the edit-series
     * choice pulled out so that it appears as the update button in the options area instead.
     */
    private void addButtons(LinearLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.VISIBLE);
        List<ChoiceDefinition> choices = removeUpdateButton(recordingInfoBundleObject.getButtonChoices());
        // On phones, more than four choices are split into two horizontal rows: indices 0 to 3 go
        // to the top row and the rest go to the bottom, so six choices give four on top and two
        // below.
        if (choices.size() > 4 && !LayoutUtils.isTablet()) {
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout topRow = new LinearLayout(layout.getContext());
            topRow.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout bottomRow = new LinearLayout(layout.getContext());
            bottomRow.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only the top row gets a bottom margin, which spaces it from the second row.
            params.setMargins(0, 0, 0, (int) (getResources().getDimension(R.dimen.details_info_padding_top_normal)));
            topRow.setLayoutParams(params);
            bottomRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            for (int i = 0; i < choices.size(); i++) {
                LinearLayout button = DetailsInfoUtils.createRecordingButton(choices.get(i), layout.getContext(), recordingOptionClickListener);
                if (i < 4) topRow.addView(button);
                else bottomRow.addView(button);
            }
            layout.addView(topRow);
            layout.addView(bottomRow);
        } else {
            for (ChoiceDefinition choiceDetails : choices) {
                layout.addView(DetailsInfoUtils.createRecordingButton(choiceDetails, layout.getContext(),
                        new RecordingOptionClickListener(getContext(), this, recordingInfoBundleObject, mInfoProvider)));
            }
        }
    }

    /**
     * The season's title and year, with a season/episode subtitle, are used only when a season was
     * given and the bundle has neither a recording nor a series schedule; every other case uses
     * the generic title setter.
     */
    private void setTitles(View view, VideoDetails detailedInfo) {
        TextView title = view.findViewById(R.id.title);
        TextView secondaryTitle = view.findViewById(R.id.details_secondary_title);

        if (recordingInfoBundleObject == null || (recordingInfoBundleObject.getRecordingSchedule() == null && recordingInfoBundleObject.getSeriesRecordingSchedule() == null)) {
            if (displayedSeason != null) {
                DetailsInfoUtils.setTitles(title, secondaryTitle,
                        mInfoProvider.getTitleAndYear(((VideoDetails) displayedSeason).getYear(), displayedSeason.getTitle(), displayedSeason.isRestricted()),
                        DetailedInfoProvider.getSeasonEpisodeFullTitle(getContext(), detailedInfo, detailedInfo.isRestricted()));
            } else {
                DetailsInfoUtils.setTitles(detailedInfo, title, secondaryTitle, mInfoProvider);
            }
        } else {
            DetailsInfoUtils.setTitles(detailedInfo, title, secondaryTitle, mInfoProvider);
        }
    }

    /**
     * The button is always added at the end of the options layout, but it is hidden when the
     * link-out string resource is empty, so only a non-empty link opens an external URL.
     */
    private void initIncreaseQuotaBtn(LinearLayout layout) {
        Button increaseQuota = (Button) LayoutInflater.from(layout.getContext()).inflate(R.layout.recording_quota_button, layout, false);
        String linkOut = getString(R.string.ndvr_increase_quota_linkout);

        if (TextUtils.isEmpty(linkOut))
            increaseQuota.setVisibility(View.GONE);
        else {
            increaseQuota.setVisibility(View.VISIBLE);
            increaseQuota.setOnClickListener((v) -> {
                if (!TextUtils.isEmpty(linkOut))
                    AppUtils.goToExternalUrl(getActivity(), linkOut, getContext());
            });
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) increaseQuota.getLayoutParams();
        // Reads the layout params produced by inflating against the parent layout and adds a top
        // margin to separate the button from the categories.
        params.setMargins(0, (int) (getResources().getDimension(R.dimen.details_info_padding_top_large)), 0, 0);
        layout.addView(increaseQuota, params);
    }

    /**
     * Rebuilds the update button and the settings categories when the bundle allows recording
     * options; the increase-quota button is appended in both cases.
     */
    private void initRecordingOptions(View v) {
        final LinearLayout layout = v.findViewById(R.id.recording_options);

        if (recordingInfoBundleObject.showRecordingOption()) {
            layout.removeAllViews();
            if (updateRecordingDefinition != null) {
                addUpdateRecordingButton(layout);
            }

            View categoryView = null;
            // The baselines are read from the current record parameters before the categories are
            // built, so the initial checked state and the update button comparison use the same
            // values.
            defaultRecordSeriesSourceSettings = getPrefSource();
            defaultRecordSeriesEpisodesTypeSettings = getPrefEpisodesType();
            defaultRecordSeriesKeepSettings = getPrefEpisodesCount();

            for (ChoiceDefinition choiceDef : recordingInfoBundleObject.getRecordingSettingsChoices()) {
                // Category ids: keep episodes, episode type, recording source
                switch (choiceDef.getChoiceId()) {
                    case RecordingInfoBundleObject.RECORD_SERIES_KEEP_TYPE:
                        categoryView = addCategory(layout, getString(R.string.option_keep_episodes),
                                recordingInfoBundleObject.recordSeriesKeepSettings(), defaultRecordSeriesKeepSettings);
                        break;
                    case RecordingInfoBundleObject.RECORD_SERIES_EPISODES_TYPE:
                        categoryView = addCategory(layout, getString(R.string.option_episodes),
                                recordingInfoBundleObject.recordSeriesEpisodesTypeSettings(), defaultRecordSeriesEpisodesTypeSettings);
                        break;
                    case RecordingInfoBundleObject.RECORD_SERIES_SOURCE:
                        categoryView = addCategory(layout, getString(R.string.option_record_from_channel),
                                recordingInfoBundleObject.recordSeriesSourceSettings(epgDataManager, v.getContext()), defaultRecordSeriesSourceSettings);
                        break;
                }
                // Each category is appended in the order the bundle lists its settings choices.
                layout.addView(categoryView);
            }
        }
        initIncreaseQuotaBtn(layout);
    }

    /**
     * Returns the radio id that stands for the current source setting: matchingChannelId 0 maps to
     * the all-channels choice, anything else, or missing parameters, maps to
     * RECORD_SERIES_SOURCE_CURRENT_CHANNEL.
     */
    private int getPrefSource() {
        if (recordingInfoBundleObject.getRecordParameters() != null && recordingInfoBundleObject.getRecordParameters().matchingChannelId == 0) {
            return R.string.record_from_all_channels;
        } else {
            // This must match the choice id used for the matching-channel option and its case in
            // onCheckedChanged.
            return RecordingInfoBundleObject.RECORD_SERIES_SOURCE_CURRENT_CHANNEL;
        }
    }

    /**
     * Returns the new-episodes-only choice id only when parameters exist and the flag is set;
     * missing parameters fall back to all available episodes.
     */
    private int getPrefEpisodesType() {
        if (recordingInfoBundleObject.getRecordParameters() != null && recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly) {
            return R.string.record_new_episodes_only;
        } else {
            return R.string.record_all_available_episodes;
        }
    }

    /**
     * Maps episodesCount to a choice id: -1 means keep all and 10 means keep ten; any other count,
     * such as 7, and missing parameters both map to keep five.
     */
    private int getPrefEpisodesCount() {
        if (recordingInfoBundleObject.getRecordParameters() != null) {
            int episodesCount = recordingInfoBundleObject.getRecordParameters().episodesCount;

            if (episodesCount == -1) {
                return R.string.record_keep_all_episodes;
            } else if (episodesCount == 10) {
                return R.string.record_keep_10_episodes;
            }
            return R.string.record_keep_5_episodes;
        } else {
            return R.string.record_keep_5_episodes;
        }
    }

    /**
     * The button's id is the choice id and its tag carries the definition, so the shared click
     * listener can tell which action was pressed; it starts disabled until a setting changes.
     */
    private void addUpdateRecordingButton(LinearLayout layout) {
        updateRecordingButton = (Button) LayoutInflater.from(layout.getContext()).inflate(R.layout.update_recording_button, layout, false);
        updateRecordingButton.setId(updateRecordingDefinition.getChoiceId());
        updateRecordingButton.setTag(R.id.detailed_object, updateRecordingDefinition);
        updateRecordingButton.setOnClickListener(recordingOptionClickListener);
        updateRecordingButton.setEnabled(false);
        layout.addView(updateRecordingButton);
    }

    /**
     * Inflates one titled radio group with a button per choice. Each button's id is the choice id,
     * so onCheckedChanged can switch on it.
     */
    private View addCategory(LinearLayout layout, String title, List<ChoiceDefinition> choices, int defaultValue) {
        LinearLayout category = (LinearLayout) LayoutInflater.from(layout.getContext()).inflate(R.layout.recording_category_layout, layout, false);
        TextView titleView = category.findViewById(R.id.category_title);
        RadioGroup radioGroup = category.findViewById(R.id.category_options);
        titleView.setText(title);

        for (int i = 0; i < choices.size(); i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(layout.getContext()).inflate(R.layout.recording_category_radio_button, radioGroup, false);
            radioButton.setId(choices.get(i).getChoiceId());
            radioButton.setText(choices.get(i).getTitle(getContext()));

            // A lone choice is always checked, even when it does not match the default.
            if (defaultValue == choices.get(i).getChoiceId() || choices.size() == 1)
                radioButton.setChecked(true);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radioButton.getLayoutParams();
            int padding = (int) (getResources().getDimension(com.vallenex.android.itvfusion.R.dimen.details_info_padding_top_medium));
            // With three choices the first gets top padding, the last gets bottom padding and the
            // middle one none; a single choice gets both.
            if (choices.size() > 1) {
                if (i == 0)
                    params.setMargins(0, padding, 0, 0);
                else if (i == choices.size() - 1)
                    params.setMargins(0, 0, 0, padding);
            } else {
                params.setMargins(0, padding, 0, padding);
            }
            radioButton.setLayoutParams(params);
            radioGroup.addView(radioButton);
        }
        // The listener is attached only after the initial checked states are set, so building the
        // group does not write into the record parameters.
        radioGroup.setOnCheckedChangeListener(this);
        return category;
    }

    /**
     * Writes the picked setting into the bundle's record parameters, then recomputes the three
     * settings from those parameters. For example, with a baseline of keep 10, picking keep 5 sets
     * episodesCount to 5, which maps to keep 5 and differs from the baseline, so the update button
     * is enabled; picking keep 10 again disables it.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.string.record_all_available_episodes:
                recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly = false;
                break;
            case R.string.record_new_episodes_only:
                recordingInfoBundleObject.getRecordParameters().recordNewEpisodesOnly = true;
                break;
            case R.string.record_keep_10_episodes:
                recordingInfoBundleObject.getRecordParameters().episodesCount = 10;
                break;
            case R.string.record_keep_5_episodes:
                recordingInfoBundleObject.getRecordParameters().episodesCount = 5;
                break;
            case R.string.record_keep_all_episodes:
                recordingInfoBundleObject.getRecordParameters().episodesCount = -1;
                break;
            case R.string.record_from_all_channels:
                recordingInfoBundleObject.getRecordParameters().matchingChannelId = 0;
                break;
            // The current-channel choice restores the bundle's own matching channel id, which
            // reverses the 0 set by the all-channels choice.
            case RecordingInfoBundleObject.RECORD_SERIES_SOURCE_CURRENT_CHANNEL:
                recordingInfoBundleObject.getRecordParameters().matchingChannelId = recordingInfoBundleObject.getMatchingChannelId();
        }

        if (updateRecordingButton != null) {
            if (defaultRecordSeriesSourceSettings == getPrefSource() && defaultRecordSeriesEpisodesTypeSettings
                    == getPrefEpisodesType() && defaultRecordSeriesKeepSettings == getPrefEpisodesCount()) {
                updateRecordingButton.setEnabled(false);
            } else {
                updateRecordingButton.setEnabled(true);
            }
        }
    }

    private void showLoadingDialog() {
        progressDialog.show();
    }

    private void hideLoadingDialog() {
        progressDialog.dismiss();
    }

    /**
     * Leaves this screen by sending a back press to the main activity; a FragmentDetachedException
     * is caught and nothing else happens.
     */
    private void closeFragment() {
        try {
            getMainActivity().onBackPressed();
        } catch (FragmentDetachedException e) {
        }
    }

    /**
     * The dialog is shown right after subscribing and each outcome hides it. Success invalidates
     * the schedules and closes the screen. Insufficient quota keeps the screen open and shows the
     * quota warning. Any other error invalidates the schedules and goes through showError.
     */
    @Override
    public void recordConfirmed(ChoiceDefinition choice, boolean isProtected) {
        if (recordingsDataManager != null) {
            recordingsDataManager.recordConfirmedPromise(choice, recordingInfoBundleObject, isProtected)
                    .subscribe(new Promise.UICallback<String>(getActivity()) {
                        @Override
                        protected void onArrival(String o) {
                            if (recordingsDataManager != null) {
                                recordingsDataManager.invalidateSchedules();
                            }
                            hideLoadingDialog();
                            closeFragment();
                        }

                        @Override
                        protected void onError(Exception e) {
                            if (e instanceof InsufficientQuotaException) {
                                hideLoadingDialog();
                                DetailsInfoUtils.presentWarningQuotaLimit(choice, getActivity(), RecordingOptionFragment.this);
                            } else {
                                if (recordingsDataManager != null)
                                    recordingsDataManager.invalidateSchedules();
                                showError();
                            }
                        }
                    });
            showLoadingDialog();
        }
    }

    /**
     * Unlike record and cancel, this invalidates the whole cache rather than only the schedules;
     * when the data manager returns no promise, showError runs at once without the progress
     * dialog.
     */
    @Override
    public void deleteRecordingConfirmed(boolean isProtected, ChoiceDefinition choice) {
        if (recordingsDataManager != null) {
            Promise<String> promise = recordingsDataManager.deleteRecordingConfirmed(choice, recordingInfoBundleObject, isProtected);
            if (promise != null) {
                promise.subscribe(new Promise.UICallback<String>(getActivity()) {
                    @Override
                    protected void onArrival(String o) {
                        if (recordingsDataManager != null)
                            recordingsDataManager.invalidateCache();
                        hideLoadingDialog();
                        closeFragment();
                    }

                    @Override
                    protected void onError(Exception e) {
                        if (recordingsDataManager != null)
                            recordingsDataManager.invalidateCache();
                        showError();
                    }
                });
                showLoadingDialog();
            } else
                showError();
        }
    }

    /**
     * When the data manager returns no promise, nothing is shown and the screen stays as it is.
     */
    @Override
    public void cancelRecordConfirmed(boolean isProtected, ChoiceDefinition choice) {
        if (recordingsDataManager != null) {
            Promise<String> promise = recordingsDataManager.cancelRecordConfirmed(choice, recordingInfoBundleObject, isProtected);
            if (promise != null) {
                promise.subscribe(new Promise.UICallback<String>(getActivity()) {
                    @Override
                    protected void onArrival(String o) {
                        if (recordingsDataManager != null)
                            recordingsDataManager.invalidateSchedules();
                        hideLoadingDialog();
                        closeFragment();
                    }

                    @Override
                    protected void onError(Exception e) {
                        if (recordingsDataManager != null)
                            recordingsDataManager.invalidateSchedules();
                        showError();
                    }
                });
                showLoadingDialog();
            }
        }
    }

    /**
     * After the toast, the bundle for parentObject is fetched again, its options are regenerated
     * and the screen is redrawn with reload. If the fetch fails, or there is no data manager, the
     * screen closes instead.
     */
    private void showError() {
        Toast.makeText(getContext(), R.string.recording_error_message, Toast.LENGTH_SHORT).show();
        if (recordingsDataManager != null) {
            recordingsDataManager.createPresentRecordingPromise(parentObject)
                    .subscribe(new Promise.UICallback<RecordingInfoBundleObject>(this) {
                @Override
                protected void onArrival(RecordingInfoBundleObject recordingInfoBundleObjectArg) {
                    // The fresh bundle replaces the field, but recordingOptionClickListener still
                    // holds the one it was built with; only unprotectRecording pushes a new bundle
                    // into it.
                    recordingInfoBundleObject = recordingInfoBundleObjectArg;
                    recordingInfoBundleObject.generateRecordingOptions(epgDataManager, 0, getContext());
                    hideLoadingDialog();
                    reload();
                }

                @Override
                protected void onError(Exception e) {
                    hideLoadingDialog();
                    closeFragment();
                }
            });
        } else {
            hideLoadingDialog();
            closeFragment();
        }
    }

    /**
     * Clears protection on the recording asset. On success it updates the local copies to match:
     * the asset flag, the selected asset if it is a SingleRecording, the shared managers and the
     * click listener's bundle. It then asks for delete confirmation with yes/no buttons. On
     * failure it only invalidates the recorded assets and hides the dialog.
     */
    @Override
    public void unprotectRecording(String confirmationMessage, String message, int confirmationTitleResId, boolean isSeries, ChoiceDefinition choice, boolean isDelete, Context context) {
        if (recordingsDataManager != null) {
            recordingsDataManager.promiseProtectRecording(false, recordingInfoBundleObject.getRecordingAsset())
                    .subscribe(new Promise.UICallback<Void>(this) {
                        @Override
                        protected void onArrival(Void result) {
                            if (recordingsDataManager != null)
                                recordingsDataManager.invalidateRecordedAssets();
                            recordingInfoBundleObject.getRecordingAsset().isProtected = false;
                            if (recordingInfoBundleObject.getSelectedAsset() instanceof SingleRecording) {
                                ((SingleRecording) recordingInfoBundleObject.getSelectedAsset()).setProtected(false);
                            }
                            DetailsInfoUtils.updatedRecordingProtection(recordingInfoBundleObject, managers);
                            recordingOptionClickListener.setRecordingInfoBundleObject(recordingInfoBundleObject);
                            hideLoadingDialog();
                            showConfirmDeleteDialog(confirmationMessage, confirmationTitleResId, isSeries, choice, isDelete, context, R.string.yes, R.string.no);
                        }

                        @Override
                        protected void onError(Exception error) {
                            if (recordingsDataManager != null)
                                recordingsDataManager.invalidateRecordedAssets();
                            hideLoadingDialog();
                        }
                    });

            showLoadingDialog();
        }
    }

    /**
     * Returns a new list with every choice except the edit-series one, which is stored in
     * updateRecordingDefinition instead; if it appears more than once, the last one is kept, and
     * the input list is not modified.
     */
    private List<ChoiceDefinition> removeUpdateButton(List<ChoiceDefinition> choices) {
        List<ChoiceDefinition> filteredButtons = new ArrayList<>();

        for (ChoiceDefinition choice : choices) {
            if (choice.getChoiceId() != R.string.edit_series_recording) {
                filteredButtons.add(choice);
            } else {
                updateRecordingDefinition = choice;
            }
        }
        return filteredButtons;
    }
}
