/*
 * Builds and fills parts of the details screens. It loads a poster image through a chain of
 * fallback image promises, builds icon-and-label action buttons for recording choices, shows a
 * quota warning dialog and a quota bar, swaps the activity toolbar, and sizes sections for
 * tablets. Image loads are tied to their ImageView by storing the promise in a view tag, so
 * promiseLoadImages first releases the previous promise before it subscribes a new one. Button
 * creation flows from a ChoiceDefinition through getFontIcon into createButtonLayout, and
 * getButtonLayoutParams supplies the sizes. The mutable static state is a cached ripple resource
 * id and a request counter.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.RecordingOptionFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.interfaces.RecordingOptionInterface;
import com.vallenex.android.itvfusion.devices.shared.views.LinearLayoutButton;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

public class DetailsInfoUtils {
    private static final String TAG = "DetailsInfoUtils";

    /**
     * Ripple background resource id, resolved from the theme by getBorderlessRippleRes. A value of
     * 0 means it is not resolved yet, and the first theme that resolves it is reused for every
     * later context.
     */
    private static int borderlessRipple;

    /**
     * Incremented once by each promiseLoadImages call that gets past the size check.
     */
    private static int REQUEST_GROUP = 1;

    /**
     * Fraction of the display width given to each tablet section in setTabletLayoutParameters.
     */
    public static final double TABLET_WIDTH_RATIO = 0.66;

    /* Loads the episode image (description, details, browse), falling back to the season details,
       the season browse and finally the serial details image. */
    public static void promiseLoadImages(final ImageView image, final ImageView detailsImageBlur, final CommonInfo season, final CommonInfo serial, final VideoDetails commonInfo, final Fragment f, @NonNull ItvEdgeManager sapi) {
        // Identity success handler. Passing it to then keeps a successful result unchanged, so
        // only a failure moves on to the fallback promise.
        @SuppressWarnings("unchecked")
        Functions.F1<ImagePromise.Result, ImagePromise.Result> nop = Promise.identity();

        // Releases this fragment's subscription to the promise this view last loaded, found
        // through its tag, before a new load starts.
        unsubscribePromise(image, f);

        // The view is cleared and shown on a plain background first, so it shows nothing stale
        // while the new image loads or when loading is skipped below.
        image.setBackgroundColor(ContextCompat.getColor(image.getContext(), R.color.common_background));
        image.setImageDrawable(null);
        image.setVisibility(View.VISIBLE);

        // Every request is sized from the view's own width and height. Before layout, when either
        // is zero, no request is made and the cleared view stays as it is.
        if (image.getWidth() == 0 || image.getHeight() == 0) {
            return;
        }

        // All six requests share the view size and differ only in source object and ImageUsage.
        // The callback reads the usage back to choose scaling and blur.
        ImagePromise episodeDetails = new ImagePromise(new ImageRequest.Builder(sapi, image.getWidth(), image.getHeight()).setCommonInfo(commonInfo).setImageUsage(ImageUsage.DETAILS));
        ImagePromise episodeDesc = new ImagePromise(new ImageRequest.Builder(sapi, image.getWidth(), image.getHeight()).setCommonInfo(commonInfo).setImageUsage(ImageUsage.S_DESC));
        ImagePromise episodeBrowse = new ImagePromise(new ImageRequest.Builder(sapi, image.getWidth(), image.getHeight()).setCommonInfo(commonInfo).setImageUsage(ImageUsage.BROWSE));

        ImagePromise seasonDetails = new ImagePromise(new ImageRequest.Builder(sapi, image.getWidth(), image.getHeight()).setCommonInfo(season).setImageUsage(ImageUsage.DETAILS));
        ImagePromise serialDetails = new ImagePromise(new ImageRequest.Builder(sapi, image.getWidth(), image.getHeight()).setCommonInfo(serial).setImageUsage(ImageUsage.DETAILS));
        ImagePromise seasonBrowse = new ImagePromise(new ImageRequest.Builder(sapi, image.getWidth(), image.getHeight()).setCommonInfo(season).setImageUsage(ImageUsage.BROWSE));

        // Each then(nop, next) yields the first promise's result when it succeeds and otherwise
        // falls back to next, so the nesting builds the fallback chain one level at a time.
        Promise<ImagePromise.Result> yy= episodeDesc.then(nop, episodeDetails.then(nop, episodeBrowse));
        Promise<ImagePromise.Result> description = yy;
        // The whole episode chain becomes the first step, so season and serial images are tried
        // only after the episode chain fails.
        Promise<ImagePromise.Result> em = description.then(nop, seasonDetails.then(nop, seasonBrowse.then(nop, serialDetails)));

        // Only the final chained promise is subscribed and stored on the view. The individual
        // promises are passed to logPromise with their labels.
        Promise.UICallback<ImagePromise.Result> c = setDetailsImagePromise(f, image,detailsImageBlur);
        subscribePromise(c, em, image);

        logPromise(episodeDesc, "episodeDesc");
        logPromise(episodeDetails, "episodeDetails");
        logPromise(episodeBrowse, "episodeBrowse");
        logPromise(seasonDetails, "season");
        logPromise(serialDetails, "serial");
        logPromise(seasonBrowse, "seasonBrowse");

        REQUEST_GROUP++;
    }

    private static void logPromise(Promise<ImagePromise.Result> promise, final String tag) {
    }

    /**
     * Stores the promise in the view's tag_promise slot before subscribing, so a later
     * unsubscribePromise on the same view can find it. Only the latest promise per view is kept.
     */
    public static <T> void subscribePromise(Promise.Callback<T> c, Promise<T> p, ImageView image) {
        image.setTag(R.id.tag_promise, p);
        p.subscribe(c);
    }

    public static void unsubscribePromise(ImageView image, Fragment f) {
        // Does nothing when the view has no stored promise, as on its first load.
        Promise<?> promise = (Promise<?>)image.getTag(R.id.tag_promise);
        if (promise != null) {
            promise.unsubscribe(f);
        }
    }

    /**
     * Builds the UI callback, tied to fragment f, that shows whichever image in the chain arrives.
     */
    private static Promise.UICallback<ImagePromise.Result> setDetailsImagePromise(Fragment f, final ImageView image, final ImageView detailsImageBlur) {
        return new Promise.UICallback<ImagePromise.Result>(f) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                boolean useBlur = false;
                // DETAILS and BROWSE images are fitted whole over a transparent background, and a
                // blurred, cropped copy fills the backdrop view. S_DESC images are cropped to fill
                // the view and get no blur.
                if (result.builder.getUsage() == ImageUsage.DETAILS || (result.builder.getUsage() == ImageUsage.BROWSE)) {
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                    useBlur = true;
                } else if (result.builder.getUsage() == ImageUsage.S_DESC) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // A ready drawable is preferred; otherwise the bitmap is shown.
                if (result.drawable != null) {
                    image.setImageDrawable(result.drawable);
                } else {
                    image.setImageBitmap(result.bitmap);
                }
                if (useBlur) {
                    detailsImageBlur.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The blur is always built from result.bitmap, even when a drawable was shown
                    // above.
                    detailsImageBlur.setImageBitmap(UIUtils.blurImage(result.bitmap, 70));
                    detailsImageBlur.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onError(Exception e) {
                // If the chain ends in an error, the image view is removed from the layout rather
                // than left as an empty box.
                image.setVisibility(View.GONE);
            }
        };
    }



    /**
     * Builds a vertical button: an inflated container holding the icon glyph, with a two-line
     * label below it. iconText is a hex code that UIUtils.getCharFromHex turns into the character
     * drawn by TextDrawable, and getFontIcon supplies these codes.
     */
    public static LinearLayout createButtonLayout(Context context, String iconText, String label) {
        final Resources resources = context.getResources();

        final LinearLayout layout = new LinearLayoutButton(context);
        // The outer width matches the icon container's width from getButtonLayoutParams. The
        // height wraps the icon plus the label.
        layout.setLayoutParams(new LinearLayout.LayoutParams(getButtonLayoutParams(resources).width, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setBackgroundResource(getBorderlessRippleRes(context));
        layout.setOrientation(LinearLayout.VERTICAL);

        ConstraintLayout buttonImageLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.details_info_button, layout, false);
        buttonImageLayout.setLayoutParams(getButtonLayoutParams(resources));
        ImageView buttonImage = buttonImageLayout.findViewById(R.id.button_image);
        buttonImage.setImageDrawable(new TextDrawable(context, String.valueOf(UIUtils.getCharFromHex(iconText)), android.R.color.white, android.R.color.white));

        layout.addView(buttonImageLayout);
        final TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setId(R.id.button_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.details_info_button_text_size));
        textView.setTextColor(ResourcesCompat.getColor(resources, R.color.details_info_button_title_color, null));
        final int optPadding = (int)resources.getDimension(R.dimen.details_info_padding_left_right);
        textView.setPadding(optPadding, 0, optPadding, 0);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Setting both the minimum and the maximum to two lines gives every button the same label
        // height, so rows of buttons line up whether a label is short or long. Longer text is cut
        // with an ellipsis.
        textView.setMaxLines(2);
        textView.setMinLines(2);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(label);
        layout.addView(textView);

        return layout;
    }

    /**
     * Tablets use a box twice as wide as the image-height dimension, so 48 px gives 96 by 48.
     * Phones use a quarter of the screen width, so 1080 px gives 270 and four buttons fit across,
     * with that same dimension as the height.
     */
    private static ConstraintLayout.LayoutParams getButtonLayoutParams(Resources resources) {
        if (LayoutUtils.isTablet()) {
            int bWidth = (int) resources.getDimension(R.dimen.details_info_button_image_height);
            return new ConstraintLayout.LayoutParams(bWidth * 2, bWidth);
        } else {
            int buttonWidth = LayoutUtils.getScreenWidth() / 4;
            int buttonHeight = (int) resources.getDimension(R.dimen.details_info_button_image_height);
            return new ConstraintLayout.LayoutParams(buttonWidth, buttonHeight);
        }
    }

    private static int getBorderlessRippleRes(Context context) {
        // Resolved on first use only. If the attribute yields resource id 0, the lookup repeats on
        // every call.
        if (borderlessRipple == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true);
            borderlessRipple = outValue.resourceId;
        }
        return borderlessRipple;
    }
    /**
     * Builds both labels from videoDetails, passing its restricted flag to each, and delegates to
     * the four-argument setTitles.
     */
    public static void setTitles(VideoDetails videoDetails, TextView textView, TextView text2, DetailedInfoProvider detailedInfoProvider){
        setTitles(textView,text2,
                detailedInfoProvider.getTitleAndYear(videoDetails.getYear(), videoDetails.getTitle(), videoDetails.isRestricted()),
                DetailedInfoProvider.getSeasonEpisodeFullTitle(textView.getContext(),videoDetails,videoDetails.isRestricted()));

    }
    /**
     * Both labels must be non-null because trim is called on them. An empty or blank label1 leaves
     * text1 unchanged. An empty or blank label2 makes text2 INVISIBLE, so its space is kept.
     */
    public static void setTitles(TextView text1, TextView text2, String label1, String label2) {
        if (!TextUtils.isEmpty(label1.trim())) {
            text1.setText(label1);
            text1.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(label2.trim())) {
            text2.setText(label2);
            text2.setVisibility(View.VISIBLE);
        } else {
            text2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The choice id has three roles: it picks the glyph through getFontIcon and it becomes the
     * view id. The whole choice is also stored under detailed_object, where a shared click
     * listener can read it.
     */
    public static LinearLayout createRecordingButton(ChoiceDefinition choice, Context context, View.OnClickListener listener) {
        String text = context.getString(choice.getTitleId());
        LinearLayout button = DetailsInfoUtils.createButtonLayout(context, getFontIcon(choice.getChoiceId()), text);
        button.setId(choice.getChoiceId());
        button.setTag(R.id.detailed_object, choice);
        button.setEnabled(true);
        button.setOnClickListener(listener);
        return button;
    }
   /**
    * Continue calls recordConfirmed with the choice and true, and cancel only closes the dialog.
    * The third button opens the quota link and appears only when that link string is not empty.
    */
   public static void presentWarningQuotaLimit(final ChoiceDefinition choice, Activity context, final RecordingOptionInterface toCallbackSupport) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.insufficient_quota);
        builder.setMessage(R.string.insufficient_quota_warning_message);
        builder.setPositiveButton(R.string.continue_btn, (dialog, which) -> toCallbackSupport.recordConfirmed(choice, true));
        builder.setNegativeButton(R.string.cancel_scheduling, (dialog, which) -> dialog.dismiss());
        String url = context.getString(R.string.ndvr_increase_quota_linkout);
        if (!TextUtils.isEmpty(url)) {
            builder.setNeutralButton(R.string.increase_quota, (dialog, which) -> {
                AppUtils.goToExternalUrl(context, url, context);
            });
        }
        Dialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Fills and reveals the quota section asynchronously once the quota pair arrives. With a null
     * data manager nothing is requested. Errors are ignored, so a failed lookup leaves the section
     * as it was.
     */
    public static void initQuota(@NonNull final View view, RecordingsDataManager_v3 recordingsDataManager, Fragment fragment, boolean bUsingCollapsingToolsBar) {
        final View subView = view;
        final boolean bRemoveActionBarPadding = bUsingCollapsingToolsBar;
        if (recordingsDataManager != null) {
            recordingsDataManager.promiseGetQuota().subscribe(new Promise.UICallback<Pair<Long, Long>>(fragment) {
                @Override
                protected void onArrival(Pair<Long, Long> quota) {
                    ConstraintLayout detailQuotaSection = subView.findViewById(R.id.details_info_quota_section);
                    TextView detailQuotaText = (TextView) detailQuotaSection.findViewById(R.id.details_quota_text);
                    ProgressBar quotaProgressBar = detailQuotaSection.findViewById(R.id.details_quota_progress_bar);
                    detailQuotaText.setText(RecordingsDataManager_v3.getQuotaString(detailQuotaSection.getContext(), R.string.ndvr_values, quota));
                    // The progress values are set inside a post, so they run from the bar's
                    // message queue after the current pass.
                    quotaProgressBar.post(() -> {
                        // Both values are divided by 60 and rounded up, so a first value of 125
                        // gives a max of 3 and a second value of 61 gives progress 2. When both
                        // are zero they become 1 of 1, so an empty quota shows a full bar instead
                        // of a zero maximum.
                        int quotaMax = (int) Math.ceil(quota.first / 60.0);
                        int quotaProgress = (int) Math.ceil(quota.second / 60.0);
                        if (quotaMax == 0 && quotaProgress == 0) {
                            quotaMax = 1;
                            quotaProgress = 1;
                        }
                        quotaProgressBar.setMax(quotaMax);
                        if (quotaProgress == 0) {
                            quotaProgressBar.setProgress(1);
                        }
                        quotaProgressBar.setProgress(quotaProgress);
                    });
                    // With a collapsing toolbar, the section's top margin is set to the theme's
                    // actionBarSize so it sits below the bar. The cast requires the section's
                    // parent to be a CollapsingToolbarLayout.
                    if (bRemoveActionBarPadding) {
                        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) detailQuotaSection.getLayoutParams();
                        final Context context = detailQuotaSection.getContext();
                        int[] attrs = new int[]{android.R.attr.actionBarSize};
                        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
                        float size = ta.getDimension(0, 0);
                        params.setMargins(0, (int) size, 0, 0);
                        detailQuotaSection.setLayoutParams(params);
                    }
                    detailQuotaSection.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onError(Exception e) {
                }
            });
        }
    }

    /**
     * Finds the first season recording whose season number equals the selected asset's, which must
     * be a TvRecording for the cast. That recording's details promise is told to forget its result
     * with Amnesia.FULL. If no season matches, nothing happens.
     */
    public static void updatedRecordingProtection(RecordingInfoBundleObject recordingInfoBundleObject, ManagerHolder managerHolder) {
        SeasonRecording secSeasonRecording = null;
        for (SeasonRecording other : recordingInfoBundleObject.getSeasonRecordings()) {
            if (((TvRecording) recordingInfoBundleObject.getSelectedAsset()).getSeasonNumber() == other.getSeasonNumber()) {
                secSeasonRecording = other;
                break;
            }
        }
        if (secSeasonRecording != null) {
            secSeasonRecording.getDetailsPromise(managerHolder).forgetResult(Promise.Amnesia.FULL);
        }
    }

    public static void replaceToolbar(View rootView, SharedMain sharedMain, boolean replaceAlways) {
        ActionBar actionBar = sharedMain.getSupportActionBar();
        if (actionBar != null) {
            // Replacement happens only when replaceAlways is false and the toolbar has not been
            // reset yet. setResetToolbar(true) below makes later calls skip it.
            if (!sharedMain.isResetToolbar() && !replaceAlways) {
                actionBar.hide();
                Toolbar toolbar = rootView.findViewById(R.id.details_toolbar);
                toolbar.setVisibility(View.VISIBLE);
                // The screen's own details_toolbar replaces the hidden action bar, with an up
                // arrow and no title.
                sharedMain.setSupportActionBar(toolbar);
                ActionBar supportActionBar = sharedMain.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                    supportActionBar.setDisplayShowTitleEnabled(false);
                }
                // The drawer toggle is synced after the swap, so its icon state matches the new
                // toolbar.
                sharedMain.getDrawerToggle().syncState();
                sharedMain.setResetToolbar(true);
            }
        }
    }

    /**
     * True for either details fragment type, subclasses included.
     */
    public static boolean isDetailsFragment(Fragment newTopFragment) {
        return ((newTopFragment instanceof SharedDetailsInfo)
                || (newTopFragment instanceof RecordingOptionFragment)
        );

    }

    /**
     * Expands the app bar first, then asks the buttons' parent to bring them into view through
     * requestChildFocus.
     */
    public static void scrollToButtonsView(View rootView){
        LinearLayout detailsButtons = (LinearLayout) rootView.findViewById(R.id.details_buttons);
        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.details_app_bar_layout);
        appBarLayout.setExpanded(true);
        detailsButtons.getParent().requestChildFocus(detailsButtons,detailsButtons);
    }

    /** Adapt the split view according to available space **/
    public static void setTabletLayoutParameters(View rootView) {
        LinearLayout middleSwitcher = (LinearLayout) rootView.findViewById(R.id.title_section);
        middleSwitcher.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.common_background));

        LinearLayout rightSwitcher = (LinearLayout) rootView.findViewById(R.id.asset_info_section);
        rightSwitcher.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.common_background));

        // Both sections get the common background on every device. Only tablets get the width
        // changes: each of the title section, title progress bar, quota section and asset info
        // section takes TABLET_WIDTH_RATIO of the display width (1920 px gives 1267), and the root
        // takes the side-view colour.
        if (LayoutUtils.isTablet()) {
            int splitWidth = (int)((double)rootView.getContext().getResources().getDisplayMetrics().widthPixels * TABLET_WIDTH_RATIO);
            ViewGroup.LayoutParams mcsl = middleSwitcher.getLayoutParams();
            mcsl.width = splitWidth;
            middleSwitcher.setLayoutParams(mcsl);
            ProgressBar bar = rootView.findViewById(R.id.details_progress_bar_title);
            ViewGroup.LayoutParams lp = bar.getLayoutParams();
            lp.width = splitWidth;
            bar.setLayoutParams(lp);

            ConstraintLayout qsl = rootView.findViewById(R.id.details_info_quota_section);
            lp = qsl.getLayoutParams();
            lp.width = splitWidth;
            qsl.setLayoutParams(lp);

            mcsl = rightSwitcher.getLayoutParams();
            mcsl.width = splitWidth;
            rightSwitcher.setLayoutParams(mcsl);
            rootView.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.details_info_side_view_bg_color));
        }
    }

    /**
     * Returns the hex code of the icon glyph for a choice id, which createButtonLayout turns into
     * a character. Any id not listed gets the default code.
     */
    public static String getFontIcon(int choiceId){
        switch (choiceId){
            case R.string.record_series:
                return "e9cc";
            case R.string.cancel_single_recording:
            case R.string.cancel_episode_recording:
            // A synthetic choice id that shares the cancel glyph with the resource ids above.
            case RecordingInfoBundleObject.DISABLE_EPISODE_RECORDING:
                return "e9d1";
            case R.string.cancel_series_recording:
                return "e9d0";
            case R.string.delete_recording:
                return "e9ca";
            case R.string.delete_season_recording:
                return "e9cb";
            case R.string.delete_series_recording:
                return "e9d2";
            case R.string.protect_recording:
                return "e912";
            case R.string.stop_recording:
                return "e9b2";
            case R.string.unprotect_recording:
                return "e91d";
            default:
               return "e9ce";
        }
    }
}
