/*
 * Builds the tablet details screen for a VOD, TV or recording series on top of inherited
 * SharedDetailsInfo state such as displayedSeason, displayedAsset, parentObject and
 * episodeAdapter. initSeriesUI picks one of three setup paths from the season's object type. Each
 * path fills a horizontal seasons strip and a horizontal episodes strip and scrolls both to the
 * current items. Taps go to the inherited promise methods while a progress dialog shows. For VOD
 * seasons, a scroll listener asks the season's paging promise for more episodes once the end of
 * the episode strip comes into view.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodSeriesEpisodeAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodSeriesSeasonAdapter;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MXDetailsInfoFragment extends SharedDetailsInfo {

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the shared vod layout, hiding its fragment controller and applying the common
		// background.
		FragmentLayout rootView = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
		rootView.findViewById(R.id.fragment_controller).setVisibility(View.GONE);
		rootView.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.common_background));
		// Created before presentView, since the item click handlers wired below call show() on
		// this dialog.
		updateContentProgressDialog = AppUtils.getFiltersProgressDialog(rootView.getContext());
		((SharedMain) getActivity()).setResetToolbar(false);
		presentView(rootView);
		return rootView;
	}

	/**
	 * Caps returned by getCastCount, getDirectorsCount and getGenreCount at the end of the class.
	 */
	private static final int DISPLAYED_DIRECTORS_COUNT = 4;
	private static final int DISPLAYED_CAST_COUNT = 8;
	private static final int DISPLAYED_GENRE_COUNT = 6;

	@Override
	protected void initSeriesUI(VideoDetails displayedAsset, View rootView, Long countItem) {
		LinearLayout seasonsContainer = rootView.findViewById(R.id.details_season);
		final RecyclerView seasonsRecyclerView = rootView.findViewById(R.id.details_season_content);
		final RecyclerView episodesRecyclerView = rootView.findViewById(R.id.details_episode_content);

		// Nested scrolling is turned off on both strips, which leaves vertical scrolling to the
		// enclosing scroll view.
		ViewCompat.setNestedScrollingEnabled(seasonsRecyclerView, false);
		ViewCompat.setNestedScrollingEnabled(episodesRecyclerView, false);

		// VOD_SEASON and SEASON each get their own path. Any other type is treated as a
		// SeasonRecording, and the cast in that path fails if it is not one.
		if (displayedSeason.getType() == ItvObjectType.VOD_SEASON) {
			initVodSeason(rootView, seasonsRecyclerView, episodesRecyclerView);
		} else if (displayedSeason.getType() == ItvObjectType.SEASON) {
			initTvSeason(seasonsRecyclerView, episodesRecyclerView);
		} else {
			initRecordingSeason(seasonsRecyclerView, episodesRecyclerView);
		}
		((AppBarLayout) rootView.findViewById(R.id.details_app_bar_layout)).setExpanded(true);
		DetailsInfoUtils.scrollToButtonsView(rootView);
		seasonsContainer.setVisibility(View.VISIBLE);
	}

	private void initVodSeason(View rootView, RecyclerView seasonsRecyclerView, RecyclerView episodesRecyclerView) {
		// Raw cast to all seasons of the parent series, which must be an ItvVodSeriesObject.
		// Episodes load only when at least one season exists; otherwise the episode strip gets no
		// adapter.
		List<CommonInfo> seasons = (List) ((ItvVodSeriesObject) parentObject).getSeasonsList();
		setSeasonList(seasons, seasonsRecyclerView);
		if (seasons.size() > 0) {
			List<ItvVodAssetObject> episodes = ((ItvVodSeasonObject) displayedSeason).getEpisodeList();
			NestedScrollView scrollView = rootView.findViewById(R.id.details_nested_scroll_view);
			setVodEpisodeList(episodes, scrollView, episodesRecyclerView);
		}
	}

	private void initTvSeason(RecyclerView seasonsRecyclerView, RecyclerView episodesRecyclerView) {
		// TV seasons show only the current season, so the strip holds one item and setSeasonList
		// wires no click handler.
		List<CommonInfo> seasons = new ArrayList<>();
		seasons.add(displayedSeason);
		setSeasonList(seasons, seasonsRecyclerView);
		// Arrays.asList wraps the season's episode array as a fixed-size list. With zero episodes,
		// the episode strip gets no adapter.
		List<EpisodeItem> episodes = (List) Arrays.asList(((TvSeason) displayedSeason).getEpisodes());
		if (episodes.size() > 0) {
			setTvEpisodeList(episodes, episodesRecyclerView);
		}
	}

	private void initRecordingSeason(RecyclerView seasonsRecyclerView, RecyclerView episodesRecyclerView) {
		// Uses the same single-season strip as the TV path, and the season must be a
		// SeasonRecording.
		List<CommonInfo> seasons = new ArrayList<>();
		seasons.add(displayedSeason);
		setSeasonList(seasons, seasonsRecyclerView);
		List<SingleRecording> episodes = ((SeasonRecording) displayedSeason).getRecordings();
		if (episodes.size() > 0) {
			setRecordingEpisodeList(episodes, episodesRecyclerView);
		}
	}

	/**
	 * Season taps are wired only when there is more than one season, so a single-season strip
	 * ignores taps.
	 */
	private void setSeasonList(List<CommonInfo> seasonList, RecyclerView seasonsRecyclerView) {
		seasonsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
		final VodSeriesSeasonAdapter seasonsAdapter = new VodSeriesSeasonAdapter(getContext(), seasonList, hopes, displayedSeason);
		if (seasonList.size() > 1) {
			seasonsAdapter.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) -> {
				// The tapped row's tag must be an ItvVodSeasonObject. displayedAsset is cleared
				// before the new season is browsed.
				ItvVodSeasonObject season = (ItvVodSeasonObject) view.getTag();
				updateContentProgressDialog.show();
				displayedAsset = null;
				startBrowseSeasonPromise(season);
			});
			// Season numbers start at 1, so season 3 scrolls to position 2.
			seasonsRecyclerView.scrollToPosition(((Seasoned) displayedSeason).getSeasonNumber() - 1);
		}

		seasonsRecyclerView.setAdapter(seasonsAdapter);
	}

	private void setVodEpisodeList(List<ItvVodAssetObject> episodeList, NestedScrollView episodeScrollView, RecyclerView episodesRecyclerView) {
		episodesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
		// VOD episodes get season number 0, while the TV and recording paths pass the real season
		// number.
		episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) episodeList, 0, hopes, mInfoProvider, this);
		episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayedAsset = (ItvVodAssetObject) view.getTag();
				updateContentProgressDialog.show();
				startPresentDetailsPromise((CommonInfo) view.getTag());
			}
		});

		// Removes the listener left by an earlier call before adding a new one, so repeated setup
		// does not stack listeners on the view tree observer.
		if (onScrollChangedListener != null) {
			episodeScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
		}

		onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				View view = episodeScrollView.getChildAt(0);
				// diff is the gap between the scroll view's visible bottom and the episode strip's
				// bottom. For example, strip bottom 1800, height 1000 and scrollY 850 give -50,
				// meaning the strip's end is on screen.
				int diff = view.findViewById(R.id.details_episode_content).getBottom() - (episodeScrollView.getHeight() + episodeScrollView.getScrollY());
				if (diff <= 0) {
					ItvVodSeasonObject season = (ItvVodSeasonObject) displayedSeason;
					// Reports a hit on the last loaded episode index (19 for 20 episodes) to the
					// paging promise. This fires on every scroll event while the end stays
					// visible.
					season.getPagingPromise().itemHit(season.getEpisodeList().size() - 1);
					// getActivity returns null once the fragment is detached, so the result is
					// checked before use.
					SharedMain act = (SharedMain) getActivity();
					if (act != null) {
						act.setResetToolbar(false);
					}
				}
			}
		};

		episodeScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
		episodesRecyclerView.setAdapter(episodeAdapter);
		// Scrolls to the displayed asset's index, or to 0 when it is absent.
		episodesRecyclerView.scrollToPosition(getEpisodePositionVod(episodeList));
	}

	/**
	 * Matches content IDs against displayedAsset in order and returns the first matching index,
	 * else 0. displayedAsset must be non-null here.
	 */
	private int getEpisodePositionVod(List<ItvVodAssetObject> episodeList) {
		for (int i = 0; i < episodeList.size(); i++) {
			if ((episodeList.get(i)).getContentId().equals(displayedAsset.getContentId())) {
				return i;
			}
		}
		return 0;
	}

	private void setTvEpisodeList(List<EpisodeItem> episodeList, RecyclerView episodesRecyclerView) {
		episodesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
		// Same adapter as the VOD path, but given the season's real number.
		episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) episodeList, ((Seasoned) displayedSeason).getSeasonNumber(), hopes, mInfoProvider, this);
		episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateContentProgressDialog.show();
				// Hands the tapped row's tag to switchEpisodePromise without touching
				// displayedAsset, unlike the VOD path.
				switchEpisodePromise((CommonInfo) view.getTag());
			}
		});

		episodesRecyclerView.setAdapter(episodeAdapter);
		// The selected position is found from the URI of the displayed TV asset's metadata object.
		episodesRecyclerView.scrollToPosition(UIUtils.getSelectedEpisodePosition(((TvAsset) displayedAsset).getMetadataObject().getUri(), episodeList));
	}

	private void setRecordingEpisodeList(List<SingleRecording> recordingsList, RecyclerView episodesRecyclerView) {
		episodesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
		episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) recordingsList, ((Seasoned) displayedSeason).getSeasonNumber(), hopes, mInfoProvider, this);

		episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateContentProgressDialog.show();
				switchRecordingPromise((CommonInfo) view.getTag());
			}
		});

		episodesRecyclerView.setAdapter(episodeAdapter);
		// Recordings match on the displayed asset's own URI.
		episodesRecyclerView.scrollToPosition(UIUtils.getSelectedEpisodePosition(displayedAsset.getUri(), recordingsList));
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
