/*
 * Classifies the program's content objects into types and attaches lookups to each type: a browse
 * class fixed per constant, the session data manager that serves it, a default detail class, and
 * three yes/no hints for image queries and TV grouping. Strings from outside are turned into
 * constants through valueOfOpt, which falls back to GENERIC instead of throwing. Each lookup is a
 * switch over the constant. A newly added constant therefore gets no manager, a null default class
 * and false for every hint until it is added to the matching switch cases.
 */
package com.vallenex.android.constants;

import android.text.TextUtils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCategoryObject;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvRating;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvSeriesObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieDetailsObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowItemObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodBundleObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.remotescheduler.ScheduleBrowse;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SeasonRecordingDetails;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.utils.ItvLog;

/**
 * Types of Itv objects
 *
 */
public enum ItvObjectType {
    USER_ACCOUNT(ItvCommonObject.class),
    GENERIC,
    VOD(ItvCategoryObject.class),
    LIVE_TV,
    LIVE_CHANNEL,
    RECORDING,
    TV_SCHEDULE(ItvProgramObject.class),
    SEASON(ItvTvSeasonItemObject.class),
    EPISODE(ItvTvEpisodeItemObject.class),
    MOVIE(ItvTvMovieObject.class),
    SHOW(ItvTvShowItemObject.class),
    TV_CHANNEL(ItvChannelObject.class),
    ASSET(ItvVodAssetObject.class),
    CATEGORY(ItvCategoryObject.class),
    BUNDLE, TRAILER,
    DVR,
    FAVORITES,
    RECOMMENDATION(ItvCategoryObject.class),
    VOD_SERIES(ItvVodSeriesObject.class),
    VOD_SEASON(ItvVodSeasonObject.class),
    APP_LIBRARY_ITEM,
    SERIES_SCHEDULE(ScheduleBrowse.class),
    SINGLE_SCHEDULE(ScheduleBrowse.class),
    SEASON_RECORDING(SeasonRecording.class),
    SINGLE_RECORDING(SingleRecording.class),
    SERIES,
    MOVIE_RATING(ItvRating.class),
    TV_RATING(ItvRating.class),
    ;

    private static final String TAG = ItvObjectType.class.getSimpleName();

    /**
     * Set once per constant by the constructor; constants declared without an argument, such as
     * GENERIC, LIVE_TV or BUNDLE, get ItvCommonObject. It can differ from getDefaultClass: for
     * example EPISODE browses with ItvTvEpisodeItemObject but defaults to ItvTvEpisodeObject.
     */
    public final Class<?> browseClass;

    /**
     * Safely convert a string to the enumeration ItvObjectType. In case of a failed conversion,
     * ItvObjectType.GENERIC will be returned
     *
     * @param typeStr String representation of the object type
     * @return corresponding ItvObjectType, GENERIC in case of a failed conversion
     */
    public static ItvObjectType valueOfOpt(String typeStr) {
        // Null and empty strings skip valueOf and go straight to GENERIC without a log entry.
        // valueOf matches the exact constant name, so "asset" fails, is logged at debug level and
        // also yields GENERIC, while "ASSET" yields ASSET.
        try {
            if (!TextUtils.isEmpty(typeStr))
                return valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            ItvLog.d(TAG, e.toString());
        }

        // return generic type by default
        return ItvObjectType.GENERIC;
    }

    /**
     * Used by the constants listed without a class argument.
     */
    ItvObjectType() {
        browseClass = ItvCommonObject.class;
    }

    ItvObjectType(Class<?> browseClass) {
        this.browseClass = browseClass;
    }


    /**
     * Gets the data manager responsible for this type
     * @return the data manager of the current session
     * @throws InstantiationException if there is no manager for this type
     */
    public AbsDataManager getDefaultDataManager() throws InstantiationException {
        ItvSession session = ItvSession.getInstance();
        // Stays null for any type not named in the switch below, for example GENERIC, VOD, LIVE_TV
        // or RECOMMENDATION, and also when the chosen session getter returns null; both cases end
        // in the exception thrown after the switch.
        AbsDataManager manager = null;
        switch (this) {
            case ASSET:
            case BUNDLE:
            case TRAILER:
            case CATEGORY:
            case VOD_SERIES:
            case VOD_SEASON:
                manager = session.getVodCategoriesManager();
                break;
            case TV_CHANNEL:
            case TV_SCHEDULE:
                manager = session.getEpg();
                break;
            // SearchManager is responsible for Show/Episode/Season but not Series
            case EPISODE:
            case MOVIE:
            case SEASON:
            case SHOW:
                manager = session.getSearchManager();
                break;

            case SERIES_SCHEDULE:
            case SINGLE_SCHEDULE:
            case SEASON_RECORDING:
            case SINGLE_RECORDING:
                manager = session.getRecordings_v3();
                break;
            // SERIES is the only type served by getAnyManager, unlike SEASON and SHOW, which go to
            // the search manager.
            case SERIES:
                manager = session.getAnyManager();
                break;
        }
        // Callers get a checked exception rather than a null manager, so every caller must handle
        // InstantiationException.
        if (manager == null) throw new InstantiationException("Manager not instantiated for type " + this);
        return manager;

    }

    /**
     * Types without a case, such as GENERIC, VOD, FAVORITES, RECOMMENDATION or the two rating
     * types, fall through to null, so callers must check the result.
     */
    public Class<?> getDefaultClass() {
        switch (this) {
            case ASSET:
                return ItvVodAssetObject.class;
            case BUNDLE:
                return ItvVodBundleObject.class;
            case CATEGORY:
                return ItvCategoryObject.class;
            case VOD_SERIES:
                return ItvVodSeriesObject.class;
            case VOD_SEASON:
                return ItvVodSeasonObject.class;
            case EPISODE:
                return ItvTvEpisodeObject.class;
            case MOVIE:
                return ItvTvMovieDetailsObject.class;
            case SEASON:
                return ItvTvSeasonObject.class;
            case SHOW:
                return ItvTvShowObject.class;
            case TV_CHANNEL:
                return ItvChannelObject.class;
            case TV_SCHEDULE:
                return ItvTvAssetObject.class;
            // Both schedule types default to ScheduleBrowse, the same class they use for browsing.
            case SERIES_SCHEDULE:
                return ScheduleBrowse.class;
            case SINGLE_SCHEDULE:
                return ScheduleBrowse.class;
            // Recordings default to their details classes, while browseClass holds SeasonRecording
            // or SingleRecording.
            case SEASON_RECORDING:
                return SeasonRecordingDetails.class;
            case SINGLE_RECORDING:
                return SingleRecordingDetails.class;
            case TRAILER:
                return ItvTrailerObject.class;
            case SERIES:
                return ItvSeriesObject.class;
        }
        return null;
    }

    /**
     * Gets Boolean condition for the request - true or false based on ItvObjectType
     * @return hint parameter needed for the query image
     */
    public boolean isStackOfPosters() {
        // True for six grouped types: VOD series and seasons, TV seasons and series, series
        // schedules and season recordings. Every other type, including EPISODE and ASSET, returns
        // false.
        switch (this) {
            case VOD_SERIES:
            case VOD_SEASON:
            case SEASON:
            case SERIES_SCHEDULE:
            case SEASON_RECORDING:
            case SERIES:
                return true;
        }
        return false;
    }

    /**
     * Gets Boolean condition for the request - true or false based on ItvObjectType
     * @return hint parameter needed for the query image
     */
    public boolean useImageTags() {
        // Only ASSET, VOD_SERIES and VOD_SEASON return true; TV types such as SEASON or SERIES
        // return false even though isStackOfPosters is true for them.
        switch (this) {
            case ASSET:
            case VOD_SERIES:
            case VOD_SEASON:
                return true;
        }
        return false;
    }

    /**
     *
     * @return true if this is one of the TV related types
     */
    public boolean isTVObject() {
        // EPISODE, MOVIE and SHOW are not in this list and return false, although SEASON and
        // SERIES return true.
        switch (this) {
            case SEASON:
            case LIVE_TV:
            case TV_CHANNEL:
            case TV_SCHEDULE:
            case SERIES_SCHEDULE:
            case SINGLE_SCHEDULE:
            case SEASON_RECORDING:
            case SINGLE_RECORDING:
            case SERIES:
                return true;
        }
        return false;
    }

}
