/*
 * Shows search results as stripes. A query, from the fragment arguments, the saved state or the
 * toolbar SearchView, is turned into a GroupPager promise built from searchDataManager's
 * searchables and set as the root object. The query and filters are kept in the arguments bundle:
 * getSearchQuery and getSearchFilters read them, saveState copies them into the saved state, and
 * getContentView restores them before the superclass builds the content. setSearchQuery rebuilds
 * only when the query differs from mCurrentSearch, and only then does startSearch force a refresh.
 * The SearchView is created in onCreateOptionsMenu, so anything that touches it must tolerate it
 * being null before then.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.backoffice.configurables.GroupPager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

public class SearchFragment extends StripeFragment {

    private static final String TAG = "SearchFragment";
    public static final String SEARCH_QUERY = "search_query";
    public static final String SEARCH_FILTERS = "search_filters";

    /**
     * Last query that caused a rebuild, used to skip repeated searches for the same text; it stays
     * null until the first non-empty query is applied.
     */
    private String mCurrentSearch;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    private TextView titleView;

    private TextView informativeSearchTextView;

    /**
     * Any failure from the generic factory is rethrown unchecked, so callers need no try block;
     * the type is set to SEARCH before the fragment is returned.
     */
    public static SearchFragment newInstance() {
        try {
            SearchFragment fragment = SharedFragment.newInstance(SearchFragment.class);
            fragment.fragmentType = ItvFragmentType.SEARCH;
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Without this, onCreateOptionsMenu is never called, and the SearchView and searchMenuItem
        // are never created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        informativeSearchTextView = view.findViewById(R.id.id_search_informative_text);
        // The hint text stays visible until startSearch receives a non-empty query.
        informativeSearchTextView.setVisibility(View.VISIBLE);

        String searchQuery = getSearchQuery();
        if (!TextUtils.isEmpty(searchQuery)) {
            // If getContentView already applied this same query, mCurrentSearch matches it, so
            // this call only hides the hint and does not refresh again.
            startSearch(searchQuery, getSearchFilters());
        }

        return view;
    }

    @Override
    protected View getContentView(ViewGroup parent) {
        // getSavedState() is never null (SharedFragment starts with an empty bundle), so a first
        // launch reads empty stored values and falls back to the arguments below.
        if ((getSavedState() != null || getArguments() != null)) {
            String queryString = getSavedState().getString(SEARCH_QUERY);
            String filtersString = getSavedState().getString(SEARCH_FILTERS);

            // Stored values win and empty ones fall back to the arguments; for example, a saved
            // "news" with argument "sport" applies "news", while a saved "" applies "sport".
            setSearchQuery(TextUtils.isEmpty(queryString) ? getSearchQuery() : queryString,
                    TextUtils.isEmpty(filtersString) ? getSearchFilters() : filtersString);
        }
        return super.getContentView(parent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.search_menu, menu);
        MenuItem home = menu.findItem(R.id.main_menu_search);
        // The generic search entry is hidden because the search_menu_item action view is used on
        // this screen instead.
        home.setVisible(false);
        MenuItem cast = menu.findItem(R.id.media_route_menu_item);
        // The cast item may be missing from the inflated menu, hence the null check.
        if (cast != null) {
            cast.setVisible(false);
        }
        searchMenuItem = menu.findItem(R.id.search_menu_item);
        // This must follow the findItem above, because initSearchView reads searchMenuItem.
        initSearchView();
    }

    @Override
    protected void saveState(Bundle savedState) {
        super.saveState(savedState);
        // The values come from the arguments, which setSearchQuery keeps current, so text typed
        // but never submitted is not saved.
        savedState.putString(SEARCH_QUERY, getArguments().getString(SEARCH_QUERY));
        savedState.putString(SEARCH_FILTERS, getArguments().getString(SEARCH_FILTERS));
    }

    @Override
    public void onResume() {
        super.onResume();
        disableTitleAndLogo();

        // With no query yet, the field is expanded so the user can type at once.
        if (TextUtils.isEmpty(getSearchQuery()) && searchView != null) {
            searchView.setIconified(false);
        }
    }

    private void initSearchView() {
        searchView = (SearchView) searchMenuItem.getActionView();
        // Removes the width cap so the field can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ItvLog.d(TAG, "onQueryTextFocusChange called, hasFocus: " + hasFocus);

                if (hasFocus) {
                    hideRemoteControl();
                    // The listener gets the SearchView itself; findFocus returns the focused
                    // child, the text field, so the soft keyboard is shown for that field.
                    view = view.findFocus();
                    showInputMethod(view);
                } else {
                    hideKeyboard();
                    searchView.clearFocus();
                }

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filters are passed as null, so a typed search drops any filters held in the
                // arguments. Returning true marks the submit as handled, so SearchView does not
                // run its default search action.
                startSearch(s, null);
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Text changes are ignored; a search runs only on submit.
                return true;
            }
        });

        String searchQuery = getSearchQuery();
        if (!TextUtils.isEmpty(searchQuery)) {
            // With submit set to false, this only fills the field and fires no search.
            searchView.setQuery(searchQuery, false);
        }

        // SearchableInfo is looked up for the host activity's component; if the service is
        // unavailable, the view keeps no searchable info.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setIconifiedByDefault(false);


        // Unlike onResume, which tests for empty, this tests only for null, so an empty query in
        // the arguments does not expand the view here.
        if (getSearchQuery() == null) {
            searchView.setIconified(false);
        }

    }

    /**
     * Returns null when the fragment has no arguments.
     */
    private String getSearchQuery() {
        return getArguments() != null ?
                getArguments().getString(SEARCH_QUERY) :
                null;
    }

    private String getSearchFilters() {
        return getArguments() != null ?
                getArguments().getString(SEARCH_FILTERS) :
                null;
    }

    /**
     * Returns true only when a host is attached, the query is non-empty and it differs from
     * mCurrentSearch; for example, "news" followed by "news" returns false the second time and
     * nothing is rebuilt. On success it creates the arguments if needed, stores the query and
     * filters, builds the stripes promise, swaps the root object, resubscribes the adapter, syncs
     * the field text and reports the search to analytics.
     */
    private boolean setSearchQuery(String query, String filters) {
        FragmentActivity host = getActivity();
        if (host != null) {
            if (!TextUtils.isEmpty(query)) {
                if (TextUtils.isEmpty(mCurrentSearch) || !mCurrentSearch.equals(query)) {
                    mCurrentSearch = query;

                    if (getArguments() == null) {
                        setArguments(new Bundle());
                    }
                    getArguments().putString(SEARCH_QUERY, query);
                    getArguments().putString(SEARCH_FILTERS, filters);

                    GroupPager.GroupPagerPromise promise =
                            GroupPager.makePromise(
                                    Stripe.buildStripes(host,
                                    searchDataManager.getSearchables(query, filters),
                                    false,
                                    Integer.MAX_VALUE));

                    promise.setFilterEmptyEnabled(false);

                    setRootObject(promise);
                    // The adapter may not exist yet when this runs before the view is built; the
                    // new root object is then picked up later.
                    if (adapter != null) {
                        adapter.subscribeStripes(getStripes());
                    }

                    if (searchView != null) {
                        searchView.setQuery(query, false);
                    }

                    // A detached fragment only logs a warning; the search still counts as applied
                    // and true is returned.
                    try {
                        getMainActivity().getAnalyticsListener().onSearch(ItvFragmentType.SEARCH.ordinal(), query);
                    } catch (FragmentDetachedException e) {
                        ItvLog.w(TAG, e.getMessage());
                    }

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    @Override
    protected View getTitleView(ViewGroup parent) {
        String title = getTitle();
        // A title view is built only when getTitle gives text, which happens only on tablets with
        // a query; otherwise no title view is created.
        if (!TextUtils.isEmpty(title)) {
            titleView = AppUtils.makeTitleView(LayoutInflater.from(getActivity()), parent,
                    ContextCompat.getColor(getActivity(), R.color.not_selected_tab_text_color)
            );
            titleView.setText(title);
            return titleView;
        }
        return null;
    }

    @Override
    void setTitleViewTitle() {
        // Updates the existing title view and does nothing if none was created.
        if (titleView != null) {
            titleView.setText(getTitle());
        }
    }

    @Override
    protected String getTitle() {
        if (LayoutUtils.isTablet()) {
            String query = getSearchQuery();

            // Strips one pair of surrounding quotes; for example, "\"news\"" becomes "news". A
            // lone quote matches both tests, and substring(1, max(1, 0)) gives "", so null is
            // returned. Math.max keeps that case from throwing.
            if (query != null && query.startsWith("\"") && query.endsWith("\"")) {
                query = query.substring(1, Math.max(1, query.length() - 1));
            }

            if (!TextUtils.isEmpty(query)) {
                return AppUtils.getSearchProviderString(getResources(), query);
            }
        }
        return null;
    }

    public void startSearch(String query, String filters) {
        // The hint is hidden for any non-empty query, even a repeat that setSearchQuery rejects.
        if (!TextUtils.isEmpty(query)) {
            informativeSearchTextView.setVisibility(View.GONE);
        }
        // A refresh runs only when the query was actually applied.
        if (setSearchQuery(query, filters)) {
            forceRefresh();
        }
    }

    @Override
    protected boolean isReadyForEntrance() {
        // The fragment is ready only once the arguments hold a non-empty query.
        return !TextUtils.isEmpty(getSearchQuery());
    }

    public void hideKeyboard() {
        if (searchView != null) {
            InputMethodManager imm = getInputMethod();
            // The input method is asked to hide only when it reports being active.
            if (null != imm && imm.isActive()) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
            searchView.clearFocus();
            // After clearing focus, the view is made non-focusable as well.
            searchView.setFocusable(false);
        }
    }

    protected void showInputMethod(View view) {
        InputMethodManager imm = getInputMethod();
        if (null != imm) {
            imm.showSoftInput(view, 0);
        }
    }

    private InputMethodManager getInputMethod() {
        if (getActivity() != null) {
            return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return null;
    }

    @Override
    public void onFullScreenPlaybackStarted() {
        super.onFullScreenPlaybackStarted();
        // searchMenuItem is assigned in onCreateOptionsMenu, so this relies on the menu having
        // been created first.
        searchMenuItem.setVisible(false);
    }

    @Override
    public void onFullScreenPlaybackStopped() {
        super.onFullScreenPlaybackStopped();
        searchMenuItem.setVisible(true);
    }

    private void hideRemoteControl() {
        FragmentActivity host = getActivity();
        // Only a MainActivity host has a remote controller; other hosts are left alone.
        if (host instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.hideRemoteController();
        }
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    protected int getNoResultsMsg() {
        // Resource shown when the search yields no stripes.
        return R.string.search_no_results;
    }
}
