/*
 * Shows a dialog that lists VOD filter groups for a PagerPromise of VodFilterResult and edits the
 * given applied-filters list through VodFilterGroupsAdapter. Instances come from newInstance,
 * which sets the promise, adapter and close listener that the lifecycle methods rely on. While
 * started, the dialog subscribes to the promise, showing an error view with a retry button on
 * errors and feeding results to the adapter. onStop unsubscribes, and dismissal notifies the
 * listener.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodFilterGroupsAdapter;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VodFiltersCloseListener;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class VodFiltersFragment extends DialogFragment {

	public static final String TAG = VodFiltersFragment.class.getSimpleName();

	private PagerPromise<VodFilterResult> mPagerPromise;
	private VodFilterGroupsAdapter mAdapter;
	private VodFiltersCloseListener listener;
	private View errorView;

	/**
	 * Fields are assigned directly, and the adapter is built here from the caller's context and
	 * applied-filters list.
	 */
	public static VodFiltersFragment newInstance(Context context, PagerPromise<VodFilterResult> vodFilterResultPagerPromise,
	                                             List<VodFilterItem> appliedFilters, VodFiltersCloseListener listener) {
		VodFiltersFragment fragment = new VodFiltersFragment();
		fragment.mPagerPromise = vodFilterResultPagerPromise;
		fragment.listener = listener;
		fragment.mAdapter = new VodFilterGroupsAdapter(context, vodFilterResultPagerPromise, appliedFilters);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.vod_filter_group_recycler_view, container, false);
		RecyclerView filterGroupRecyclerView = rootView.findViewById(R.id.vod_filter_group_recycler_view);
		filterGroupRecyclerView.setAdapter(mAdapter);
		filterGroupRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		errorView = rootView.findViewById(R.id.filters_error_view);
		errorView.findViewById(R.id.vod_filter_retry_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mAdapter.reloadFilters();
			}
		});
		View doneBtn = rootView.findViewById(R.id.done_button);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The window is sized to a fixed 740 by 540 dp, converted to pixels with the display
		// metrics.
		final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 740, LayoutUtils.getMetrics());
		final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 540, LayoutUtils.getMetrics());
		// Sizing is done in onStart, when the dialog window exists, and is skipped if the dialog
		// or its window is null.
		if ((getDialog() != null) && (getDialog().getWindow() != null)) {
			getDialog().getWindow().setLayout(width, height);
		}

		// Recurring subscription: the error view hides on each arrival and shows on each error.
		mPagerPromise.subscribeRecurring(new Promise.UICallback<VodFilterResult>(this) {
			@Override
			protected void onArrival(VodFilterResult result) {
				errorView.setVisibility(View.INVISIBLE);
			}

			@Override
			protected void onError(Exception reason) {
				errorView.setVisibility(View.VISIBLE);
			}
		});
		// The adapter's callback is wrapped with Promise.Fragile.from(this), which ties it to this
		// fragment.
		mPagerPromise.subscribeRecurring(mAdapter.getCallback(Promise.Fragile.from(this)));
	}

	@Override
	public void onStop() {
		// Unsubscribes by this fragment before stopping, pairing with the subscriptions made in
		// onStart.
		mPagerPromise.unsubscribe(this);
		super.onStop();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal, through Done or otherwise, reports the close to the listener.
		listener.onVodFiltersClose();
	}
}
