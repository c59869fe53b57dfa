/*
 * Shows a tablet list of filtered VOD content with a strip of applied-filter chips, a button that
 * opens VodFiltersFragment as a dialog, and a clear-all link. appliedFilters, predefinedItems,
 * hasAvailableGroups and reloadResources come from the shared base class. The button's background
 * and text color follow whether any visible filters remain applied. Removing a chip or clearing
 * all changes appliedFilters and then reloads results. onArrive rebuilds the chips and shows or
 * removes the filter controls, while onError hides them but keeps their space.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.fragments.VodFilteredListSharedFragment;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.UIUtils;

import java.util.List;

public class VodFilteredListFragment extends VodFilteredListSharedFragment implements OnFilterClickListener {

	public final static String TAG = "VodFilteredListFragment";

	private HorizontalScrollView appliedFiltersView;
	private View filterViewBackground;
	private TextView clearFiltersTv;
	private Button showFiltersButton;
	/**
	 * Two background and text-color pairs, loaded once in onCreateView, that changeFiltersBtnState
	 * switches between.
	 */
	private Drawable showFiltersBtnHasActiveFiltersDrawable;
	private Drawable showFiltersBtnNoActiveFiltersDrawable;
	private int showFiltersBtnHasActiveFiltersTextColor;
	private int showFiltersBtnNoActiveFiltersTextColor;

	private final View.OnClickListener clearFiltersClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the applied filters through UIUtils, then reloads the listed content.
			UIUtils.clearVisibleAppliedFilters(appliedFilters);
			reloadResources();
		}
	};

	private VodFiltersFragment vodFiltersDialogFragment;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Resources for both button states are cached once here, before presentView runs.
		showFiltersBtnHasActiveFiltersDrawable =
				ResourcesCompat.getDrawable(getResources(), R.drawable.vod_filter_btn_with_active_filters_shape, null);
		showFiltersBtnNoActiveFiltersDrawable =
				ResourcesCompat.getDrawable(getResources(), R.drawable.vod_filter_btn_without_active_filters_shape, null);
		showFiltersBtnHasActiveFiltersTextColor =
				ResourcesCompat.getColor(getResources(), R.color.filter_btn_active_filters_text_color, null);
		showFiltersBtnNoActiveFiltersTextColor =
				ResourcesCompat.getColor(getResources(), R.color.filter_btn_no_active_filters_text_color, null);

		presentView(rootView);

		return rootView;
	}

	@Override
	protected View getContentView(ViewGroup container) {
		View rootView = super.getContentView(container);

		appliedFiltersView = rootView.findViewById(R.id.vod_filters_applied_filters_rv);
		clearFiltersTv = rootView.findViewById(R.id.vod_filter_content_clear_all_filters);
		showFiltersButton = rootView.findViewById(R.id.vod_filters_btn);
		filterViewBackground = rootView.findViewById(R.id.vod_filters_bg);

		// Filter controls work only when the content parent is a filter stripe. Any other parent
		// hides both the button and the clear link.
		if (mContentParent instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
			clearFiltersTv.setOnClickListener(clearFiltersClickListener);
			showFiltersButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getFragmentManager can be null when the fragment is detached, in which case
					// the tap does nothing.
					FragmentManager manager = getFragmentManager();
					if (manager != null) {
						// Passes this fragment as the close listener, so closing the dialog calls
						// back here.
						vodFiltersDialogFragment = VodFiltersFragment.newInstance(getContext(), getPagerPromise(), appliedFilters, VodFilteredListFragment.this);
						vodFiltersDialogFragment.show(manager, VodFiltersFragment.TAG);
					}
				}
			});
		} else {
			showFiltersButton.setVisibility(View.GONE);
			clearFiltersTv.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setFiltersVisibility(View.VISIBLE);
		// Counts only filters left after removeHiddenFilters, so hidden filters alone leave the
		// button in its no-filters state.
		boolean hasActiveFilters = UIUtils.removeHiddenFilters(appliedFilters).size() > 0;
		changeFiltersBtnState(hasActiveFilters);
	}

	private void changeFiltersBtnState(boolean hasActiveFilters) {
		// Padding is saved and restored because setting a new background drawable can replace the
		// view's padding with the drawable's own.
		int paddingBottom = showFiltersButton.getPaddingBottom();
		int paddingTop = showFiltersButton.getPaddingTop();
		int paddingRight = showFiltersButton.getPaddingRight();
		int paddingLeft = showFiltersButton.getPaddingLeft();
		ViewCompat.setBackground(showFiltersButton, hasActiveFilters ? showFiltersBtnHasActiveFiltersDrawable : showFiltersBtnNoActiveFiltersDrawable);
		showFiltersButton.setTextColor(hasActiveFilters ? showFiltersBtnHasActiveFiltersTextColor : showFiltersBtnNoActiveFiltersTextColor);
		// The same icon is set in both states; only the background and text color change.
		showFiltersButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.filters_btn_active_filters_icon, 0, 0, 0);
		showFiltersButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	public void onFilterClicked(VodFilterItem item) {
		// Drops the tapped chip's filter, rebuilds the chip strip from the visible remainder,
		// updates the button and reloads.
		appliedFilters.remove(item);
		List<VodFilterItem> visibleFilters = UIUtils.removeHiddenFilters(appliedFilters);
		AppUtils.generateFilterView(appliedFiltersView, this, visibleFilters, Long.MIN_VALUE);
		changeFiltersBtnState(visibleFilters.size() > 0);
		reloadResources();
	}

	private void setFiltersVisibility(int visibilityState) {
		// When showing, the clear link appears only if appliedFilters is non-empty, hidden filters
		// included. Any other state is applied to all three views alike.
		int clearFiltersVisibility = visibilityState;
		if (visibilityState == View.VISIBLE) {
			clearFiltersVisibility = appliedFilters.size() > 0 ? View.VISIBLE : View.GONE;
		}
		clearFiltersTv.setVisibility(clearFiltersVisibility);
		showFiltersButton.setVisibility(visibilityState);
		filterViewBackground.setVisibility(visibilityState);
	}

	@Override
	protected void onArrive() {
		// If predefined filters exist but not all of them are still applied, the title switches to
		// the all-titles string.
		if (predefinedItems != null) {
			if (!appliedFilters.containsAll(predefinedItems)) {
				updateActionbarTitle(getString(R.string.filters_all_titles));
			}
		}
		List<VodFilterItem> visibleFilters = UIUtils.removeHiddenFilters(appliedFilters);
		AppUtils.generateFilterView(appliedFiltersView, this, visibleFilters, Long.MIN_VALUE);
		changeFiltersBtnState(visibleFilters.size() > 0);
		// Controls stay visible when there are visible filters or the base reports available
		// groups; otherwise they are removed from layout.
		if (visibleFilters.size() > 0 || hasAvailableGroups) {
			setFiltersVisibility(View.VISIBLE);
		} else {
			setFiltersVisibility(View.GONE);
		}
	}

	@Override
	protected void onError() {
		// INVISIBLE hides the controls but keeps their layout space.
		setFiltersVisibility(View.INVISIBLE);
	}
}
