/*
 * Serves search suggestions to the platform search framework as a read-only content provider. A
 * query takes its search text from the first selection argument and a per-source page size from
 * the URI's limit parameter, then starts search(). search() asks the selected searchable roots for
 * results, resolves each result through the edge manager, and merges and ranks them all in
 * combinedSearch. The calling thread waits for that result and turns it into a MatrixCursor laid
 * out by Contract. Insert, update and delete change nothing.
 */
package com.vallenex.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Assert;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class SearchContentProvider extends ContentProvider {
    private static final String TAG = "SearchContentProvider";

    /**
     * Codes returned by mUriMatcher, which getType maps to the list and item MIME types.
     */
    private static final int LIST_URI = 1;
    private static final int ITEM_URI = 2;

    /**
     * Page size used for each source when the URI has no parseable limit parameter.
     */
    private static final int DEFAULT_SEARCH_LIMIT = 10;


    /**
     * Searches the roots chosen by searchRoot, or all roots when no type is given or none matches,
     * using page size queryLimit for each source. Each source's page is mapped on the bus cpu
     * executor through filterTVSources. The per-source promises are then grouped with the combiner
     * from combinedSearch, which yields one ranked list paired with the managers.
     */
    public static Promise<Pair<ManagerHolder, List<CommonInfo>>> search(final String query, final int queryLimit,
                                                                  final boolean resolveVodSeriesEpisode,
                                                                  final ItvObjectType... searchRoot) {
        final ItvSession session = ItvSession.getInstance();

        return session.home().also(new Functions.F1<Promise<Pair<ManagerHolder, List<CommonInfo>>>, ManagerHolder>() {
            @Override
            public Promise<Pair<ManagerHolder, List<CommonInfo>>> apply(ManagerHolder managers) {

                // With no types passed, searchRoot is an empty array, not null. getSearchables
                // then finds no matching root and falls back to all root objects, which is what
                // query() relies on.
                List<ItvParentObject> parents = managers.search.getSearchables(query, null, searchRoot);
                List<Promise<List<CommonInfo>>> promises = new ArrayList<>(parents.size());

                for (final ItvParentObject parent : parents) {
                    parent.getPagingPromise().setPageSize(queryLimit);
                    final Promise<List<CommonInfo>> children = parent.getPagingPromise()
                            .then(session.getBus().cpu, new Functions.F1<List<CommonInfo>, List<CommonInfo>>() {
                                @Override
                                public List<CommonInfo> apply(List<CommonInfo> list) {
                                    return filterTVSources(managers, list, resolveVodSeriesEpisode);
                                }
                            });

                    promises.add(children);
                }

                return new PromiseGroup<>(
                        combinedSearch(managers, query),
                        promises
                );
            }
        });
    }

    /**
     * Resolves each search result through the edge manager.
     * Results that can't be resolved are kept as they are.
     *
     * @param list a Search-result
     */
    static List<CommonInfo> filterTVSources(ManagerHolder holder, List<CommonInfo> list,
                                            boolean resolveVodSeriesEpisode) {
        ItvEdgeManager em = holder.edge;
        List<CommonInfo> mapped = new ArrayList<>();
        for (CommonInfo info : list) {
            // The output has the same size and order as the input. An item whose resolution throws
            // is logged at debug level and passed on unchanged, so one bad result does not fail
            // the whole source.
            try {
                info = em.resolveSearchResult(info, resolveVodSeriesEpisode);
            } catch (Exception e) {
                ItvLog.d(TAG, "Can't resolve search for " + info, e);
            }
            mapped.add(info);
        }
        return mapped;
    }

    private String mAuthority;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private String mContentTypeList;
    private String mContentTypeItem;
    private int mImageWidth;
    private int mImageHeight;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        Assert.assertNotNull(context);
        Resources res = context.getResources();

        // authority/<suggest query path> matches LIST_URI, and one extra path segment matches
        // ITEM_URI. The same authority and path form both MIME type strings.
        mAuthority = res.getString(R.string.search_provider_authority);
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY, LIST_URI);
        mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", ITEM_URI);
        mContentTypeList = String.format(Locale.ROOT, "vnd.android.cursor.dir/%s.%s", mAuthority,
                SearchManager.SUGGEST_URI_PATH_QUERY);
        mContentTypeItem = String.format(Locale.ROOT, "vnd.android.cursor.item/%s.%s", mAuthority,
                SearchManager.SUGGEST_URI_PATH_QUERY);

        // Pixel sizes read once here are used for every row's image URL in getImageUrl.
        mImageWidth = res.getDimensionPixelSize(R.dimen.details_image_width);
        mImageHeight = res.getDimensionPixelSize(R.dimen.vod_details_image_height);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Passes a null signal, so no cancel listener is registered for calls through this
        // overload.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        ItvLog.d(TAG, String.format(Locale.ROOT, "query() (uri: %s) (queryArgs: %s)", uri, ItvLog.describe(queryArgs)));
        // The platform's default implementation unpacks the standard selection, selection
        // arguments and sort order from queryArgs and then calls the six-argument query below.
        return super.query(uri, projection, queryArgs, cancellationSignal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {

        final String query;
        // Only the first selection argument is used as search text. Null or empty arguments, or an
        // empty first value, end the query with IllegalArgumentException.
        if (selectionArgs != null && selectionArgs.length > 0) {
            query = selectionArgs[0];
        } else {
            query = null;
        }

        if (TextUtils.isEmpty(query)) {
            throw new IllegalArgumentException("Empty search query");
        }

        // A missing limit makes getQueryParameter return null and parseInt throw, as does a
        // non-numeric value, so both keep the default of 10. A URI with "limit=5" gives 5.
        int n = DEFAULT_SEARCH_LIMIT;
        try {
            n = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
        } catch (Exception ignored) {
        }

        final Promise<Pair<ManagerHolder, List<CommonInfo>>> searchTask = search(query, n, true);

        // Registered only when the caller supplied a signal; the five-argument query always passes
        // null.
        if (cancellationSignal != null) {
            cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    ItvLog.d(TAG, "Cancel search for: " + query);
                    searchTask.cancel();
                }
            });
        }

        try {
            // Blocks the calling thread until the search settles. When get() throws
            // InterruptedException or ExecutionException, the query returns a null cursor instead
            // of throwing.
            final SyncAdapter<Pair<ManagerHolder, List<CommonInfo>>> sync = new SyncAdapter<>(searchTask);
            return buildCursor(sync.get());
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    private String describeInfo(CommonInfo info) {
        return String.format(Locale.ROOT,
                "(title: %s) " +
                        "(year: %d) " +
                        "(duration: %d) " +
                        "(isLive: %s) " +
                        "(subtitle: %s) " +
                        "(uri: %s) " +
                        "(class: %s)",

                PlaybackUtils.getSearchTitle(info),
                PlaybackUtils.getYearNumber(info),
                PlaybackUtils.getDuration(info),
                PlaybackUtils.isLive(info),
                PlaybackUtils.getSubtitle(info),
                PlaybackUtils.getSeries(info).getUri(),
                info.getClass());
    }

    /**
     * Adds one row per result in list order; the list size only sets the cursor's initial
     * capacity.
     */
    private Cursor buildCursor(Pair<ManagerHolder, List<CommonInfo>> result) {
        ManagerHolder managers = result.first;
        List<CommonInfo> list = result.second;

        MatrixCursor cursor = new MatrixCursor(Contract.SUGGESTION_COLUMNS, list.size());
        for (CommonInfo info : list) {
            buildRow(managers, info, cursor.newRow());
        }
        return cursor;
    }

    /**
     * Values must be added in the order of Contract.SUGGESTION_COLUMNS, because RowBuilder.add
     * fills columns left to right. The live flag is stored as 1 or 0.
     */
    private void buildRow(ManagerHolder managers, CommonInfo info, MatrixCursor.RowBuilder row) {
        row.add(PlaybackUtils.getSearchTitle(info));
        row.add(PlaybackUtils.getSubtitle(info));
        row.add(getImageUrl(info, managers));
        row.add(PlaybackUtils.getMimeType(info));
        row.add(PlaybackUtils.getYearNumber(info));
        row.add(PlaybackUtils.getDuration(info));
        row.add(PlaybackUtils.isLive(info) ? 1 : 0);
        row.add(info.getUri());
        row.add(info.getType());
    }

    @Override
    public String getType(Uri uri) {
        // A URI that matches neither pattern gets a null MIME type.
        switch (mUriMatcher.match(uri)) {
            case LIST_URI:
                return mContentTypeList;
            case ITEM_URI:
                return mContentTypeItem;
        }
        return null;
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero affected
     * rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The image comes from the object returned by PlaybackUtils.getSeries, not from the result
     * itself. Types accepted by isLiveTvObject use the background image and all other types use
     * the card image, both at the sizes read in onCreate.
     */
    private String getImageUrl(CommonInfo info, ManagerHolder managers) {
        CommonInfo series = PlaybackUtils.getSeries(info);
        return (isLiveTvObject(series)) ?
                UIUtils.getBackgroundImageUrl(managers.edge, series, mImageWidth, mImageHeight) :
                UIUtils.getCardImageUrl(managers.edge, series, mImageWidth, mImageHeight);
    }

    private static boolean isLiveTvObject(CommonInfo object) {
        switch (object.getType()) {
            case MOVIE:
            case SEASON:
            case TV_SCHEDULE:
            case TV_CHANNEL:
                return true;
        }
        return false;
    }

    /**
     * The comparator ranks these three types ahead of all others once exact match, completeness
     * and liveness have tied.
     */
    private static boolean isVodObject(CommonInfo object) {
        switch (object.getType()) {
            case VOD_SERIES:
            case VOD_SEASON:
            case ASSET:
                return true;
        }
        return false;
    }

    /**
     * A year or duration of zero counts as missing, so either one being zero makes the object
     * incomplete.
     */
    private static boolean hasAllInfo(CommonInfo object) {
        return PlaybackUtils.getDuration(object) != 0 && PlaybackUtils.getYearNumber(object) != 0;
    }

    /**
     * Compares two objects in the following priority:
     * - An exact (case-insensitive) title match comes before an inexact one
     * - Objects with both duration and year come before the others
     * - Live objects come before non-live ones
     * - VOD objects come before other objects
     * - Newer objects come before older ones
     * - The lower index in the original search results comes first
     *
     * @param query     title to match
     * @param origOrder original order of the search results
     * @return Comparator used for sorting result
     */
    public static Comparator<? super CommonInfo> preferExactMatchLive(final String query,
                                                                      final List<CommonInfo> origOrder) {
        return new Comparator<CommonInfo>() {
            // Pattern.quote makes characters such as . or * in the query literal, and matches()
            // requires the whole title to match. With query "news", a title "NEWS" is exact but
            // "News at Ten" is not.
            private Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);

            private int useOrigOrder(CommonInfo o1, CommonInfo o2, List<CommonInfo> origOrder) {
                // indexOf compares with equals and returns the first position, so equal objects
                // tie at the same index. An object absent from the list gets -1 and sorts ahead of
                // present ones.
                final int index1 = origOrder.indexOf(o1);
                final int index2 = origOrder.indexOf(o2);
                return index1 - index2;
            }

            private int preferVod(CommonInfo o1, CommonInfo o2) {
                final boolean o1Vod = isVodObject(o1);
                final boolean o2Vod = isVodObject(o2);

                if (o1Vod && o2Vod || !o1Vod && !o2Vod) {
                    //both are the same type
                    int latest = -1 * (PlaybackUtils.getYearNumber(o1) - PlaybackUtils.getYearNumber(o2));
                    if (latest == 0) {
                        return useOrigOrder(o1, o2, origOrder);
                    }
                    return latest;
                }
                return o1Vod ? -1 : 1;
            }

            private int preferLive(CommonInfo o1, CommonInfo o2) {
                final boolean o1Live = PlaybackUtils.isLive(o1);
                final boolean o2Live = PlaybackUtils.isLive(o2);

                if (o1Live && o2Live || !o1Live && !o2Live) {
                    return preferVod(o1, o2);
                }
                return o1Live ? -1 : 1;
            }

            private boolean matchTitle(CommonInfo o) {
                return pattern.matcher(PlaybackUtils.getSearchTitle(o)).matches();
            }

            @Override
            public int compare(CommonInfo o1, CommonInfo o2) {
                final boolean exactMatchO1 = matchTitle(o1);
                final boolean exactMatchO2 = matchTitle(o2);

                if (exactMatchO1 && exactMatchO2 || !exactMatchO1 && !exactMatchO2) {
                    //or both are exact, or both are not exact
                    final boolean allInfoO1 = hasAllInfo(o1);
                    final boolean allInfoO2 = hasAllInfo(o2);

                    if (allInfoO1 && allInfoO2 || !allInfoO1 && !allInfoO2) {
                        return preferLive(o1, o2);
                    }

                    return allInfoO1 ? -1 : 1;
                }
                // An exact match wins outright. For query "news", a title "News" with no year or
                // duration still ranks ahead of a complete, live, inexact "Evening News".
                return exactMatchO1 ? -1 : 1;
            }
        };
    }

    /**
     * Builds the combiner handed to the PromiseGroup in search(). It reads each source's future,
     * merges the lists, ranks them and returns the managers with the sorted list as an
     * already-present future.
     */
    private static Functions.FN<Future<Pair<ManagerHolder, List<CommonInfo>>>, Future<List<CommonInfo>>>
    combinedSearch(final ManagerHolder managers, final String query) {
        return new Functions.FN<Future<Pair<ManagerHolder, List<CommonInfo>>>, Future<List<CommonInfo>>>() {
            @Override
            public Future<Pair<ManagerHolder, List<CommonInfo>>> apply(Future<List<CommonInfo>>[] results) {
                List<List<CommonInfo>> allResults = new ArrayList<>(results.length);
                for (Future<List<CommonInfo>> result : results) {
                    try {
                        // Future.get waits for each source in turn, in array order.
                        allResults.add(result.get());
                    } catch (Exception e) {
                        // a failed search is left out of the combined result
                    }
                }
                final List<CommonInfo> infoResult = ListUtils.combineLists(1, allResults);

                // Ties are broken by the positions in a copy of the merged list, which the sort
                // does not move.
                Collections.sort(infoResult, preferExactMatchLive(query, new ArrayList<>(infoResult)));

                return new Present<>(Pair.create(managers, infoResult));
            }
        };
    }

    /**
     * Column names for suggestion cursors, taken from the platform SearchManager suggestion
     * columns. The order of SUGGESTION_COLUMNS is the order in which buildRow must add values.
     */
    public static final class Contract {
        /**
         * The result's object type goes into the intent extra data column, while its URI
         * (KEY_BO_URI) goes into the intent data column.
         */
        public static final String KEY_BO_TYPE = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA;

        public static final String KEY_TITLE = SearchManager.SUGGEST_COLUMN_TEXT_1;
        public static final String KEY_DESCRIPTION = SearchManager.SUGGEST_COLUMN_TEXT_2;
        public static final String KEY_MIME_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
        public static final String KEY_IMAGE = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
        public static final String KEY_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
        public static final String KEY_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
        public static final String KEY_IS_LIVE = SearchManager.SUGGEST_COLUMN_IS_LIVE;
        public static final String KEY_BO_URI = SearchManager.SUGGEST_COLUMN_INTENT_DATA;

        public static final String[] SUGGESTION_COLUMNS = {KEY_TITLE, KEY_DESCRIPTION, KEY_IMAGE,
                KEY_MIME_TYPE, KEY_YEAR, KEY_DURATION, KEY_IS_LIVE, KEY_BO_URI, KEY_BO_TYPE};

    }
}
