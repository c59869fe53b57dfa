/*
 * Keeps the list of searchable root objects and turns a query into one searchable parent per root,
 * optionally narrowed to given object types. The root list is fixed at construction. It holds the
 * edge manager's root searchables, plus a recordings root and the live channels root when their
 * managers are given. get() loads full details for a result: it parses season, episode, movie and
 * show results itself and hands every other type to that type's default data manager.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.remotescheduler.ItvRecordingsRoot;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchDataManager extends AbsDataManager {
    private static final String TAG = SearchDataManager.class.getSimpleName();

    public static final String QUERY_TYPE = "query_type";
    public static final String SEARCH_FILTERS = "search_filters";
    public static final String SEARCH_FILTERS_CAST = "cast,crew";
    public static final String SEARCH_FILTERS_GENRES = "genres";

    private final EpgDataManager epg;
    /**
     * Built once in the constructor and read by every getSearchables call and by getByType.
     */
    private final List<ItvRootObject> rootObjects;

    public SearchDataManager(ItvSession session, ItvEdgeManager edgeManager, EpgDataManager epg,
                             RecordingsDataManager_v3 recordingsDataManager) {
        super(session, edgeManager);
        this.epg = epg;
        // Building a new list means the adds below go into it, not into the list returned by the
        // edge manager.
        List<ItvRootObject> objects = new ArrayList<>(edgeManager.getRootSearchables());
        if (recordingsDataManager != null) {
            objects.add(new ItvRecordingsRoot());
        }
        if (epg != null) {
            objects.add(EpgDataManager.LIVE_CHANNELS_ROOT);
        }
        // The roots are passed to ListUtils.sortListByType with the type order live TV, VOD, DVR,
        // live channel. The resulting list order is the order of the parents that getSearchables
        // returns.
        this.rootObjects = ListUtils.sortListByType(objects, ItvObjectType.LIVE_TV, ItvObjectType.VOD,
                ItvObjectType.DVR, ItvObjectType.LIVE_CHANNEL);
    }

    public List<ItvParentObject> getSearchables(String query, String filter) {
        return getSearchables(query, rootObjects, filter);
    }

    /**
     * Types map to roots through getByType. Null types, an empty array, or types with no matching
     * root all fall back to every root. For types {VOD, DVR} when only a VOD root exists, only
     * that root is searched; a type listed twice searches its root twice.
     */
    public List<ItvParentObject> getSearchables(String query, String filter, ItvObjectType... types) {
        List<ItvRootObject> objects = rootObjects;
        if (types != null) {
            List<ItvRootObject> list = new ArrayList<>(types.length);
            for (ItvObjectType type : types) {
                ItvRootObject object = getByType(type);
                if (object != null) {
                    list.add(object);
                }
            }
            if (list.size() != 0) {
                objects = list;
            }
        }
        return getSearchables(query, objects, filter);
    }

    /**
     * Returns one parent per root, in the same order, each made by that root's getSearch with the
     * query and filter.
     */
    public List<ItvParentObject> getSearchables(String query, List<ItvRootObject> objects, String filter) {
        List<ItvParentObject> searchables = new ArrayList<>(objects.size());
        for (ItvRootObject object : objects) {
            searchables.add(object.getSearch(query, filter));
        }
        return searchables;
    }

    /**
     * SEASON, EPISODE, MOVIE and SHOW are fetched with getDetails and parsed into their TV
     * classes. A parse failure or an IOException from fetching is logged and breaks out of the
     * switch, so the method returns null. The result is an unchecked cast to T, so a caller
     * expecting another type fails only where it uses the value.
     */
    @Override
    public <T extends CommonInfo> T get(CommonInfo object) throws InstantiationException, IOException, EdgeCommException {
        ItvLog.d(TAG, "get() " + object.getUri());
        switch (object.getType()) {
            case SEASON:
                try {
                    CommonInfo season = ItvJSONParser.parse(ItvTvSeasonObject.class, edgeManager.getDetails(object));
                    return (T) season;
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse SEASON search result", e);
                    break;
                }

            case EPISODE:
                try {
                    CommonInfo episode = ItvJSONParser.parse(ItvTvEpisodeObject.class, edgeManager.getDetails(object));
                    // The constructor accepts a null epg, in which case no channel is set.
                    if (epg != null) {
                        epg.setChannelForProgram(((TvEpisode) episode).getSources());
                    }
                    // When the original result is an EpisodeItem, its main source's channel id and
                    // start time are set on the fetched episode's main source, overriding the
                    // values from the detail response.
                    if (object instanceof EpisodeItem) {
                        ((TvEpisode) episode).getMainSource().setChannelId(((EpisodeItem) object).getMainSource().getChannelId());
                        ((TvEpisode) episode).getMainSource().setStartDateTime(((EpisodeItem) object).getMainSource().getStartDateTime());
                    }
                    return (T) episode;
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse EPISODE search result", e);
                    break;
                }

            case MOVIE:
                try {
                    CommonInfo movie = ItvJSONParser.parse(ItvTvMovieObject.class, edgeManager.getDetails(object));
                    if (epg != null) {
                        epg.setChannelForProgram(((MultipleSources) movie).getSources());
                    }
                    return (T) movie;
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse MOVIE search result", e);
                    break;
                }

            case SHOW:
                try {
                    CommonInfo show = ItvJSONParser.parse(ItvTvShowObject.class, edgeManager.getDetails(object));
                    if (epg != null) {
                        epg.setChannelForProgram(((MultipleSources) show).getSources());
                    }
                    return (T) show;
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
                    ItvLog.e(TAG, "Can't parse SHOW search result", e);
                    break;
                }

            default:
                // All other types are delegated to their type's default data manager, whose
                // exceptions pass straight to the caller.
                return object.getType().getDefaultDataManager().get(object);
        }
        return null;
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject json) {
        return null;
    }

    @Override
    public void cleanup() {

    }

    /**
     * Returns the first root of the given type, or null when none is registered. For example,
     * there is no DVR root when no recordings manager was given.
     */
    public ItvRootObject getByType(ItvObjectType type) {
        for (ItvRootObject object : rootObjects) {
            if (object.getType() == type) {
                return object;
            }
        }
        return null;
    }
}
