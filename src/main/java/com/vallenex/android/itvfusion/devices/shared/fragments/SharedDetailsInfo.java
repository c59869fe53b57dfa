/*
 * Drives a details screen for VOD, TV, recording and schedule items by choosing a loader from the
 * kind of parentObject, chaining asynchronous promises that fill displayedAsset, displayedSeason
 * and the source list, and then drawing titles, images, action buttons, metadata chips,
 * alternative sources and a similar-titles stripe. Each running promise is kept in a field so that
 * onStop can unsubscribe it and showSelectedAsset can skip a reload while any is still in flight.
 * Most TV and recording loaders finish in startPresentRecordingPromise, which fetches recording
 * state before displayAsset draws the page, so the record and protect buttons reflect it. Button
 * taps, source and similar clicks, and recording confirmations lead back into these loaders or to
 * the main activity for playback, and subclasses supply the chip limits and the series-specific
 * UI.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.SimilarObject;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.TvInfoBundleObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TimedUnit;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.SourceAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeItemAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.RegularStripeViewHolder;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AutoPlayListener;
import com.vallenex.android.itvfusion.devices.shared.interfaces.RecordingOptionInterface;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingOptionClickListener;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.RsSchedule;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.Promise.UICallback;
import com.vallenex.android.widget.TextDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Common class for all VOD detail like pages (tv, movie, program, etc.)
 */

public abstract class SharedDetailsInfo extends SharedFragment<CommonInfo> implements View.OnClickListener, RecordingOptionInterface, AutoPlayListener {

    /**
     * Hex icon codes handed to DetailsInfoUtils.createButtonLayout with each button's text; the
     * record code is also turned into a character through UIUtils.getCharFromHex in
     * setRecordButtonStatus. The play and go-to codes are public so other classes can build
     * matching buttons.
     */
    public static final String PLAY_BUTTON_CODE = "e9b4";
    private static final String RESUME_BUTTON_CODE = "e9b5";
    private static final String RESTART_BUTTON_CODE = "e960";
    private static final String RECORD_BUTTON_CODE = "e950";
    private static final String RENT_BUTTON_CODE = "e9b6";
    private static final String TRAILER_BUTTON_CODE = "e920";
    public static final String GOTO_BUTTON_CODE = "e9b9";
    private static final char QUOTE_SYMBOL = '"';
    protected static final String TAG = "SharedDetailsInfo";
    /**
     * Margin used by isRecordingWatched. A recording whose saved position is within this many
     * units of its padded end counts as watched, and its Resume button is disabled. The units are
     * those of getDuration, getPadin, getPadout and getPosition.
     */
    private static final int WATCHED_RECORDING_INTERVAL = 60;

    /**
     * The loaders and recording actions call show and dismiss on this dialog without a null check,
     * so it must be assigned before any of them runs; only onStop guards against null.
     */
    protected ProgressDialog updateContentProgressDialog;
    /**
     * Receives the full episode list through updateEpisodes whenever a season page arrives after
     * displayedAsset is already set, so it must be non-null by then.
     */
    protected RecyclerAdapter<CommonInfo> episodeAdapter;
    /**
     * The item whose details are drawn. Loader callbacks and displayAsset assign it, and a
     * successful series browse sets it to null so that episodesCallback later picks the season's
     * suggested episode.
     */
    protected VideoDetails displayedAsset;
    /**
     * Code below casts this field to ItvVodSeasonObject, SeasonRecording or VideoDetails depending
     * on the branch, so its runtime type has to match the kind of parentObject being shown.
     */
    protected CommonInfo displayedSeason;                     //parent container (eg: Season or Movie collection)
    /**
     * Read again from sessionDataManager on attach and before every details request, so formatting
     * follows the current session.
     */
    protected DetailedInfoProvider mInfoProvider;
    /**
     * Alternative sources taken from the last TV bundle. They are passed back into every TV
     * promise and filtered for display in initSources, which iterates the list without a null
     * check.
     */
    private List<ItvSourcedProgramObject> displayedAssetSourceList;
    /**
     * These seven promise fields are what onStop unsubscribes and what
     * isSomePromiseCurrentlyRunning checks. Most callbacks set their own field back to null when
     * they finish, so a stale finished promise does not count as running.
     */
    private Promise<VideoDetails> presentDetailsPromise;
    private Promise<List<CommonInfo>> browseSeasonPromise;
    private PagerPromise<List<CommonInfo>> browseSeriesPromise;
    private Promise<VideoDetails> seasonRecordingPromise;
    private Promise<TvInfoBundleObject> presentTvPromise;
    private Promise<CommonInfo> scheduleBrowsePromise;
    private Promise<RecordingInfoBundleObject> presentRecordingPromise;
    /**
     * Removed again in onDestroyView, and only there, when the nested scroll view exists.
     */
    protected ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    /**
     * Recording state for displayedAsset, filled in by startPresentRecordingPromise. addButtons
     * uses it to decide whether record and protect buttons appear, and the recording dialogs and
     * confirmations act on it.
     */
    private RecordingInfoBundleObject recordingInfoBundleObject = null;
    /**
     * One-shot flag. selectAndPlay sets it and startAutoPlay clears it the next time an asset is
     * drawn.
     */
    private boolean autoPlay = false;

    /**
     * Maximum number of genre chips requested from mInfoProvider.getGenresList in initAssetInfo.
     */
    public abstract int getGenreCount();

    /**
     * Maximum number of cast chips requested from mInfoProvider.getCastList.
     */
    public abstract int getCastCount();

    /**
     * Maximum number of director chips requested from mInfoProvider.getDirectorsList.
     */
    public abstract int getDirectorsCount();

    /**
     * Called from displayDetails only when the asset is shown as an episode inside a series, a TV
     * season or a recording season. It receives the same timestamp that is used for the progress
     * bar and the asset info.
     */
    protected abstract void initSeriesUI(final VideoDetails asset, final View view, Long currentTime);

    /**
     * Recurring subscriber for season paging, attached in startBrowseSeasonPromise. While
     * displayedAsset is null, which happens right after a series browse, it chooses the season's
     * suggested episode and loads its details. Once an asset is shown, each later page replaces
     * the episode list instead.
     */
    private UICallback<List<CommonInfo>> episodesCallback = new UICallback<List<CommonInfo>>(this) {
        @Override
        protected void onArrival(List<CommonInfo> arrivedItems) {
            if (displayedAsset == null) {
                // Requires displayedSeason to be an ItvVodSeasonObject whose episode list already
                // holds the suggested index. Otherwise get throws.
                displayedAsset = (VideoDetails) ((ItvVodSeasonObject) displayedSeason).getEpisodeList()
                        .get(((ItvVodSeasonObject) displayedSeason).getSuggestedEpisodeIdx());
                startPresentDetailsPromise(displayedAsset);
            } else {
                // The dialog is dismissed here because this branch does not pass through
                // displayAsset, which would dismiss it.
                updateEpisodes(arrivedItems);
                updateContentProgressDialog.dismiss();
            }
        }

        @Override
        protected void onError(Exception e) {
            try {
                // onCommError throws FragmentDetachedException once the fragment has left its
                // activity. It is caught and logged so that the dialog is still dismissed below.
                onCommError();
            } catch (FragmentDetachedException ex) {
                ItvLog.w(TAG, ex.toString());
            }
            updateContentProgressDialog.dismiss();
        }
    };

    @Override
    public void onAttach(Context context) {
        // Fetches the info provider as soon as the base class has attached, so it is ready before
        // any loader or drawing code uses it.
        super.onAttach(context);
        mInfoProvider = sessionDataManager.getInfoProvider();
    }

    @Override
    public void onStop(){
        if (browseSeriesPromise != null)
            browseSeriesPromise.unsubscribe(this);

        if (browseSeasonPromise != null)
            browseSeasonPromise.unsubscribe(this);

        if (presentDetailsPromise != null)
            presentDetailsPromise.unsubscribe(this);

        if (presentTvPromise != null)
            presentTvPromise.unsubscribe(this);

        if (seasonRecordingPromise != null)
            seasonRecordingPromise.unsubscribe(this);

        if (scheduleBrowsePromise != null) {
            scheduleBrowsePromise.unsubscribe(this);
        }

        if (presentRecordingPromise != null) {
            presentRecordingPromise.unsubscribe(this);
        }

        if (updateContentProgressDialog != null)
            updateContentProgressDialog.dismiss();

        super.onStop();
    }

    @Override
    protected View getContentView(ViewGroup container) {
        // Inflates the flipper layout. If details_loaded is still a ViewStub, it is pointed at the
        // info layout and inflated in place; if it is already a real view, it is left as it is.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.details_flipper, container, false);
        View loadedView = contentView.findViewById(R.id.details_loaded);

        if (loadedView instanceof ViewStub) {
            ViewStub viewStub = (ViewStub)loadedView;
            viewStub.setLayoutResource(R.layout.mx_details_info);
            viewStub.inflate();
        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // The scroll listener is removed before super.onDestroyView, while the view tree observer
        // is still reachable. The check for the nested scroll view matches the only layout the
        // listener applies to.
        View view = getView();
        if (view != null) {
            if (onScrollChangedListener != null && view.findViewById(R.id.details_nested_scroll_view) != null) {
                view.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            }
        }
        super.onDestroyView();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MX_DETAILS_INFO;
    }

    @Override
    public boolean usesMainToolbar() {
        return false;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    protected View getTitleView(ViewGroup container) {
        return null;
    }

    @Override
    public void refresh() {
        if (getView() != null) {
            ItvLog.d(TAG, "refreshing");
            showSelectedAsset();
        }
    }

    @Override
    public void refresh(Pair<VideoDetails, Playable> videoDetailsFromQuality) {
        if (getView() != null) {
            ItvLog.d(TAG, "refreshing");
            showSelectedAsset(videoDetailsFromQuality);
        }
    }

    /**
     * Fast path: when the pair holds a VOD asset with the same content id as the one on screen, it
     * is drawn directly without a new request. Its series is adopted as parentObject, and its
     * season is adopted only if none is shown yet. Any other pair, including null, falls back to a
     * full reload. The content-id check needs displayedAsset to be non-null.
     */
    private void showSelectedAsset(Pair<VideoDetails, Playable> videoDetailsPlayablePair) {
        if(videoDetailsPlayablePair != null
                && videoDetailsPlayablePair.first instanceof ItvVodAssetObject
                && videoDetailsPlayablePair.first.getContentId().equals(displayedAsset.getContentId())) {

            ItvVodAssetObject asset =  (ItvVodAssetObject)videoDetailsPlayablePair.first;
            ItvVodSeriesObject series = asset.getSeries();

            if(series != null) {
                this.parentObject = series;

                // An existing season is kept so that the season the user is browsing does not jump
                // to the asset's own season.
                if(this.displayedSeason == null) {
                    displayedSeason = asset.getSeason();
                }
            }

            displayAsset(videoDetailsPlayablePair.first);
        }
        else{
            showSelectedAsset();
        }
    }

    @Override
    public void notifyParentalLockChanged() {
        ItvLog.d(TAG, "notifyParentalLockChanged");
        // For a series, a lock change can alter which episodes are restricted, so the whole series
        // is browsed again and the suggested episode is chosen anew. Every other kind just reloads
        // what is shown.
        if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
            reloadVodSeriesContent();
        }
        else {
            reloadContent();
        }
    }

    @Override
    public void notifyPlayableUpdated() {
        // New playable data, such as a changed position, is picked up by reloading the current
        // content.
        ItvLog.d(TAG, "notifyPlayableUpdated");
        reloadContent();
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo commonInfo) {
        // Playback changes only get logged here. Progress on screen is updated elsewhere, for
        // example through updateProgressBarDuration.
        ItvLog.d(TAG, "notifyPlaybackChanged");
    }

    @Override
    public void onFullScreenPlaybackStopped() {
        // After full-screen playback ends the page toolbar is rebuilt, because replaceToolbar
        // depends on isFullScreenPlayback.
        super.onFullScreenPlaybackStopped();
        View view = getView();
        if (view != null)
            DetailsInfoUtils.replaceToolbar(view, (SharedMain)getActivity(), isFullScreenPlayback);
    }

    private void reloadVodSeriesContent() {
        // Shows the dialog and restarts from the series paging promise. The drawing happens later,
        // when episodesCallback has chosen an episode and its details arrive.
        if (getView() != null) {
            updateContentProgressDialog.show();
            startBrowseSeriesPromise((ItvVodSeriesObject) parentObject);
        }
    }

    private void reloadContent() {
        // For a series, presentView(v, false) from the base fragment runs first. showSelectedAsset
        // then restarts the loader, and it returns at once if a promise is still running, in which
        // case that promise's callback dismisses the dialog.
        View v = getView();
        if (v != null) {
            updateContentProgressDialog.show();
            if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
                presentView(v, false);
            }
            showSelectedAsset();
        }
    }

    /**
     * @return true if some other promise is still running so that we should not override them
     */
    private boolean isSomePromiseCurrentlyRunning() {
        // A promise counts only when its field is non-null and the promise reports that it is
        // running. Callbacks clear most fields when they finish, so only promises in flight block
        // a new load.
        if ((presentDetailsPromise != null && presentDetailsPromise.isRunning()) ||
                (browseSeasonPromise != null && browseSeasonPromise.isRunning()) ||
                (browseSeriesPromise != null && browseSeriesPromise.isRunning()) ||
                (presentTvPromise != null && presentTvPromise.isRunning()) ||
                (seasonRecordingPromise != null && seasonRecordingPromise.isRunning()) ||
                (scheduleBrowsePromise != null && scheduleBrowsePromise.isRunning()) ||
                (presentRecordingPromise != null && presentRecordingPromise.isRunning())
           )
        {
            return true;
        }

        return false;
    }

    private void ensureContentView() {
        // If the inflated details layout cannot be found, for example after the view was rebuilt,
        // presentView recreates the content before displayAsset looks for it.
        View view = getView();
        if (view != null && view.findViewById(R.id.details_loaded) == null) {
            presentView(view);
        }
    }

    protected void showSelectedAsset() {
        // Returns early so that a refresh cannot start a second load that would race the first one
        // over the shared displayed fields.
        if(isSomePromiseCurrentlyRunning()){
            return;
        }

        // The series check uses getType and runs first. The instanceof checks below are tried in
        // order, and anything unmatched goes to the plain details request. For example, an
        // ItvTvSeasonItemObject is handled by the browse-search promise. For a series, a
        // restricted or missing displayed episode forces a full series browse, while an allowed
        // one is simply re-fetched.
        if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
            if (displayedAsset != null && !displayedAsset.isRestricted()) {
                startPresentDetailsPromise(displayedAsset);
            }
            else {
                startBrowseSeriesPromise((ItvVodSeriesObject) parentObject);
            }
        }
        else if (parentObject instanceof ItvProgramObject || parentObject instanceof ItvTvAssetObject) {
            startBrowseProgramPromise(parentObject);
        }
        else if (parentObject instanceof ItvTvSeasonItemObject || parentObject instanceof ItvTvMovieObject) {
            startBrowseSearchPromise(parentObject);
        }
        else if (parentObject instanceof SeasonRecording) {
            startSeasonRecordingPromise(parentObject);
        }
        else if (parentObject instanceof ScheduleBrowse) {
            startPresentScheduleBrowsePromise(parentObject);
        }
        else {
            startPresentDetailsPromise(parentObject);
        }
    }

    /**
     * Sends a details request for one object. On arrival, recordings and TV assets go on to fetch
     * recording state, while everything else is drawn at once. A 404 answer navigates back, and
     * other failures show the standard communication error.
     */
    protected void startPresentDetailsPromise(CommonInfo objectToPresent) {

        //it's the LAST possible moment to check if we might have to find the season for the episode
        if (objectToPresent instanceof ItvVodAssetObject) {
            ItvVodAssetObject episode = (ItvVodAssetObject) objectToPresent;
            // An episode without a season is linked to the displayed one only when the season
            // numbers match. For example, with season 2 on screen, an episode from season 2 gets
            // it and an episode from season 3 is left unlinked.
            if (episode.getSeason() == null && displayedSeason != null &&
                    ((ItvVodSeasonObject)displayedSeason).getSeasonNumber() == episode.getSeasonNumber()) {
                episode.setSeason((ItvVodSeasonObject) displayedSeason);
            }

            if (parentObject instanceof ItvVodSeriesObject) {
                // Links the episode to the series on screen so that onArrival can recover the
                // series through getSeries.
                episode.setSeries((ItvVodSeriesObject) parentObject);
            }
        }

        mInfoProvider = sessionDataManager.getInfoProvider();
        // The new promise replaces the field, so onStop and isSomePromiseCurrentlyRunning now
        // track this request.
        presentDetailsPromise = edgeManager.createPresentDetailsPromise(objectToPresent);
        presentDetailsPromise.subscribe(new UICallback<VideoDetails>(this) {
            @Override
            protected void onArrival(VideoDetails arrivedItem) {

                if (arrivedItem instanceof ItvVodAssetObject) {
                    ItvVodAssetObject episode = (ItvVodAssetObject)arrivedItem;
                    ItvVodSeriesObject asset = episode.getSeries();

                    if (asset != null) {
                        parentObject = asset;
                        if (displayedSeason==null) {
                            // With no season chosen yet, the series' suggested season is used, and
                            // the loop below reads that season's episode list.
                            displayedSeason = (CommonInfo) asset.getSeasonsList().get(asset.getSuggestedSeasonIdx());
                        }

                        List<ItvVodAssetObject> episodeList  = ((ItvVodSeasonObject)displayedSeason).getEpisodeList();
                        // Copies the fresh position and watched flag onto the first episode in the
                        // season list with the same episode number, so the list shows the new
                        // progress without reloading the season.
                        for(int i=0; i<episodeList.size();i++){
                            if(episodeList.get(i).getEpisodeNumber() == episode.getEpisodeNumber()){
                                episodeList.get(i).setPosition(episode.getPosition());
                                episodeList.get(i).setIsWatched(episode.isWatched());
                                break;
                            }
                        }
                    }
                }

                displayedAsset = arrivedItem;
                // Recordings and TV assets need recording state before their buttons can be built,
                // so drawing waits for startPresentRecordingPromise.
                if (displayedAsset instanceof SingleRecording || displayedAsset instanceof ItvTvAssetObject) {
                    startPresentRecordingPromise(displayedAsset);
                }
                else {
                    displayAsset(arrivedItem);
                }

                presentDetailsPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                try {
                    // A 404 means the item no longer exists, so the page resets the toolbar and
                    // goes back instead of showing an error.
                    if (e instanceof EdgeCommException && ((EdgeCommException) e).getResponseCode() == 404) {
                        getMainActivity().setResetToolbar(true);
                        getMainActivity().onBackPressed();
                    }
                    else {
                        onCommError();
                    }
                }
                catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                presentDetailsPromise = null;
                updateContentProgressDialog.dismiss();
            }
        });
    }

    private void startBrowseSeriesPromise(final ItvVodSeriesObject objectToPresent) {
        // parentObject becomes the series before subscribing, so the callbacks and
        // showSelectedAsset see it as a VOD_SERIES.
        parentObject = objectToPresent;
        browseSeriesPromise = objectToPresent.getPagingPromise();

        browseSeriesPromise.subscribe(new UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> arrivedItems) {
                // An empty first page is handled like a failure: onError(null) then shows the
                // default message, because null is not a ParentallyRestrictedException.
                if (arrivedItems.size() > 0) {
                    if (parentObject instanceof ItvVodSeriesObject) {
                        ItvVodSeriesObject series = (ItvVodSeriesObject)parentObject;
                        // Starts the suggested season's paging. displayedAsset is cleared right
                        // after, so when that season's first page arrives, episodesCallback
                        // chooses the episode instead of only refreshing the list.
                        startBrowseSeasonPromise(series.getSeasonsList().get(series.getSuggestedSeasonIdx()));
                    }

                    displayedAsset = null;

                    browseSeriesPromise = null;
                } else {
                    onError(null);
                }
            }

            @Override
            protected void onError(Exception e) {
                int errorMessage = getDefaultCommErrorMessage();

                // Parental restriction gets its own message instead of the generic communication
                // error.
                if(e instanceof ParentallyRestrictedException){
                    errorMessage = R.string.parental_alert;
                }
                try {
                    onCommError(errorMessage);
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }

                browseSeriesPromise = null;
                updateContentProgressDialog.dismiss();
            }
        });
    }

    /**
     * Moves episode paging to another season. The shared callback is taken off the previous
     * season's promise so that only the new season feeds the list. displayedSeason is set first
     * because episodesCallback reads it. The subscription is recurring, so later pages arrive too.
     */
    protected void startBrowseSeasonPromise(ItvVodSeasonObject seasonObject) {

        if (browseSeasonPromise != null) {
            browseSeasonPromise.unsubscribe(episodesCallback);
        }

        displayedSeason = seasonObject;
        browseSeasonPromise = seasonObject.getPagingPromise();

        seasonObject.getPagingPromise().subscribeRecurring(episodesCallback);
    }

    protected void updateEpisodes(List<CommonInfo> updatedItems) {
        // Protected so that subclasses can change how a new page reaches the list; here the
        // adapter content is replaced as a whole.
        episodeAdapter.replaceAll(updatedItems);
    }

    private void startBrowseProgramPromise(CommonInfo objectToPresent) {
        // The current asset, season and sources are sent in one bundle together with the object to
        // present. The result returns through getDisplayCallback(false), which keeps parentObject
        // as it is.
        presentTvPromise = edgeManager.createBrowseProgramPromise(new TvInfoBundleObject(displayedAsset, displayedSeason,
                        displayedAssetSourceList), objectToPresent);

        presentTvPromise.subscribe(getDisplayCallback(false));
    }

    private void startBrowseSearchPromise(CommonInfo objectToPresent) {
        // Same flow as startBrowseProgramPromise, but uses the search variant that
        // showSelectedAsset picks for season items and TV movies.
        presentTvPromise = edgeManager.createBrowseSearchPromise(new TvInfoBundleObject(displayedAsset, displayedSeason,
                displayedAssetSourceList), objectToPresent);

        presentTvPromise.subscribe(getDisplayCallback(false));
    }

    protected void switchEpisodePromise(CommonInfo objectToPresent) {
        // Used to switch episodes within a TV series. getDisplayCallback(true) makes the arrived
        // episode the new parentObject, so later reloads start from it.
        presentTvPromise = edgeManager.createEpisodePromise(new TvInfoBundleObject(displayedAsset, displayedSeason,
                displayedAssetSourceList), objectToPresent);

        presentTvPromise.subscribe(getDisplayCallback(true));
    }

    private void startSeasonRecordingPromise(CommonInfo objectToPresent) {
        // Loads the season recording's details. When the result is a single recording, `also`
        // chains a bookmarks request whose result takes its place; any other result passes through
        // unchanged through Promise.forValue.
        seasonRecordingPromise = edgeManager.createPresentDetailsPromise(objectToPresent);
        seasonRecordingPromise.also(new Functions.F1<Promise<VideoDetails>, VideoDetails>() {
            @Override
            public Promise<VideoDetails> apply(VideoDetails details) {
                if (details instanceof SingleRecordingDetails) {
                    return edgeManager.createGetRecordingBookmarksPromise((SingleRecording)details);
                }
                return Promise.forValue(details);
            }
        }).subscribe(new UICallback<VideoDetails>(this) {
            @Override
            protected void onArrival(VideoDetails arrivedItem) {

                if (arrivedItem instanceof SingleRecordingDetails) {
                    // A recording's parent season becomes displayedSeason. Any other result means
                    // the recording season can no longer be shown, so the page goes back.
                    displayedSeason = ((SingleRecordingDetails) arrivedItem).getParentSeason();
                }
                else {
                    try {
                        getMainActivity().setResetToolbar(true);
                        getMainActivity().onBackPressed();
                    } catch (FragmentDetachedException ex) {}
                }
                // Keeps the recording already on screen if its URI is still among the season's
                // recordings, so a refresh does not switch to the arrived item. The check casts
                // displayedSeason to SeasonRecording.
                if (isCurrentRecording()) {
                    startPresentDetailsPromise(displayedAsset);
                }
                else {
                    startPresentDetailsPromise(arrivedItem);
                }

                seasonRecordingPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                try {
                    onCommError();
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                seasonRecordingPromise = null;
                updateContentProgressDialog.dismiss();
            }
        });
    }

    private boolean isCurrentRecording() {
        // Returns false when nothing is shown or the shown item is not a single recording.
        // Otherwise it compares URIs with each recording in the season and stops at the first
        // match.
        if (displayedAsset != null && displayedAsset instanceof SingleRecording) {
            for (SingleRecording recording : ((SeasonRecording) displayedSeason).getRecordings()) {
                if (recording.getUri().equals(displayedAsset.getUri())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void switchRecordingPromise(CommonInfo objectToPresent) {
        // Switching between recordings needs no dedicated request; it uses the same details path,
        // which then fetches recording state.
        startPresentDetailsPromise(objectToPresent);
    }

    private void startPresentScheduleBrowsePromise(CommonInfo objectToPresent) {
        // The schedule entry is resolved to its details, which become displayedAsset, and
        // recording state is loaded for them before drawing.
        scheduleBrowsePromise = edgeManager.createPresentInfoPromise(objectToPresent);
        scheduleBrowsePromise.subscribe(new UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo arrivedItem) {
                displayedAsset = (VideoDetails) ((ScheduleBrowse)arrivedItem).getDetails();
                startPresentRecordingPromise(displayedAsset);
                scheduleBrowsePromise = null;
            }

            @Override
            protected void onError(Exception e) {
                try {
                    onCommError();
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                scheduleBrowsePromise = null;
                updateContentProgressDialog.dismiss();
            }
        });
    }

    private void startPresentRecordingPromise(CommonInfo objectToPresent) {
        // Without a recordings manager the asset is drawn right away, and
        // recordingInfoBundleObject keeps whatever value it had.
        if (recordingsDataManager != null) {
            presentRecordingPromise = recordingsDataManager.createPresentRecordingPromise(objectToPresent);
            presentRecordingPromise.subscribe(new UICallback<RecordingInfoBundleObject>(this) {
                @Override
                protected void onArrival(RecordingInfoBundleObject arrivedItem) {
                    // On a schedule-browse page, the page checks that at least one returned
                    // schedule still belongs to it. If none does, for example after the last
                    // schedule was cancelled, it navigates back.
                    if (parentObject instanceof ScheduleBrowse) {

                        boolean hasNoSchedules = true;
                        for (CommonInfo schedule : arrivedItem.getRsSchedules()) {
                            // Matches on programId when the page has one and on seriesId
                            // otherwise. For example, a page with an empty programId and series id
                            // S matches any schedule whose seriesId equals S.
                            if ( (!TextUtils.isEmpty(((ScheduleBrowse) parentObject).getProgramId()))
                                    ? (((RsSchedule) schedule).getProgramId().equals(((ScheduleBrowse) parentObject).getProgramId()))
                                    : (((RsSchedule) schedule).getSeriesId().equals(((ScheduleBrowse) parentObject).getSeriesId())) )
                            {
                                hasNoSchedules = false;
                                break;
                            }
                        }
                        //in case there are no schedules left at refresh, go back in hierarchy
                        if (hasNoSchedules) {
                            try {
                                getMainActivity().setResetToolbar(true);
                                getMainActivity().onBackPressed();
                            } catch (FragmentDetachedException e) {

                            }
                        }
                    }
                    recordingInfoBundleObject = arrivedItem;
                    // Recording options are generated before drawing, because the record button
                    // reads the bundle's button choices and button state while addButtons runs.
                    recordingInfoBundleObject.generateRecordingOptions(epgDataManager, 0, getContext());
                    displayAsset(displayedAsset);               // final update
                    presentRecordingPromise = null;
                }

                @Override
                protected void onError(Exception e) {
                    // On failure the page is still drawn, and the previous
                    // recordingInfoBundleObject is left in place.
                    displayAsset(displayedAsset);
                    presentRecordingPromise = null;
                    updateContentProgressDialog.dismiss();
                }
            });
        }
        else {
            displayAsset(displayedAsset);
        }
    }

    //if we're to switch episode we need to reset parent object
    private UICallback<TvInfoBundleObject> getDisplayCallback(final boolean secondaryContent) {
        // On arrival, the season, the sources and the asset all come from the returned bundle. The
        // flow then continues with recording state, and drawing happens in that step.
        return new UICallback<TvInfoBundleObject>(this) {
            @Override
            protected void onArrival(TvInfoBundleObject arrivedItem) {
                if (secondaryContent) {
                    parentObject = arrivedItem.getAsset();
                }
                displayedSeason = arrivedItem.getSeason();
                displayedAssetSourceList = arrivedItem.getSourceList();
                displayedAsset = arrivedItem.getAsset();
                startPresentRecordingPromise(displayedAsset);
                presentDetailsPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                try {
                    onCommError();
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                presentDetailsPromise = null;
                updateContentProgressDialog.dismiss();
            }
        };
    }

    private void switchSourcePromise(CommonInfo objectToPresent) {
        // Fetches the chosen alternative source. The result becomes both parentObject and
        // displayedAsset, so later reloads start from the new source.
        presentDetailsPromise = edgeManager.createPresentDetailsPromise(objectToPresent);
        presentDetailsPromise.subscribe(new UICallback<VideoDetails>(this) {
            @Override
            protected void onArrival(VideoDetails arrivedItem) {
                parentObject = arrivedItem;
                displayedAsset = arrivedItem;

                startPresentRecordingPromise(displayedAsset);
                presentDetailsPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                try {
                    onCommError();
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                presentDetailsPromise = null;
                updateContentProgressDialog.dismiss();
            }
        });
    }

    private void displayAsset(VideoDetails asset) {
        View view = getView();
        // Draws only while the view exists and the loaded layout can be found. Auto-play runs
        // before the details are drawn, and the loading placeholder is hidden afterwards. The
        // dialog is dismissed in every case.
        if (view != null) {
            ensureContentView();
            View detailsLoadedView = view.findViewById(R.id.details_loaded);
            if (detailsLoadedView != null) {
                displayedAsset = asset;
                // related to "autoplay" feature
                startAutoPlay();
                displayDetails(asset, detailsLoadedView);
                detailsLoadedView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
            }
        }
        updateContentProgressDialog.dismiss();
    }

    private void displayDetails(final VideoDetails asset, final View view) {
        // The asset is stored as the view tag so that code holding the view can find what it
        // shows.
        view.setTag(asset);
        DetailsInfoUtils.setTabletLayoutParameters(view);
        SharedMain main = (SharedMain)getActivity();
        DetailsInfoUtils.replaceToolbar(view, main, isFullScreenPlayback);
        Long currentTime = System.currentTimeMillis();
        setImagesAndButtons(view, parentObject, displayedSeason, asset);
        // While the cast controller is visible, initIsPlayableView hides the "not playable"
        // message.
        boolean mediaRouterSelected = getActivity().findViewById(R.id.cast_controller).getVisibility() == View.VISIBLE;
        boolean isTitleOnSingleLine = true;
        initIsPlayableView(view, asset, mediaRouterSelected);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView secondaryTitleView = (TextView) view.findViewById(R.id.details_secondary_title);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.details_progress_bar_title);
        // Schedule-browse pages show plain titles, scroll to the buttons and hide the title
        // progress bar. Every other kind picks a title layout from the asset type below.
        if (parentObject instanceof ScheduleBrowse) {
            DetailsInfoUtils.setTitles(asset, titleView, secondaryTitleView, mInfoProvider);
            DetailsInfoUtils.scrollToButtonsView(view);
            isTitleOnSingleLine = false;
        }
        else {
            if (asset instanceof ItvVodAssetObject) {
                // A VOD episode inside a series shows the series title and year as the main title
                // and the season/episode label as the second line, then builds the series UI. A
                // standalone VOD asset gets plain titles.
                if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
                    DetailsInfoUtils.setTitles(titleView, secondaryTitleView,
                            mInfoProvider.getTitleAndYear(((ItvVodSeriesObject) parentObject).getReleasedYear(), parentObject.getTitle(), parentObject.isRestricted()),
                            DetailedInfoProvider.getSeasonEpisodeFullTitle(getContext(), asset, asset.isRestricted()));
                    initSeriesUI(asset, view, currentTime);
                }
                else {
                    DetailsInfoUtils.setTitles(asset, titleView, secondaryTitleView, mInfoProvider);
                    DetailsInfoUtils.scrollToButtonsView(view);
                }
            }
            else if (asset instanceof ItvTvAssetObject) {
                // A TV asset shown with a SEASON container uses the season's title and year.
                // Sources are set up for TV assets in both cases.
                if (displayedSeason != null && displayedSeason.getType() == ItvObjectType.SEASON) {
                    DetailsInfoUtils.setTitles(titleView, secondaryTitleView,
                            mInfoProvider.getTitleAndYear(
                                    ((VideoDetails) displayedSeason).getYear(), displayedSeason.getTitle(), displayedSeason.isRestricted()),
                            DetailedInfoProvider.getSeasonEpisodeFullTitle(getContext(), asset, asset.isRestricted()));
                    initSeriesUI(asset, view, currentTime);
                }
                else {
                    DetailsInfoUtils.setTitles(asset, titleView, secondaryTitleView, mInfoProvider);
                    DetailsInfoUtils.scrollToButtonsView(view);
                }
                initSources(view, currentTime);
            }
            else if (asset instanceof SingleRecording) {
                if (displayedSeason != null) {
                    // The year comes from the season unless the season's year is empty, in which
                    // case the recording's own year is used. For example, a season with year ""
                    // and a recording with year 2019 gives the title with 2019.
                    CommonInfo tmpYearSource = (!TextUtils.isEmpty(((VideoDetails)displayedSeason).getYear())) ?
                            displayedSeason : displayedAsset;
                    DetailsInfoUtils.setTitles(titleView, secondaryTitleView,
                            mInfoProvider.getTitleAndYear(((VideoDetails)tmpYearSource).getYear(), displayedSeason.getTitle(), displayedSeason.isRestricted()),
                            DetailedInfoProvider.getSeasonEpisodeFullTitle(getContext(), asset, asset.isRestricted()));
                    initSeriesUI(asset, view, currentTime);
                }
                else {
                    DetailsInfoUtils.setTitles(asset, titleView, secondaryTitleView, mInfoProvider);
                    DetailsInfoUtils.scrollToButtonsView(view);
                }
            }
            else {
                DetailsInfoUtils.setTitles(asset, titleView, secondaryTitleView, mInfoProvider);
                DetailsInfoUtils.scrollToButtonsView(view);
            }
        }

        // The same currentTime is used for the progress bar, the info section and initSeriesUI, so
        // every value on the page is computed against one instant.
        setProgressBar(asset, progressBar, currentTime, isTitleOnSingleLine);
        initAssetInfo(view, asset, currentTime, main);
        loadSimilar(view);
        updateContentProgressDialog.dismiss();
    }

    private void setProgressBar(final VideoDetails asset, final ProgressBar progressBar, final Long currentTime, boolean isTitleOnSingleLine) {
        // Only shown when the title takes a single line. The drawable marks a recording in
        // progress or a program on air, and uses the preview style for everything else. The
        // maximum comes from mInfoProvider.
        if(isTitleOnSingleLine){
            final int maxProgressBarValue = mInfoProvider.getMaxProgressValue(asset);
            int progressDrawable = R.drawable.progress_bar_preview;

            if(asset instanceof SingleRecording){
                if (PlaybackUtils.isRecordingInProgress(asset, System.currentTimeMillis())) {
                    progressDrawable = R.drawable.progress_bar_recording;
                }
            }
            else if(asset instanceof TvProgram){
                if(((TvProgram) asset).isCurrentlyRunning())
                    progressDrawable = R.drawable.progress_bar_now;
            }
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setMax(maxProgressBarValue);
            progressBar.setProgressDrawable(getResources().getDrawable(progressDrawable));

            // Posted so that the value is set after the bar has been laid out with its new
            // drawable and maximum.
            progressBar.post(() -> {
                int progress;

                // Progress is the recording progress while a recording is running, the current
                // value for any other playable, and 0 otherwise. PadinPadoutHelper then maps it to
                // a bar position.
                if(PlaybackUtils.isRecordingInProgress(asset, System.currentTimeMillis())){
                    progress = mInfoProvider.getOngoingRecordingProgress(asset);
                }
                else if(asset instanceof Playable){
                    progress = mInfoProvider.getCurrentProgressValueM10(asset, currentTime);
                }
                else{
                    progress = 0;
                }

                int position = PadinPadoutHelper.getPositionForProgress(asset, progress, maxProgressBarValue, progress);
                // Progress was reset to 0 above, and ProgressBar ignores a set to its current
                // value, so going through 1 first makes the final setProgress(0) an actual change.
                if(position == 0){
                    progressBar.setProgress(1);
                }

                progressBar.setProgress(position);
            });
        }
        else{
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // All playback buttons carry their object and start position as tags. The record button
        // opens the options screen for the current asset, season and recording bundle, and the
        // protect button toggles protection.
        switch (v.getId()) {
            case R.id.details_goto_btn:
            case R.id.details_play_btn:
            case R.id.details_resume_btn:
            case R.id.details_restart_btn:
            case R.id.details_trailer_btn:
            case R.id.details_rent_btn:
                CommonInfo detailsObject = (CommonInfo) v.getTag(R.id.playback_object);
                Integer position = (Integer) v.getTag(R.id.playback_position);

                // A missing position tag means -1, which is the resume value used by the Resume
                // button. The rent button sets no position and so also starts with -1.
                if (position == null) {
                    position = -1;
                }

                startPlayBack(detailsObject, position);
                break;
            case R.id.details_record_btn:
                try {
                    // Creating and presenting the options fragment needs the main activity. If the
                    // fragment is detached, the click is dropped.
                    RecordingOptionFragment recordingOptionFragment =
                            RecordingOptionFragment.newInstance(displayedAsset, displayedSeason, recordingInfoBundleObject);
                    recordingOptionFragment.setActionBarTitle(getString(R.string.record));
                    getMainActivity().presentFragment(recordingOptionFragment, null);
                }
                catch (FragmentDetachedException e) {
                    return;
                }
                break;
            case R.id.details_protect_btn:
                protectRecording();
                break;
            default:
                break;
        }
    }

    protected void updateProgressBarDuration(Playable playable) {
        // Finds the playable in the season's episode list through equals and copies its position
        // onto that episode's playable unit. indexOf returns -1 when it is absent, and nothing
        // changes then. displayedSeason must be an ItvVodSeasonObject.
        List<ItvVodAssetObject> episodeList = ((ItvVodSeasonObject) displayedSeason).getEpisodeList();
        int position = episodeList.indexOf(playable);

        if (position >= 0 && position < episodeList.size()) {
            episodeList.get(position).getPlayableUnit().setPosition(playable.getPosition());
        }
    }

    private void setImagesAndButtons(final View view, CommonInfo parentObject, CommonInfo displayedSeason, final VideoDetails asset) {
        ImageView imageView = (ImageView) view.findViewById(R.id.details_image);
        final ImageView blurImageView = (ImageView) view.findViewById(R.id.details_image_blur);
        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) imageView.getLayoutParams();
        // The image gets a bottom margin equal to the progress bar height, so the bar sits under
        // the image instead of over it.
        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.details_info_progress_bar_height));
        // layout for displaying the action buttons
        final LinearLayout buttonView = (LinearLayout) view.findViewById(R.id.details_buttons);

        // Restricted assets show neither the image nor the action buttons.
        if (asset.isRestricted()) {
            imageView.setVisibility(View.GONE);
            buttonView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            buttonView.setVisibility(View.VISIBLE);

            // Width is 66% of the screen width on tablets, and the shorter screen side otherwise.
            // Height is always 9/16 of that width. For example, a 1080×2340 phone gives 1080×607
            // (9720/16 rounded down), and a 2560-wide tablet gives 1689×950.
            int imageWidth = getResources().getBoolean(R.bool.tablet)
                    ? (int) (getResources().getDisplayMetrics().widthPixels * 0.66)
                    : Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

            int imageHeight;
            if (asset.hasImage(ImageUsage.S_DESC)) {
                imageHeight = imageWidth * 9 / 16;
            }
            else if (asset.hasImage(ImageUsage.DETAILS) || asset.hasImage(ImageUsage.BROWSE)) {
                imageHeight = imageWidth * 9 / 16;
            }
            else {
                imageHeight = imageWidth * 9 / 16;
            }

            params.width = imageWidth;
            params.height = imageHeight;

            imageView.setLayoutParams(params);
            // The blur layer uses the same size as the image so that the two overlap exactly.
            blurImageView.setLayoutParams(params);

            final CommonInfo finalParentObject = parentObject;
            final CommonInfo finalDisplayedSeason = displayedSeason;
            view.requestLayout();
            // Images and buttons are added after the layout pass that requestLayout triggers. The
            // getActivity check skips this work if the fragment was detached in the meantime.
            view.post(() ->
            {
                if (getActivity() == null) return;

                DetailsInfoUtils.promiseLoadImages(imageView, blurImageView, finalParentObject, finalDisplayedSeason, asset, this, edgeManager);
                addButtons(asset, buttonView);
            });
        }
    }

    private void addButtons(VideoDetails asset, LinearLayout buttonView) {
        // Clears the buttons of the previous draw, because this runs on every redraw of the same
        // layout.
        buttonView.removeAllViews();
        buttonView.setVisibility(View.VISIBLE);

        // Recordings get Resume and Play on themselves, and Record and Protect only once recording
        // state is known. Recordings are checked before TV assets.
        if (asset instanceof TvRecording) {
            Playable recordingPlayable = (asset instanceof Playable) ? (Playable)asset : null;
            buttonView.addView(getResumeButton(asset, recordingPlayable));
            buttonView.addView(getPlayButton(asset, recordingPlayable));
            if (recordingInfoBundleObject != null) {
                buttonView.addView(getRecordButton(asset, recordingPlayable));
                buttonView.addView(getProtectButton(asset));
            }
        }
        else if (asset instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) asset;
            // The channel is used for Play only while the program is on air. Otherwise it is null,
            // and getPlayButton disables the button.
            TvChannel tvChannel = (tvAsset.isCurrentlyRunning()) ? tvAsset.getChannel() : null;
            Playable resumePlayable = null;

            // A finished program plays from catch-up when that is enabled, and otherwise from its
            // single recording if the bundle has one. With neither, Resume and Play are both
            // disabled.
            if (tvAsset.getEndDateTime() < System.currentTimeMillis()) {
                resumePlayable = (tvAsset.isCatchupEnabled(System.currentTimeMillis())) ? (Playable)tvAsset : null;
                if (resumePlayable == null && recordingsDataManager != null && recordingInfoBundleObject != null) {
                    SingleRecording singleRecording = recordingInfoBundleObject.getSingleRecording();
                    if (singleRecording != null) {
                        resumePlayable = (Playable) singleRecording;
                    }
                }
                buttonView.addView(getResumeButton(asset, resumePlayable));
                buttonView.addView(getPlayButton(asset, resumePlayable));
            }
            else {
                // A program that has not ended gets Play on the live channel, and Restart on the
                // program itself only while it is on air. A future program therefore has both
                // disabled.
                if (tvAsset.isCurrentlyRunning()) {
                    resumePlayable = (Playable)tvAsset;
                }
                buttonView.addView(getPlayButton(asset, tvChannel));
                buttonView.addView(getRestartButton(asset, resumePlayable));
            }
            if (recordingInfoBundleObject != null) {
                buttonView.addView(getRecordButton(asset, tvAsset));
            }
        } else if (asset instanceof VodAsset) {
            Playable playablePlayback = (Playable) asset;
            Playable playableTrailer = ((VodAsset) asset).getTrailerPlayable();
            Purchasable purchasableMovie = (Purchasable) asset;
            ItvVodAssetObject vodAsset = (ItvVodAssetObject)asset;

            // Assets that redirect to an app get one go-to/play button in place of rent or
            // resume/play. Every VOD asset gets the trailer button.
            if( vodAsset.hasAppProtocolResource() || vodAsset.hasThirdPartyAppMatch()){
                // go to/play button
                addGoToAppButton(buttonView, asset, playablePlayback);
            }
            else{
                // Rent replaces Resume and Play while the asset is neither free nor purchased.
                if (!(purchasableMovie.isFree() || purchasableMovie.isPurchased())) {
                    buttonView.addView(getRentButton(purchasableMovie, playablePlayback));
                } else {
                    buttonView.addView(getResumeButton(asset, playablePlayback));
                    buttonView.addView(getPlayButton(asset, playablePlayback));
                }
            }
            buttonView.addView(getTrailerButton(playablePlayback, playableTrailer));
        }
        else if (recordingInfoBundleObject != null &&
                (recordingInfoBundleObject.getRecordingSchedule() != null || recordingInfoBundleObject.getSeriesRecordingSchedule() != null)) {
            buttonView.addView(getRecordButton(asset, asset));
        }
    }

    /**
     * The label is "watch" for a live channel and "play" otherwise. The button is disabled for
     * recording tasks, when there is no playable, when the device cannot play it, or when the
     * asset is restricted. Position 0 makes playback start from the beginning.
     */
    private LinearLayout getPlayButton(VideoDetails asset, Playable playable) {
        String buttonText;
        String stringCode = PLAY_BUTTON_CODE;
        if (playable instanceof TvChannel) {
            buttonText = getString(R.string.watch_btn);
        }
        else if (playable instanceof Purchasable) {
            Purchasable purchasable = (Purchasable)playable;
            if (!(purchasable.isPurchased() || purchasable.isFree())) {
                buttonText = getString(R.string.play_btn);
            }
            else {
                buttonText = getString(R.string.play_btn);
            }
        }
        else {
            buttonText = getString(R.string.play_btn);
        }

        LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), stringCode, buttonText);
        buttonLayout.setId(R.id.details_play_btn);

        if (asset instanceof TvRecording && ((TvRecording) asset).isTask()) {
            buttonLayout.setEnabled(false);
        }
        else {
            buttonLayout.setTag(R.id.detailed_object, asset);
            if (playable != null && isTechnicallyPlayable(playable)) {
                buttonLayout.setEnabled(true);
                buttonLayout.setTag(R.id.playback_position, 0);
                buttonLayout.setTag(R.id.playback_object, playable);
                buttonLayout.setOnClickListener(this);

                if (asset.isRestricted()) {
                    buttonLayout.setEnabled(false);
                }
            }
            else {
                buttonLayout.setEnabled(false);
            }
        }

        return buttonLayout;
    }

    /**
     * Disabled for recording tasks and for recordings already watched to the end. For VOD it is
     * also disabled when purchase is not allowed and the asset is neither free nor purchased. In
     * every other case the saved position decides.
     */
    private LinearLayout getResumeButton(VideoDetails asset, Playable playable) {
        String buttonText = getString(R.string.resume_btn);
        String buttonCode = RESUME_BUTTON_CODE;
        LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), buttonCode, buttonText);
        buttonLayout.setId(R.id.details_resume_btn);

        if (asset instanceof TvRecording && (((TvRecording) asset).isTask() || isRecordingWatched(asset, playable))) {
            buttonLayout.setEnabled(false);
        } else {
            buttonLayout.setTag(R.id.detailed_object, asset);
            if (asset instanceof VodAsset) {
                Purchasable purchasableResume = (Purchasable) asset;
                // if purchase is not allowed && asset not free && asset not purchased -> disable button
                if (!edgeManager.isPurchaseAllowed() && !purchasableResume.isFree() && !purchasableResume.isPurchased()) {
                    buttonLayout.setEnabled(false);
                }
                else {
                    setResumeButtonProperties(playable, buttonLayout, asset);
                }
            }
            else {
                setResumeButtonProperties(playable, buttonLayout, asset);
            }
        }
        return buttonLayout;
    }
    /**
     * Adds both paddings to the duration and compares the saved position with that total minus the
     * interval. For example, duration 3600, padin 120 and padout 300 give 4020, so any position
     * above 3960 counts as watched. A null playable never counts as watched.
     */
    private boolean isRecordingWatched(VideoDetails asset, Playable playable) {
        boolean ret = false;

        if(playable != null) {
            long duration = asset.getDuration() + playable.getPadin() + playable.getPadout();
            ret = duration - WATCHED_RECORDING_INTERVAL < playable.getPosition();
        }

        return ret;
    }

    private void setResumeButtonProperties(Playable playable, LinearLayout buttonLayout, VideoDetails asset) {
        // Resume is only enabled when there is a saved position greater than 0. The tag -1 tells
        // onClick to continue from that position.
        if (playable != null && isTechnicallyPlayable(playable) && playable.getPosition() > 0) {
            buttonLayout.setEnabled(true);
            buttonLayout.setTag(R.id.playback_position, -1); // resume
            buttonLayout.setTag(R.id.playback_object, playable);
            buttonLayout.setOnClickListener(this);
            if (asset.isRestricted()) {
                buttonLayout.setEnabled(false);
            }
        }
        else {
            buttonLayout.setEnabled(false);
        }
    }


    private LinearLayout getRestartButton(VideoDetails asset, Playable playable) {
        String buttonText = getString(R.string.restart_btn);
        String buttonCode = RESTART_BUTTON_CODE;

        LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), buttonCode, buttonText);
        buttonLayout.setId(R.id.details_restart_btn);

        if (asset instanceof TvRecording && ((TvRecording) asset).isTask()) {
            buttonLayout.setEnabled(false);
        }
        else {
            // Restart needs a TvProgram with restart enabled, a playable that is present and
            // playable on this device, and an asset that is not restricted. It then starts at
            // position 0.
            boolean restartEnabled = asset instanceof TvProgram && ((TvProgram) asset).isRestartEnabled();
            buttonLayout.setTag(R.id.detailed_object, asset);

            if (playable != null && isTechnicallyPlayable(playable) && restartEnabled ) {
                buttonLayout.setEnabled(true);
                buttonLayout.setTag(R.id.playback_position, 0); // start
                buttonLayout.setTag(R.id.playback_object, playable);
                buttonLayout.setOnClickListener(this);
                if (asset.isRestricted()) {
                    buttonLayout.setEnabled(false);
                }
            }
            else {
                buttonLayout.setEnabled(false);
            }
        }

        return buttonLayout;
    }

    /**
     * Callers reach this method only after checking that recordingInfoBundleObject is non-null.
     * With exactly one choice the button performs that choice directly through
     * RecordingOptionClickListener. With any other number of choices it opens the options screen.
     */
    private LinearLayout getRecordButton(VideoDetails asset, CommonInfo assetReference) {
        List<ChoiceDefinition> choices = recordingInfoBundleObject.getButtonChoices();
        if(recordingInfoBundleObject != null && choices.size() == 1) {
            return DetailsInfoUtils.createRecordingButton(choices.get(0), getContext(), new RecordingOptionClickListener(getContext(), this, recordingInfoBundleObject, mInfoProvider));
        }
        else {
            return getRecordOptionButton(asset, assetReference);
        }
    }

    private LinearLayout getRecordOptionButton(VideoDetails asset, CommonInfo assetReference) {
        String buttonText = getString(R.string.record);
        String buttonCode = RECORD_BUTTON_CODE;
        LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), buttonCode, buttonText);
        buttonLayout.setId(R.id.details_record_btn);
        buttonLayout.setTag(R.id.detailed_object, asset);

        // If the reference cannot be recorded here, the button stays enabled only when the bundle
        // already holds a recording asset, a task or a schedule, so existing recordings can still
        // be managed.
        if (recordingsDataManager == null || assetReference == null || !RecordingsDataManager_v3.isRecordable(assetReference)) {
            if (recordingInfoBundleObject == null
                    || (recordingInfoBundleObject.getRecordingAsset() == null && recordingInfoBundleObject.getRecordingTask() == null
                    && recordingInfoBundleObject.getRecordingSchedule() == null
                    && recordingInfoBundleObject.getSeriesRecordingSchedule() == null)) {
                buttonLayout.setEnabled(false);
                return buttonLayout;
            }
        }

        setRecordButtonStatus(buttonLayout);
        buttonLayout.setOnClickListener(this);
        if (asset.isRestricted()) {
            buttonLayout.setEnabled(false);
        }

        return buttonLayout;
    }

    private void setRecordButtonStatus(LinearLayout buttonLayout) {
        // The label follows the bundle's button state: RECORDING shows "record" and EDIT shows
        // "manage recording". Any other state leaves the label empty and disables the button. The
        // icon is redrawn from the record code through TextDrawable.
        TextView buttonText = (TextView)buttonLayout.findViewById(R.id.button_text);
        ImageView buttonIcon = (ImageView)buttonLayout.findViewById(R.id.button_image);
        String buttonAction = "";

        if (recordingsDataManager != null) {
            switch (recordingInfoBundleObject.getButtonState()) {
                case RECORDING:
                    buttonAction = getString(R.string.record);
                    break;
                case EDIT:
                    buttonAction = getString(R.string.manage_recording);
            }

            if (!TextUtils.isEmpty(buttonAction)) {
                buttonIcon.setImageDrawable(new TextDrawable(getContext(), String.valueOf(UIUtils.getCharFromHex(RECORD_BUTTON_CODE))));
                buttonText.setText(buttonAction);
                buttonLayout.setSelected(false);
            }
            else {
                buttonLayout.setEnabled(false);
            }
        }
        else {
            buttonLayout.setEnabled(false);
        }
    }

    private LinearLayout getProtectButton(VideoDetails asset) {
        // Casts the asset to SingleRecording. Text and icon come from the same string id, so both
        // show the opposite of the current protected state.
        int protectBtnTextId = ((SingleRecording)asset).isProtected() ? R.string.unprotect_recording : R.string.protect_recording;
        String protectBtnText = getString(protectBtnTextId);

        LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), DetailsInfoUtils.getFontIcon(protectBtnTextId), protectBtnText);
        buttonLayout.setId(R.id.details_protect_btn);
        buttonLayout.setEnabled(true);
        buttonLayout.setTag(R.id.detailed_object, asset);
        buttonLayout.setOnClickListener(this);

        return buttonLayout;
    }

    /**
     * Enabled only when purchase is allowed, the asset is not restricted and playback on this
     * platform is not denied. The purchasable is tagged as the playback object with no position,
     * so onClick passes it on with -1.
     */
    private LinearLayout getRentButton(Purchasable asset, Playable playback) {

        String buttonText = getString(R.string.rent_btn);
        String buttonCode = RENT_BUTTON_CODE;

        LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), buttonCode, buttonText);
        buttonLayout.setId(R.id.details_rent_btn);

        // if purchase is allowed && asset is not protected by PC
        if (edgeManager.isPurchaseAllowed() && !((CommonInfo)asset).isRestricted() && !mInfoProvider.isPlaybackPlatformDenied(playback)) {
            buttonLayout.setEnabled(true);
            buttonLayout.setTag(R.id.detailed_object, asset);
            buttonLayout.setTag(R.id.playback_object, asset);
            buttonLayout.setOnClickListener(this);
        }
        else {
            buttonLayout.setEnabled(false);
        }

        return buttonLayout;
    }

    /**
     * Enabled only when a trailer exists, is playable on this device, and the main asset's
     * playback is not denied on this platform. It starts at 0, and a restricted main asset
     * disables it. Recording tasks are disabled outright.
     */
    private LinearLayout getTrailerButton(Playable playbackObject, Playable trailerObject) {
        String buttonText = getString(R.string.trailer);
        String buttonCode = TRAILER_BUTTON_CODE;

        LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), buttonCode, buttonText);
        buttonLayout.setId(R.id.details_trailer_btn);

        if (playbackObject instanceof TvRecording && ((TvRecording) playbackObject).isTask()) {
            buttonLayout.setEnabled(false);
        }
        else {
            buttonLayout.setTag(R.id.detailed_object, playbackObject);
            if (trailerObject != null && isTechnicallyPlayable(trailerObject) && !mInfoProvider.isPlaybackPlatformDenied(playbackObject)) {
                buttonLayout.setEnabled(true);
                buttonLayout.setTag(R.id.playback_position, 0); // start
                buttonLayout.setTag(R.id.playback_object, trailerObject);
                buttonLayout.setOnClickListener(this);

                if (playbackObject.isRestricted()) {
                    buttonLayout.setEnabled(false);
                }
            }
            else {
                buttonLayout.setEnabled(false);
            }
        }

        return buttonLayout;
    }

    private void addGoToAppButton(LinearLayout buttonView, VideoDetails asset, Playable playablePlayback) {
        // Adds nothing unless the PRM manager reports PRM and the asset is a VOD object. When a
        // third-party app matches, the label names that app in "eng"; otherwise a Play label is
        // used. Either way the button uses the play id, so onClick starts playback of the playable
        // at position 0.
        if (managers.prmManager.hasPRM() && asset instanceof ItvVodAssetObject) {
            String buttonText;
            String buttonCode;
            ItvVodAssetObject vodAsset = (ItvVodAssetObject)asset;
            AppLibraryItem app = vodAsset.getAppForRedirection();
            if(vodAsset.hasThirdPartyAppMatch()){
                buttonText = getString(R.string.go_to_app, app.getName("eng"));
                buttonCode = GOTO_BUTTON_CODE;
            } else {
                buttonText = getString(R.string.play_btn);
                ItvLog.i(TAG, "No app item that matches the conditions for Go To app button.");
                ItvLog.d(TAG, "Show Play button that makes the same thing like the Go to app button.");
                buttonCode = PLAY_BUTTON_CODE;
            }
            LinearLayout buttonLayout = DetailsInfoUtils.createButtonLayout(getContext(), buttonCode, buttonText);
            buttonLayout.setId(R.id.details_play_btn);
            buttonLayout.setTag(R.id.detailed_object, asset);

            if (playablePlayback != null) {
                buttonLayout.setEnabled(true);
                buttonLayout.setTag(R.id.playback_position, 0);
                buttonLayout.setTag(R.id.playback_object, playablePlayback);
                buttonLayout.setOnClickListener(this);

                if (asset.isRestricted()) {
                    buttonLayout.setEnabled(false);
                }
            } else {
                buttonLayout.setEnabled(false);
            }
            buttonView.addView(buttonLayout);
        }
    }

    /**
     * With cast integration, the check asks whether the current cast session exists and is
     * connected, and passes that to mInfoProvider. Without cast integration the flag stays false.
     */
    private boolean isTechnicallyPlayable(Playable playback) {

        boolean companionDeviceCastConnected = false;
        boolean isCompCastConnected = sessionDataManager.hasCastIntegration();

        if(isCompCastConnected){
            CastContext castContext = CastContext.getSharedInstance(getContext());
            SessionManager sessionManager = castContext.getSessionManager();
            CastSession castSession = sessionManager.getCurrentCastSession();

            companionDeviceCastConnected = (castSession != null && castSession.isConnected());
            return mInfoProvider.isCompanionDeviceCapableOfPlaying(playback, companionDeviceCastConnected);
        }

        return mInfoProvider.isCompanionDeviceCapableOfPlaying(playback, companionDeviceCastConnected);
    }

    private void setChannelLogo(final TvChannel asset, ImageView valueView, TextView callSignTextView) {
        // Any image promise still tied to this view is dropped first, so a late result from an
        // earlier draw cannot replace the new logo. The request is sized to the view's layout
        // params.
        DetailsInfoUtils.unsubscribePromise(valueView, this);

        ImageRequest.Builder builder = new ImageRequest.Builder(edgeManager, valueView.getLayoutParams().width, valueView.getLayoutParams().height)
                .setCommonInfo(asset).setImageUsage(asset.getDefaultImageUsage());

        ImagePromise imagePromise = new ImagePromise(builder);

        DetailsInfoUtils.subscribePromise(getChannelLogoCallback(valueView, callSignTextView), imagePromise, valueView);
    }

    private UICallback<ImagePromise.Result> getChannelLogoCallback(ImageView imageView, TextView channelCallSignTextView) {
        return new UICallback<ImagePromise.Result>(this) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                // A drawable is used when the result has one, and the bitmap otherwise.
                if (result.drawable != null) {
                    imageView.setImageDrawable(result.drawable);
                } else {
                    imageView.setImageBitmap(result.bitmap);
                }
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onError(Exception e) {
                // When the logo cannot be loaded it is hidden and the channel call sign text is
                // shown in its place.
                imageView.setVisibility(View.GONE);
                channelCallSignTextView.setVisibility(View.VISIBLE);
                ItvLog.d(TAG, e.getMessage());
            }
        };
    }

    private void initIsPlayableView(View view, VideoDetails asset, boolean mediaRouterSelected) {
        TextView isPlayableView = (TextView) view.findViewById(R.id.details_playable);

        // Shows mInfoProvider's unplayable message when there is one, unless a cast route is
        // selected.
        if (mInfoProvider.getUnplayableMessage(asset) != null && !mediaRouterSelected) {
            isPlayableView.setText(mInfoProvider.getUnplayableMessage(asset));
            isPlayableView.setVisibility(View.VISIBLE);
        }
        else {
            isPlayableView.setVisibility(View.GONE);
        }
    }

    private void initAssetInfo(View view, VideoDetails asset, Long currentTime, SharedMain main) {
        TextView durationValueView;
        TextView durationKeyView;

        // VOD assets get a status line with a colored timing label. Its row is shown or hidden
        // together with the status text.
        if (asset instanceof ItvVodAssetObject) {
            String timingKey = mInfoProvider.getTimingString10(asset);
            String timingValue = mInfoProvider.getTimingValue10(asset, currentTime);
            TextView statusView = (TextView) view.findViewById(R.id.details_asset_status);
            setLabelAndText(statusView, timingKey, timingValue, R.color.details_info_text_color_white);
            LinearLayout statusLayout = (LinearLayout) view.findViewById(R.id.details_asset_status_layout);
            statusLayout.setVisibility(statusView.getVisibility());
        }

        TextView detailsView = (TextView) view.findViewById(R.id.details_details);
        detailsView.setLineSpacing(0, 1.20f);
        String descriptionValue = mInfoProvider.getDescription(asset);
        // getDescription must not return null. A description made only of whitespace hides the
        // view.
        if(!TextUtils.isEmpty(descriptionValue.trim())) {
            detailsView.setText(descriptionValue);
            detailsView.setVisibility(View.VISIBLE);
        } else {
            detailsView.setVisibility(View.GONE);
        }
        //quality and rating labels
        final FlowLayout typesFlowView = (FlowLayout) view.findViewById(R.id.details_asset_categories);
        durationKeyView = (TextView) view.findViewById(R.id.details_duration_label);
        durationValueView = (TextView) view.findViewById(R.id.details_duration_value);

        // All assets that are not VOD get the TV layout: start date, channel call sign and logo,
        // and rearranged constraints.
        if (!(asset instanceof ItvVodAssetObject)) {
            //timing information
            TextView startDateView = (TextView) view.findViewById(R.id.details_asset_start_date);
            TextView channelCallSignView = (TextView) view.findViewById(R.id.channel_callsign);
            ImageView channelIconView = (ImageView) view.findViewById(R.id.channel_logo);
            this.initTvAssetInfo(asset, typesFlowView, durationKeyView, durationValueView,
                    startDateView, channelCallSignView, channelIconView);
        }

        this.createRatingViews(typesFlowView, asset);
        String stringDurationString = mInfoProvider.getDuration(asset);
        // An empty duration leaves the duration views as the layout set them.
        if(!TextUtils.isEmpty(stringDurationString)) {
            durationValueView.setText(stringDurationString);
            durationKeyView.setVisibility(View.VISIBLE);
            durationValueView.setVisibility(View.VISIBLE);
        }

        //Genre
        TextView genreView = (TextView) view.findViewById(R.id.details_genre);
        FlowLayout genreListView = (FlowLayout) view.findViewById(R.id.details_genre_list);
        List<String> stringGenresList = mInfoProvider.getGenresList(asset, getGenreCount());

        // Genre, cast and director sections are shown only when their lists are non-empty, with
        // the counts capped by the subclass limits. People are shown by name, and tapping a chip
        // searches with the type string given.
        if (!stringGenresList.isEmpty()) {
            createFlowView(genreListView, stringGenresList, main, "genres");
            genreView.setVisibility(View.VISIBLE);
            genreListView.setVisibility(View.VISIBLE);
        }
        //Cast
        TextView castView = (TextView) view.findViewById(R.id.details_cast);
        FlowLayout castListView = (FlowLayout) view.findViewById(R.id.details_cast_list);
        List<ItvPersonObject> stringCastList = mInfoProvider.getCastList(asset, getCastCount());
        if (!stringCastList.isEmpty()) {
            createFlowView(castListView, getList(stringCastList), main, "cast,crew");
            castView.setVisibility(View.VISIBLE);
            castListView.setVisibility(View.VISIBLE);
        }
        //Director
        TextView directorsView = (TextView) view.findViewById(R.id.details_director);
        FlowLayout directorsListView = (FlowLayout) view.findViewById(R.id.details_director_list);
        List<ItvPersonObject> stringDirectorsList = mInfoProvider.getDirectorsList(asset, getDirectorsCount());
        if (!stringDirectorsList.isEmpty()) {
            createFlowView(directorsListView, getList(stringDirectorsList), main, "cast,crew");
            directorsView.setVisibility(View.VISIBLE);
            directorsListView.setVisibility(View.VISIBLE);
        }
        final View separatorView = view.findViewById(R.id.episode_section_separator);

        // Restricted assets hide all genre, cast and director sections and show the separator
        // instead. Otherwise the separator is hidden.
        if(asset.isRestricted()){
            genreView.setVisibility(View.GONE);
            genreListView.setVisibility(View.GONE);
            castView.setVisibility(View.GONE);
            castListView.setVisibility(View.GONE);
            directorsView.setVisibility(View.GONE);
            directorsListView.setVisibility(View.GONE);
            separatorView.setVisibility(View.VISIBLE);

        }
        else{
            separatorView.setVisibility(View.GONE);
        }
    }

    private void setLabelAndText(TextView infoView, String header, String text, int colorId) {
        // The header is colored and followed by three spaces and then the text. For example,
        // header "AB" and text "CD" give "AB   CD" with color over characters 0–2. An empty text
        // hides the view.
        int color = ResourcesCompat.getColor(getResources(), colorId, null);
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder statusSpannableString = new SpannableStringBuilder(header);
            addSpaces(statusSpannableString);
            statusSpannableString.append(text);
            statusSpannableString.setSpan(new ForegroundColorSpan(color), 0, header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoView.setText(statusSpannableString);
            infoView.setVisibility(View.VISIBLE);
        }
        else {
            infoView.setVisibility(View.GONE);
        }
    }

    private void addSpaces(SpannableStringBuilder ssb) {
        // Spaces are added only after a non-empty header, so an empty header does not leave a
        // leading gap.
        if (ssb.length() > 0) {
            ssb.append(" ").append(" ").append(" ");
        }
    }

    private void initTvAssetInfo(VideoDetails asset, FlowLayout typesFlowView,
                                 TextView durationKeyView, TextView durationValueView,
                                 TextView startDateView, TextView channelCallSignView, ImageView channelIconView) {

        //edit constraints by changing views programmatically
        ConstraintLayout.LayoutParams flowLayoutParams = (ConstraintLayout.LayoutParams) typesFlowView.getLayoutParams();
        flowLayoutParams.startToStart = R.id.asset_info_constraint;
        flowLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        flowLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        flowLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        flowLayoutParams.bottomToTop = R.id.details_asset_start_date;
        typesFlowView.setLayoutParams(flowLayoutParams);

        ConstraintLayout.LayoutParams durationLabelParams = (ConstraintLayout.LayoutParams) durationKeyView.getLayoutParams();
        durationLabelParams.topToBottom = R.id.details_asset_start_date;
        durationLabelParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        durationKeyView.setLayoutParams(durationLabelParams);

        ConstraintLayout.LayoutParams durationValueParams = (ConstraintLayout.LayoutParams) durationValueView.getLayoutParams();
        durationValueParams.topToBottom = R.id.details_asset_start_date;
        durationValueParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
        durationValueView.setLayoutParams(durationValueParams);

        // Only timed units have a start time. For anything else the string is empty and the view
        // keeps its layout visibility.
        String stringStartDate = (asset instanceof TimedUnit) ?
                mInfoProvider.getProgramStartTime((TimedUnit) asset, true) : "";

        if (!TextUtils.isEmpty(stringStartDate)) {
            startDateView.setText(stringStartDate);
            startDateView.setVisibility(View.VISIBLE);
        }

        if (asset instanceof TvAsset) {
            TvChannel channel = ((TvAsset) asset).getChannel();
            // The call sign text is set before the logo loads, so it can be shown if the logo
            // fails.
            if (channel != null) {
                channelCallSignView.setText(channel.getCallSign());
                setChannelLogo(channel, channelIconView, channelCallSignView);
            }
        }
    }

    private void createRatingViews(FlowLayout layout, VideoDetails asset) {
        // Rebuilds the chips from scratch in the order HD, CC, rating. One params object is shared
        // by all chips, so they get the same margins.
        layout.removeAllViews();

        Context context = layout.getContext();
        Resources resources = context.getResources();
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,
                (int)resources.getDimension(R.dimen.details_info_padding_top_normal),
                (int)resources.getDimension(R.dimen.details_info_padding_left_right_elements),
                0);

        TextView infoTextView;
        if (asset.isHD()) {
            infoTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.details_info_type_layout, layout,false);
            infoTextView.setLayoutParams(params);
            infoTextView.setText(getString(R.string.hd));
            infoTextView.setGravity(Gravity.BOTTOM);
            layout.addView(infoTextView);
        }
        if (asset.isCC()) {
            infoTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.details_info_type_layout, layout,false);
            infoTextView.setLayoutParams(params);
            infoTextView.setText(getString(R.string.cc));
            infoTextView.setGravity(Gravity.BOTTOM);
            layout.addView(infoTextView);
        }
        if(!TextUtils.isEmpty(asset.getRating())) {
            infoTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.details_info_type_layout, layout,false);
            infoTextView.setLayoutParams(params);
            infoTextView.setText(asset.getRating());
            infoTextView.setGravity(Gravity.BOTTOM);
            layout.addView(infoTextView);
        }
    }

    private void createFlowView(FlowLayout layout, List<String> dataList, final SharedMain main, final String type) {
        layout.removeAllViews();

        Context context = layout.getContext();
        Resources resources = context.getResources();

        // A null or empty list hides the layout. Otherwise one clickable chip is made per entry.
        if (dataList == null || dataList.isEmpty()) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,
                0,
                (int)resources.getDimension(R.dimen.details_info_padding_left_right_elements),
                (int)resources.getDimension(R.dimen.details_info_padding_top_normal));

        for (String e : dataList) {
            TextView entryView = (TextView) LayoutInflater.from(context).inflate(R.layout.details_info_content_layout, layout,false);
            entryView.setLayoutParams(params);
            entryView.setText(e);
            entryView.setGravity(Gravity.CENTER);
            // The search is for the exact chip text in quotes with the given type. For example,
            // "Drama" in the genres row calls presentSearch("\"Drama\"", "genres").
            entryView.setOnClickListener(v -> main.presentSearch("\"" + entryView.getText().toString() + "\"", type));
            layout.addView(entryView);
        }
    }

    /**
     * Copies the people's names into a new list in the same order.
     */
    private List<String> getList(List<ItvPersonObject> arrayList) {
        List<String> names = new ArrayList<>();
        for (ItvPersonObject person : arrayList) {
            names.add(person.name);
        }
        return names;
    }

    private AdapterView.OnItemClickListener onSourceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped view's tag holds the source object. The dialog is shown before switching,
            // and switchSourcePromise's drawing or error path dismisses it.
            updateContentProgressDialog.show();
            switchSourcePromise((CommonInfo) view.getTag());
        }
    };

    private void initSources(View view, Long currentTime) {
        final ViewGroup sourcesView = view.findViewById(R.id.details_sources);
        List<ItvSourcedProgramObject> sources = new ArrayList<>();
        // Leaves out the source with the same content id as the displayed asset and every
        // restricted source. For example, three sources where one is the shown asset leave two in
        // the stripe.
        for (ItvSourcedProgramObject object: displayedAssetSourceList) {
            if (!object.getContentId().equals(displayedAsset.getContentId()) && !object.isRestricted()) {
                sources.add(object);
            }
        }
        if (sources.size() > 0) {
            sourcesView.setClipToPadding(false);
            AppCompatTextView stripeTitle = sourcesView.findViewById(R.id.vod_expanded_single_gallery_title);
            stripeTitle.setText(R.string.other_ways_to_watch);
            SourceAdapter srcAdapter = new SourceAdapter(view.getContext(), hopes, sources, currentTime, mInfoProvider);
            RecyclerView stripeView = sourcesView.findViewById(R.id.stripe_recycler_view);

            ViewGroup.LayoutParams params2 = stripeView.getLayoutParams();
            params2.height = AppUtils.getPosterHeight(getContext(), 16);
            // The decoration is added only once, because the same RecyclerView is reused on every
            // redraw and each extra decoration would add more spacing.
            if (stripeView.getItemDecorationCount() == 0) {
                stripeView.addItemDecoration(new ItemOffsetDecoration(getContext(), R.dimen.stripe_items_offset));
            }
            stripeView.setLayoutParams(params2);
            srcAdapter.setOnItemClickListener(onSourceClickListener);
            stripeView.setAdapter(srcAdapter);
            sourcesView.setVisibility(View.VISIBLE);
        }
        else {
            sourcesView.setVisibility(View.GONE);
        }
    }

    private void loadSimilar(View view){
        SimilarObject similarGroup;
        // A TV asset with a series id and a known season looks up titles similar to the season.
        // Other TV assets use TV_SCHEDULE with their program id, and every other asset uses its
        // own type and content id.
        if (displayedAsset instanceof TvAsset) {
            if (!TextUtils.isEmpty(((TvAsset) displayedAsset).getSeriesId()) && displayedSeason != null) {
                similarGroup = new SimilarObject(displayedSeason.getType(), displayedSeason.getContentId());
            }
            else {
                similarGroup = new SimilarObject(ItvObjectType.TV_SCHEDULE, ((TvAsset) displayedAsset).getProgramId());
            }
        }
        else {
            similarGroup = new SimilarObject(displayedAsset.getType(), displayedAsset.getContentId());
        }
        ViewGroup similarLayout = (ViewGroup)view.findViewById(R.id.details_similar);
        ViewGroup.LayoutParams similarParams = similarLayout.getLayoutParams();
        ((LinearLayout.LayoutParams)similarParams).setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.details_info_padding_top_large));
        similarLayout.setLayoutParams(similarParams);

        Context context = view.getContext();
        similarGroup.setTitle(context.getString(R.string.similar_titles));
        // The stripe is keyed by the layout id as a string and bound with an empty adapter. Its
        // paging promise fills it later, and the whole section is hidden on an empty result or on
        // an error.
        Stripe similarStripe = new Stripe.Builder(similarGroup, String.valueOf(R.id.details_similar))
                .progressBarVisibility(VodStorefrontManager.getProgressBarState(similarGroup))
                .addStripeTitle(UIUtils.getCurrentLanguageCode(), similarGroup.getTitle())
                .build();
        StripeItemAdapter similarVerticalAdapter = new StripeItemAdapter(
                context, hopes, similarStripe, new ArrayList<CommonInfo>(), getManagers());
        similarVerticalAdapter.setOnItemClickListener(onSimilarClickListener);
        RegularStripeViewHolder similarStripeViewHolder = new RegularStripeViewHolder(
                similarLayout, similarStripe.style.getStripeMask(), "", hopes, null, true);
        similarStripeViewHolder.bind(similarStripe, similarVerticalAdapter, 0);
        similarGroup.getPagingPromise().subscribeRecurring(new UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> data) {
                if (data.isEmpty()) {
                    hideSimilarView();
                }
            }

            @Override
            protected void onError(Exception e) {
                hideSimilarView();
            }

            private void hideSimilarView() {
                similarLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A similar item carries its object in the view tag and opens its own details page.
     */
    private AdapterView.OnItemClickListener onSimilarClickListener = (parent, view, position, id) -> showDetails((CommonInfo) view.getTag());

    @Override
    public void recordConfirmed(ChoiceDefinition choice, boolean isDelete) {
        if (recordingsDataManager != null) {
            Promise<String> recordedPromise = recordingsDataManager.recordConfirmedPromise(choice, recordingInfoBundleObject, isDelete);

            recordedPromise.subscribe(new UICallback<String>(getActivity()) {
                @Override
                protected void onArrival(String result) {
                    if (recordingsDataManager != null) {
                        recordingsDataManager.invalidateSchedules();
                    }
                    updateContentProgressDialog.dismiss();
                    refresh();
                }

                @Override
                protected void onError(Exception e) {
                    if (e instanceof InsufficientQuotaException) {
                        updateContentProgressDialog.dismiss();
                        DetailsInfoUtils.presentWarningQuotaLimit(choice, getActivity(), SharedDetailsInfo.this);
                    } else {
                        if (recordingsDataManager != null) {
                        recordingsDataManager.invalidateSchedules();
                        }
                        updateContentProgressDialog.dismiss();
                        Toast.makeText(getContext(), R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                }
            });
            // The dialog is shown after subscribing. Each outcome above dismisses it.
            updateContentProgressDialog.show();
        }
    }

    @Override
    public void deleteRecordingConfirmed(boolean isSeries, ChoiceDefinition selectedChoice) {
        if (recordingsDataManager != null) {
            Promise<String> deletionPromise = recordingsDataManager.deleteRecordingConfirmed(selectedChoice, recordingInfoBundleObject, isSeries);


            if (deletionPromise != null) {
                deletionPromise.subscribe(new UICallback<String>(getActivity()) {
                    @Override
                    protected void onArrival(String arrivedItem) {
                        if (recordingsDataManager != null) {
                            recordingsDataManager.invalidateCache();
                        }
                        updateContentProgressDialog.dismiss();
                        refresh();
                    }

                    @Override
                    protected void onError(Exception e) {
                        if (recordingsDataManager != null) {
                            recordingsDataManager.invalidateCache();
                        }
                        updateContentProgressDialog.dismiss();
                        Toast.makeText(getContext(), R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                });
                updateContentProgressDialog.show();
            }
            else {
                updateContentProgressDialog.dismiss();
                Toast.makeText(getContext(), R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                refresh();
            }
        }
    }

    @Override
    public void cancelRecordConfirmed(boolean isSeries, ChoiceDefinition choice) {
        if (recordingsDataManager != null) {
            Promise<String> cancellationPromise = recordingsDataManager.cancelRecordConfirmed(choice, recordingInfoBundleObject, isSeries);
            if (cancellationPromise != null) {
                cancellationPromise.subscribe(new UICallback<String>(getActivity()) {
                    @Override
                    protected void onArrival(String arrivedItem) {
                        if (recordingsDataManager != null) {
                            recordingsDataManager.invalidateSchedules();
                        }
                        updateContentProgressDialog.dismiss();
                        refresh();
                    }

                    @Override
                    protected void onError(Exception e) {
                        if (recordingsDataManager != null) {
                            recordingsDataManager.invalidateSchedules();
                        }
                        updateContentProgressDialog.dismiss();
                        Toast.makeText(getContext(), R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                });
                updateContentProgressDialog.show();
            }
        }
    }

    private void protectRecording() {
        // Toggles the protection of the recording asset in the bundle, based on the displayed
        // recording's current flag. On success, the stored protection state is updated and the
        // page refreshes; on failure only a toast appears.
        boolean isToProtect = !((TvRecording)displayedAsset).isProtected();
        if (recordingsDataManager != null) {
            recordingsDataManager.promiseProtectRecording(isToProtect, recordingInfoBundleObject.getRecordingAsset())
                    .subscribe(new UICallback<Void>(this) {
                        @Override
                        protected void onArrival(Void arrivedItem) {
                            if(recordingsDataManager!=null) {
                                recordingsDataManager.invalidateRecordedAssets();
                            }
                            DetailsInfoUtils.updatedRecordingProtection(recordingInfoBundleObject, managers);
                            updateContentProgressDialog.dismiss();
                            refresh();
                        }

                        @Override
                        protected void onError(Exception e) {
                            if(recordingsDataManager != null) {
                                recordingsDataManager.invalidateRecordedAssets();
                            }
                            updateContentProgressDialog.dismiss();
                            Toast.makeText(getContext(), R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        }
                    });
            updateContentProgressDialog.show();
        }
    }

    @Override
    public void unprotectRecording(String confirmationMessage, String secondaryMessage,
                                   int confirmationTitleResId, boolean isSeries,
                                   ChoiceDefinition choice,
                                   boolean isDelete, Context context) {
        // Always removes protection. On success the local flag is cleared, and the delete
        // confirmation is shown with the messages and choice passed in.
        if (recordingsDataManager != null) {
            recordingsDataManager.promiseProtectRecording(false, recordingInfoBundleObject.getRecordingAsset())
                    .subscribe(new UICallback<Void>(this) {
                        @Override
                        protected void onArrival(Void arrivedItem) {
                            if(recordingsDataManager!=null) {
                                recordingsDataManager.invalidateRecordedAssets();
                            }
                            recordingInfoBundleObject.getRecordingAsset().isProtected = false;
                            DetailsInfoUtils.updatedRecordingProtection(recordingInfoBundleObject, managers);
                            updateContentProgressDialog.dismiss();
                            refresh();
                            showConfirmDeleteDialog(confirmationMessage, confirmationTitleResId, isSeries, choice, isDelete, context, R.string.yes, R.string.no);
                        }

                        @Override
                        protected void onError(Exception e) {
                            if(recordingsDataManager != null) {
                                recordingsDataManager.invalidateRecordedAssets();
                            }
                            updateContentProgressDialog.dismiss();
                            Toast.makeText(getContext(), R.string.recording_error_message, Toast.LENGTH_SHORT).show();
                        }
                    });
            updateContentProgressDialog.show();
        }
    }

    @Override
    public void selectAndPlay(CommonInfo episodeOfOriginVOD) {
        // The flag is set before loading so that the displayAsset call that follows starts
        // playback. VOD episodes and recordings use the details path, and anything else uses the
        // TV episode switch.
        autoPlay = true;
        updateContentProgressDialog.show();
        if (episodeOfOriginVOD instanceof ItvVodAssetObject) {
            startPresentDetailsPromise(episodeOfOriginVOD);
        }
        else if (episodeOfOriginVOD instanceof SingleRecording) {
            switchRecordingPromise(episodeOfOriginVOD);
        }
        else {
            switchEpisodePromise(episodeOfOriginVOD);
        }
    }

    protected void startAutoPlay() {
        // Runs once per request. A paid VOD asset that is not purchased is never auto-played. For
        // example, with duration 3000 and end credits 120, a saved position of 2900 starts at 0
        // and 1000 resumes at 1000. A program on air plays its channel from 0, and other items use
        // -1 (resume).
        if (autoPlay) {
            autoPlay = false;
            CommonInfo autoPlayable = displayedAsset;
            int startPosition = -1;

            if (autoPlayable instanceof ItvVodAssetObject) {
                Purchasable purchasable = (Purchasable) autoPlayable;
                if (!purchasable.isFree() && !purchasable.isPurchased()) {
                    return;
                }
                startPosition = ((Playable) autoPlayable).getPosition();
                int progressAtEndCredits = ((ItvVodAssetObject)autoPlayable).getDuration() -
                        ((ItvVodAssetObject)autoPlayable).getEndCreditsDuration();
                if (startPosition > progressAtEndCredits) {
                    startPosition = 0;
                }
            }

            if (autoPlayable instanceof TvAsset && ((TvAsset) autoPlayable).isCurrentlyRunning()) {
                autoPlayable = ((TvAsset) autoPlayable).getChannel();
                startPosition = 0;
            }

            // Requires a non-null playable that this device can play. Otherwise nothing starts and
            // the flag stays cleared.
            if (autoPlayable != null && isTechnicallyPlayable((Playable) autoPlayable)) {
                startPlayBack(autoPlayable, startPosition);
            }
        }
    }

    private void startPlayBack(CommonInfo detailsObject, int position){
        // If the fragment is detached, the error is printed and nothing plays.
        try {
            getMainActivity().startPlaybackOf(detailsObject, false, position);
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
    }
}
