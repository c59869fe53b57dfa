/*
 * Builds the season and episode section of the phone details screen for VOD series, live TV
 * seasons and season recordings, on top of SharedDetailsInfo, which supplies displayedSeason,
 * parentObject, mInfoProvider, hopes, episodeAdapter, the progress dialog and the promise methods
 * that reload content. onCreateView inflates the layout, prepares the shared divider and progress
 * dialog, then calls presentView. When initSeriesUI runs, it fills the episode title and progress
 * bar, then picks one of three init methods from displayedSeason's type. Each init method fills
 * the horizontal season strip and, when there is more than one episode, makes the title row toggle
 * a vertical episode list with a rotating arrow. Season and episode clicks show the progress
 * dialog, collapse the list and pass the chosen item to a base-class promise method.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodSeriesEpisodeAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodSeriesSeasonAdapter;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MXDetailsInfoFragment extends SharedDetailsInfo {
    /**
     * Arrow angles: 0 is the collapsed position, and -180 turns the arrow half a turn
     * counter-clockwise to show that the episode list is open.
     */
    private static final int START_POSITION_DEGREE = 0;
    private static final int END_POSITION_DEGREE = -180;
    /**
     * These display limits are returned unchanged by getCastCount, getDirectorsCount and
     * getGenreCount at the end of the class.
     */
    private static final int DISPLAYED_CAST_COUNT = 6;
    private static final int DISPLAYED_DIRECTORS_COUNT = 2;
    private static final int DISPLAYED_GENRE_COUNT = 4;

    /**
     * Created once in onCreateView and shared by all three episode-list builders; keeping one
     * instance lets removeItemDecoration find and drop it before it is added again.
     */
    private RecyclerAdapter.HorizontalDividerItemDecoration decoration;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment returns the view for the host to attach;
        // attaching it here as well would add it to the container twice.
        View view = inflater.inflate(R.layout.vod, container, false);
        view.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vod_series_content_divider, null);
        // Fails at once with a NullPointerException if the divider resource cannot be loaded,
        // instead of building a decoration around a null drawable.
        Objects.requireNonNull(drawable);
        decoration = new RecyclerAdapter.HorizontalDividerItemDecoration(drawable);
        // This dialog is shown by every season and episode click handler below, before the reload
        // starts.
        updateContentProgressDialog = AppUtils.getFiltersProgressDialog(view.getContext());
        ((SharedMain) getActivity()).setResetToolbar(false);
        presentView(view);
        return view;
    }

    @Override
    protected void initSeriesUI(VideoDetails content, View view, Long duration) {

        LinearLayout seasonLinearLayout = view.findViewById(R.id.details_season);
        ConstraintLayout seasonTitleLayout = view.findViewById(R.id.details_episode_title);
        TextView details_episode_title_name = view.findViewById(R.id.details_episode_title_name);
        TextView episodeNumberTextView = view.findViewById(R.id.details_episode_number);
        ProgressBar progressBar = view.findViewById(R.id.details_progress_bar);
        RecyclerView seasonContentRecyclerView = view.findViewById(R.id.details_season_content);
        RecyclerView episodeRecyclerView = view.findViewById(R.id.details_episode_content);
        ViewCompat.setNestedScrollingEnabled(seasonContentRecyclerView, false);
        ViewCompat.setNestedScrollingEnabled(episodeRecyclerView, false);
        final ImageView arrowImageView = view.findViewById(R.id.details_episode_arrow);


        // Chooses the bar style. A SingleRecording is tested first, so it gets the recording style
        // while still in progress and the preview style otherwise, even if it also passes the
        // TvProgram test. A running TvProgram gets the "now" style, and everything else gets
        // preview.
        int progressBarDrawable;

        if (content instanceof SingleRecording){
            progressBarDrawable = PlaybackUtils.isRecordingInProgress(content, System.currentTimeMillis()) ? R.drawable.progress_bar_recording : R.drawable.progress_bar_preview;
        }
        else if (content instanceof TvProgram && ((TvProgram) content).isCurrentlyRunning()){
            progressBarDrawable = R.drawable.progress_bar_now;
        }else {
            progressBarDrawable = R.drawable.progress_bar_preview;
        }

        int episodeNumber = mInfoProvider.getEpisodeNumber(content);
        int maxProgressValue = mInfoProvider.getMaxProgressValue(content);
        int currentProgressValue = mInfoProvider.getCurrentProgressValueM10(content, duration);

        String episodeTitle;
        // For a VOD season the episode's own title is used, falling back to the general title when
        // it is null or empty. For example, an empty episode title with the title "Pilot" shows
        // "Pilot". Other season types ask the provider for a title built with the season number.
        if (displayedSeason.getType() == ItvObjectType.VOD_SEASON){
            episodeTitle = (TextUtils.isEmpty(((Episodic)content).getEpisodeTitle()) ? content.getTitle() : ((Episodic)content).getEpisodeTitle());
        }else {
            episodeTitle = mInfoProvider.getLiveTvEpisodeTitle(content, ((Seasoned)displayedSeason).getSeasonNumber(), false);
        }
        // Episode 3 shows "3."; zero or a negative number leaves the label empty.
        episodeNumberTextView.setText(episodeNumber > 0 ? (episodeNumber+"."):"");
        details_episode_title_name.setText(episodeTitle);
        // currentProgressValue is passed twice; the helper maps it against maxProgressValue into
        // the position the bar shows.
        int scaledProgressValue = PadinPadoutHelper.getPositionForProgress(content, currentProgressValue, maxProgressValue, currentProgressValue);
        progressBar.setMax(maxProgressValue);
        // The bar is first reset to 0, and the real value is set in a posted runnable so it runs
        // after the current layout pass. Only VOD seasons also refresh the duration text.
        if (scaledProgressValue > 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(getResources().getDrawable(progressBarDrawable));
            progressBar.setProgress(0);
            progressBar.post(() -> {
                progressBar.setProgress(scaledProgressValue);
                if (displayedSeason.getType() == ItvObjectType.VOD_SEASON)
                    updateProgressBarDuration((Playable)content);
            });
        } else {
            // With no progress to show, the title row loses its padding and the bar is GONE, so
            // the bar takes no space.
            seasonTitleLayout.setPadding(0, 0,0,0);
            progressBar.setVisibility(View.GONE);
        }

        // Any type other than VOD_SEASON or SEASON falls through to the recording path, which
        // casts displayedSeason to SeasonRecording.
        if (displayedSeason.getType() == ItvObjectType.VOD_SEASON){
            initVodSeason(view, seasonTitleLayout, seasonContentRecyclerView, episodeRecyclerView, arrowImageView);
        }else if (displayedSeason.getType() == ItvObjectType.SEASON){
            initTvSeason(seasonTitleLayout, seasonContentRecyclerView, episodeRecyclerView, arrowImageView);
        }else {
            initRecordingSeason(seasonTitleLayout, seasonContentRecyclerView, episodeRecyclerView, arrowImageView);
        }

        AppBarLayout appBarLayout = view.findViewById(R.id.details_app_bar_layout);
        appBarLayout.setExpanded(true);

        DetailsInfoUtils.scrollToButtonsView(view);
        // The season section is shown only after the title, progress, lists and scroll position
        // are set.
        seasonLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The season strip lists every season of the parent series. The toggle and episode list are
     * set up only when the displayed season has more than one episode.
     */
    private void initVodSeason(View view, ConstraintLayout seasonTitleLayout, RecyclerView seasonContentRecyclerView, RecyclerView episodeRecyclerView, ImageView arrowImageView){
        setSeasonList((List)((ItvVodSeriesObject)parentObject).getSeasonsList(), seasonContentRecyclerView, episodeRecyclerView, arrowImageView);
        if (((ItvVodSeasonObject)displayedSeason).getEpisodeList().size() > 1) {
            seasonTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening shows the list and turns the arrow from 0 to -180; closing turns it
                    // back and hides the list. Because the animation keeps its end state, the
                    // arrow stays in the matching position.
                    if (episodeRecyclerView.getVisibility() == View.GONE) {
                        episodeRecyclerView.setVisibility(View.VISIBLE);
                        rotate(START_POSITION_DEGREE, END_POSITION_DEGREE, arrowImageView);
                    } else {
                        rotate(END_POSITION_DEGREE, START_POSITION_DEGREE, arrowImageView);
                        episodeRecyclerView.setVisibility(View.GONE);
                    }
                }
            });
            arrowImageView.setVisibility(View.VISIBLE);
            setVodEpisodeList(((ItvVodSeasonObject)displayedSeason).getEpisodeList(), arrowImageView, view.findViewById(R.id.details_nested_scroll_view), episodeRecyclerView);
        }else{
            // With one episode or none, the listener is removed and clearAnimation drops the
            // rotation kept from an earlier state. INVISIBLE hides the arrow but keeps its space
            // in the row.
            seasonTitleLayout.setOnClickListener(null);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The strip holds only the displayed season, so setSeasonList sees one item and installs no
     * season click handler.
     */
    private void initTvSeason(ConstraintLayout seasonTitleLayout, RecyclerView seasonContentRecyclerView, RecyclerView episodeRecyclerView, ImageView arrowImageView){
        List<CommonInfo> list = new ArrayList<>();
        list.add(displayedSeason);
        setSeasonList(list, seasonContentRecyclerView, episodeRecyclerView, arrowImageView);
        // The episode array is wrapped as a fixed-size list view and is passed on as-is.
        List<EpisodeItem> epList = Arrays.asList(((TvSeason)displayedSeason).getEpisodes());
        if (epList.size() > 1){
            seasonTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (episodeRecyclerView.getVisibility() == View.GONE) {
                        rotate(START_POSITION_DEGREE, END_POSITION_DEGREE, arrowImageView);
                        episodeRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        rotate(END_POSITION_DEGREE, START_POSITION_DEGREE, arrowImageView);
                        episodeRecyclerView.setVisibility(View.GONE);
                    }
                }
            });
            arrowImageView.setVisibility(View.VISIBLE);
            setTvEpisodeList(epList, arrowImageView, episodeRecyclerView);
        }else {
            seasonTitleLayout.setOnClickListener(null);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same flow as the TV season, with the episodes taken from the recording season's recordings.
     */
    private void initRecordingSeason(ConstraintLayout seasonTitleLayout, RecyclerView seasonContentRecyclerView, RecyclerView episodeRecyclerView, ImageView arrowImageView){
        List<CommonInfo> list = new ArrayList<>();
        list.add(displayedSeason);
        setSeasonList(list, seasonContentRecyclerView, episodeRecyclerView, arrowImageView);
        List<SingleRecording> epList = ((SeasonRecording)displayedSeason).getRecordings();
        if (epList.size() > 1){
            seasonTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (episodeRecyclerView.getVisibility() == View.GONE) {
                        rotate(START_POSITION_DEGREE, END_POSITION_DEGREE, arrowImageView);
                        episodeRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        rotate(END_POSITION_DEGREE, START_POSITION_DEGREE, arrowImageView);
                        episodeRecyclerView.setVisibility(View.GONE);
                    }
                }
            });
            arrowImageView.setVisibility(View.VISIBLE);
            setRecordingEpisodeList(epList, arrowImageView, episodeRecyclerView);
        }else {
            seasonTitleLayout.setOnClickListener(null);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the horizontal season strip. The click handler casts each tag to ItvVodSeasonObject,
     * and it is installed only when there is more than one season, which only the VOD path can
     * supply.
     */
    private void setSeasonList(List<CommonInfo> seasonList, RecyclerView seasonContentRecyclerView, RecyclerView episodeRecyclerView, ImageView arrowImageView){
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        seasonContentRecyclerView.setLayoutManager(layoutManager);

        final VodSeriesSeasonAdapter seasonAdapter = new VodSeriesSeasonAdapter(getContext(), seasonList, hopes, displayedSeason);
        if (seasonList.size() > 1) {
            seasonAdapter.setOnItemClickListener((parent, view, position, id) -> {
                ItvVodSeasonObject itvVodSeasonObject = (ItvVodSeasonObject)view.getTag();
                // The dialog is shown and the episode list collapsed before anything else.
                // displayedAsset is cleared so that no episode stays selected when the chosen
                // season is browsed.
                updateContentProgressDialog.show();
                if (episodeRecyclerView.getVisibility() == View.VISIBLE ) {
                    episodeRecyclerView.setVisibility(View.GONE);
                    rotate(END_POSITION_DEGREE, 0, arrowImageView);
                }
                displayedAsset = null;
                startBrowseSeasonPromise(itvVodSeasonObject);
            });

            // Seasons are taken to be numbered from 1 in list order; for example, season 3 scrolls
            // to position 2.
            seasonContentRecyclerView.scrollToPosition(((Seasoned)displayedSeason).getSeasonNumber() - 1);
        }
        seasonContentRecyclerView.setAdapter(seasonAdapter);
    }

    /**
     * The episode adapter gets season number 0 here, whereas the TV and recording lists pass the
     * real season number.
     */
    private void setVodEpisodeList(List<ItvVodAssetObject> episodeList, ImageView arrowImageView, NestedScrollView nestedScrollView, RecyclerView episodeRecyclerView) {
        LinearLayoutManager episodeRecyclerViewLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        episodeRecyclerView.setLayoutManager(episodeRecyclerViewLayoutManager);

        episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) episodeList, 0, hopes, mInfoProvider, this);
        episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped asset becomes displayedAsset before its details are requested, then
                // the list collapses and the arrow turns back to 0.
                displayedAsset = (ItvVodAssetObject) view.getTag();
                updateContentProgressDialog.show();
                startPresentDetailsPromise((CommonInfo) view.getTag());
                rotate(END_POSITION_DEGREE, 0, arrowImageView);
                episodeRecyclerView.setVisibility(View.GONE);
            }
        });

        // The listener from an earlier build is removed first, so repeated builds do not stack
        // paging listeners on the same view tree observer.
        if (onScrollChangedListener != null)
            nestedScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        // Request the next page of episodes once the end of the episode list is scrolled into view
        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = nestedScrollView.getChildAt(0);
                View episodeContent = view.findViewById(R.id.details_episode_content);
                // This checks whether the bottom of the episode list is within the visible area.
                // For example, with a height of 1000 and scrollY of 600 the visible area reaches
                // 1600, so a list bottom at 1550 triggers it. It fires on every scroll change
                // while this holds, each time reporting the last episode index to the paging
                // promise.
                if (episodeContent.getBottom() <= (nestedScrollView.getHeight() + nestedScrollView.getScrollY())) {
                    ItvVodSeasonObject season = (ItvVodSeasonObject)displayedSeason;
                    season.getPagingPromise().itemHit(season.getEpisodeList().size() - 1);
                    SharedMain mainActivity = (SharedMain) getActivity();
                    // getActivity can return null once the fragment is detached, so the toolbar
                    // call is skipped in that case.
                    if (mainActivity != null )
                        mainActivity.setResetToolbar(false);
                }
            }
        };

        nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Called on each rebuild; the same decoration instance is removed first so it is added to
        // the list only once.
        episodeRecyclerView.removeItemDecoration(decoration);
        episodeRecyclerView.addItemDecoration(decoration);
        episodeRecyclerView.setAdapter(episodeAdapter);
    }

    /**
     * Clicking an episode hands it to switchEpisodePromise instead of loading its details
     * directly, and then collapses the list.
     */
    private void setTvEpisodeList(List<EpisodeItem> episodeList, ImageView arrowImageView, RecyclerView episodeRecyclerView) {
        LinearLayoutManager episodeRecyclerViewLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        episodeRecyclerView.setLayoutManager(episodeRecyclerViewLayoutManager);

        episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) episodeList, ((Seasoned) displayedSeason).getSeasonNumber(), hopes, mInfoProvider, this);
        episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateContentProgressDialog.show();
                switchEpisodePromise((CommonInfo) view.getTag());
                rotate(END_POSITION_DEGREE, 0, arrowImageView);
                episodeRecyclerView.setVisibility(View.GONE);
            }
        });

        // Removed and re-added for the same reason as in setVodEpisodeList, so that each rebuild
        // leaves a single divider decoration.
        episodeRecyclerView.removeItemDecoration(decoration);
        episodeRecyclerView.addItemDecoration(decoration);
        episodeRecyclerView.setAdapter(episodeAdapter);
    }

    /**
     * Clicking a recording hands it to switchRecordingPromise, then collapses the list and turns
     * the arrow back.
     */
    private void setRecordingEpisodeList(List<SingleRecording> episodeList, ImageView arrowImageView, RecyclerView episodeRecyclerView) {
        LinearLayoutManager episodeRecyclerViewLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        episodeRecyclerView.setLayoutManager(episodeRecyclerViewLayoutManager);

        episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) episodeList, ((Seasoned) displayedSeason).getSeasonNumber(), hopes, mInfoProvider, this);
        episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateContentProgressDialog.show();
                switchRecordingPromise((CommonInfo) view.getTag());
                rotate(END_POSITION_DEGREE, 0, arrowImageView);
                episodeRecyclerView.setVisibility(View.GONE);
            }
        });

        episodeRecyclerView.removeItemDecoration(decoration);
        episodeRecyclerView.addItemDecoration(decoration);
        episodeRecyclerView.setAdapter(episodeAdapter);
    }

    private void rotate(float firstValue, float secondValue, ImageView imageView){
        // All toggles use a 200 ms turn.
        rotate(firstValue, secondValue, imageView, 200);
    }

    private void rotate(float firstValue, float secondValue, ImageView imageView, int duration){
        // The arrow pivots on its own centre. setFillAfter keeps the final angle after the
        // animation ends, which is how the arrow stays open or closed. A null view skips only the
        // start of the animation.
        RotateAnimation rotate = new RotateAnimation(firstValue, secondValue, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(duration);
        rotate.setFillAfter(true);
        if (imageView != null)
            imageView.startAnimation(rotate);
    }

    @Override
    public int getCastCount() {
        return DISPLAYED_CAST_COUNT;
    }

    @Override
    public int getDirectorsCount() {
        return DISPLAYED_DIRECTORS_COUNT;
    }

    @Override
    public int getGenreCount() {
        return DISPLAYED_GENRE_COUNT;
    }

}
