/*
 * Represents one video-on-demand asset, such as an episode or a standalone title, by composing ten
 * unit objects that each hold one slice of its data, plus an optional app item for launching it in
 * another app. An instance is built in one of three ways: from a JSON response, through the shared
 * field map and two factories; as a copy of another asset; or from a Parcel. Most interface
 * methods read or replace a unit, or delegate to one. Episode navigation depends on season and
 * series links set from outside through setSeason and setSeries; without them the navigation
 * methods fail or return false.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvnProvider;
import com.vallenex.android.interfaces.TvnProviderUnit;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodAssetUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.TvnProviderImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodAssetImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ItvVodAssetObject extends ItvObject implements ParentallyRestrictedUnit, CommonInfo, VideoDetails, Purchasable, Playable, VodAsset, Parcelable,
        Genre, Credits, Episodic, TvnProvider {

    /**
     * A single static mapper shared by every instance; each unit implementation created in the
     * JSON constructor receives it and reads only the entries for its own unit.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> map) {

            // Each key is a unit name plus a field name, and the array lists the response key
            // names that field is read from; some fields list two names, for example "resource"
            // and "rentId".
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type", new String[]{"contentType"});

            map.put("CommonInfoUnit.uri", new String[]{"uri"});
            map.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            map.put("CommonInfoUnit.images", new String[]{"images", "image"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            map.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
            map.put("CommonInfoUnit.children", new String[]{"children"});
            // Reads the same "protocol" key as PlayableResource.resource_protocol, but the
            // transformation registered below turns it into a Boolean for the common-info unit.
            map.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            map.put("VideoDetailsUnit.year", new String[]{"releasedYear"});
            map.put("VideoDetailsUnit.duration", new String[]{"runtime"});
            map.put("VideoDetailsUnit.hd", new String[]{"hd"});
            map.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
            map.put("VideoDetailsUnit.trailer_uri", new String[]{"trailerUri"});

            map.put("PurchasableUnit.price", new String[]{"price"});
            // Purchase state has two sources: purchased reads the pair "resource", "rentId", while
            // purchased_browse reads "rentId" alone. Both are turned into Booleans below.
            map.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
            map.put("PurchasableUnit.purchased_browse", new String[]{"rentId"});
            map.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
            map.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
            // Purchasable and Playable both take their playable id from "contentId", the same key
            // as CommonInfoUnit.content_id, so all three ids agree for one response.
            map.put("PurchasableUnit.playable_id", new String[]{"contentId"});
            map.put("PurchasableUnit.purchase_proof_token", new String[]{"purchaseProofToken"});

            map.put("VodAssetUnit.series_uri", new String[]{"seriesURI"});
            map.put("VodAssetUnit.season_uri", new String[]{"seasonURI"});
            map.put("VodAssetUnit.series_title", new String[]{"seriesTitle"});
            map.put("VodAssetUnit.tvn_asset_id", new String[]{"tvnAssetId"});

            map.put("TvnProviderUnit.tvn_provider_id", new String[]{"tvnProviderId"});

            map.put("PlayableUnit.playable_id", new String[]{"contentId"});
            // The bookmark has two sources as well: bookmark_position reads "bookmarkPosition"
            // directly, while position reads the pair "resource", "bookmarkPosition".
            map.put("PlayableUnit.bookmark_position", new String[]{"bookmarkPosition"});
            map.put("PlayableUnit.position", new String[]{"resource", "bookmarkPosition"});
            map.put("PlayableUnit.analytics_object_id", new String[]{"resourceId"});
            map.put("PlayableUnit.trickplay_allowed", new String[]{"trickPlay"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            map.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});
            map.put("PlayableUnit.is_watched", new String[]{"isWatched"});
            map.put("PlayableUnit.end_credits_limit", new String[]{"endCreditsDuration"});

            map.put("Episodic.episode_title", new String[] {"episodeTitle"});
            map.put("Episodic.season_number", new String[] {"seasonNumber"});
            map.put("Episodic.episode_number", new String[] {"episodeNumber"});

            map.put("PlayableResource.playback_url", new String[] {"vsFile"});
            map.put("PlayableResource.resource_encrypted", new String[] {"encrypted"});
            map.put("PlayableResource.resource_encryption", new String[] {"encryption"});
            map.put("PlayableResource.resource_protocol", new String[] {"protocol"});
            map.put("PlayableResource.resource_playback_url", new String[] {"url"});

            // Replaces the raw protocol string with the answer from
            // PlayableResource.Protocol.isTechnicallyPlayable, so the common-info unit stores a
            // Boolean rather than a protocol name.
            setTransformation("CommonInfoUnit.technically_playable", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String value) {
                    return PlayableResource.Protocol.isTechnicallyPlayable(value);
                }
            });

            // A rent id counts as a purchase whenever it is non-empty: a rentId of "r1" becomes
            // true, and an empty string becomes false.
            setTransformation("PurchasableUnit.purchased", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String value) {
                    return !value.isEmpty();
                }
            });

            setTransformation("PurchasableUnit.purchased_browse", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String value) {
                    return !value.isEmpty();
                }
            });

        }

    };

    /**
     * The copy constructor passes null parser and JSON to the superclass and builds a fresh unit
     * from each of the source's ten units. The season and series links are not carried over, so
     * they stay null on the copy.
     */
    public ItvVodAssetObject(ItvVodAssetObject that) {
        super(null, null);

        mParental = new ParentallyRestrictedImpl(that.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(that.getCommonInfoUnit());
        mVideoDetails = new VideoDetailsImpl(that.getVideoDetailsUnit());
        mPurchasable = new PurchasableImpl(that.getPurchasableUnit());
        mPlayable = new PlayableImpl(that.getPlayableUnit());
        mVodAsset = new VodAssetImpl(that.getVodAssetUnit());
        mGenre = new GenreImpl(that.getGenreUnit());
        mCredits = new CreditsImpl(that.getCreditsUnit());
        mEpisodic = new EpisodicImpl(that.getEpisodicUnit());
        mTvnProvider = new TvnProviderImpl(that.getTvnProviderUnit());
        // Assigns the source's AppLibraryItem reference directly, so the copy and the source share
        // one app item.
        mAppForRedirection = that.getAppForRedirection();
    }

    /**
     * Parses every unit from the same response, then tries to match the asset to an installed app
     * through its provider id. That lookup runs inside the constructor.
     */
    public ItvVodAssetObject(ItvJSONParser<?> parser, JSONObject responseJSON) {
        super(parser, responseJSON);

        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, responseJSON);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, responseJSON);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, responseJSON);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, responseJSON);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, responseJSON);
        mVodAsset = new VodAssetImpl(RESP_MAPPER, parser, responseJSON);
        // Genre and credits are created by their factories, not through RESP_MAPPER, so the field
        // map has no entries for them.
        mGenre = GenreFactory.newUnit(parser, responseJSON);
        mCredits = CreditsFactory.newUnit(parser, responseJSON);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, responseJSON);
        mTvnProvider = new TvnProviderImpl(RESP_MAPPER, parser, responseJSON);

        // If there is no session data, the app lookup is skipped and mAppForRedirection stays
        // null.
        SessionDataManager sessionDataManager = ItvSession.getInstance().getSessionData();
        if (sessionDataManager != null) {
            try {
                // Waits on the apps root's paging promise through SyncAdapter to get the app list,
                // then picks an app by this asset's provider id. Because the mapper has already
                // filled the provider unit, getTvnProviderId has a value to match on.
                List appItemList = (List) new SyncAdapter<>(sessionDataManager.getAppsVodRoot().getPagingPromise()).get();
                mAppForRedirection = AppLibraryItem.getAppForVodLaunch(appItemList, getTvnProviderId());
            } catch (Exception e) {
                // Any failure in the lookup is only printed, and the asset is still built with no
                // redirect app, so hasThirdPartyAppMatch returns false.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the eleven parcelables in exactly the order writeToParcel writes them; changing either
     * order would put values into the wrong fields. The season and series links are not in the
     * parcel, so they are null after unparcelling.
     */
    protected ItvVodAssetObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mVodAsset = in.readParcelable(VodAssetImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
        mTvnProvider = in.readParcelable(TvnProviderImpl.class.getClassLoader());
        mAppForRedirection = in.readParcelable(AppLibraryItem.class.getClassLoader());
    }

    /**
     * True when the playable data has a resource with the APP protocol, found by the lookup with
     * the argument 3.
     */
    public boolean hasAppProtocolResource() {
        return getPlayableResource(PlayableResource.Protocol.APP, 3) != null;
    }

    /**
     * True only when the JSON constructor found an app for this provider, or when the value came
     * through a copy or a parcel.
     */
    public boolean hasThirdPartyAppMatch() {
        return mAppForRedirection != null;
    }

    /**
     * The app matched to this asset's provider id; it is null when no app matched, when there was
     * no session data, or when the lookup failed.
     */
    private AppLibraryItem mAppForRedirection;

    public AppLibraryItem getAppForRedirection() {
        return mAppForRedirection;
    }
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private PurchasableUnit mPurchasable;
    private PlayableUnit mPlayable;
    private VodAssetUnit mVodAsset;
    private GenreUnit mGenre;
    private CreditsUnit mCredits;
    private EpisodicUnit mEpisodic;
    private TvnProviderUnit mTvnProvider;

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        mVideoDetails = unit;

    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public Playable clone() {
        // Returns a new ItvPlayableObject built from this asset, not another ItvVodAssetObject.
        return new ItvPlayableObject(this);
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // A matched third-party app makes the asset playable on its own. Otherwise the answer
        // depends on purchase state: a purchased asset uses the playable unit's resources, and an
        // unpurchased one uses the common-info protocol flag. For example, with no app match and
        // isPurchased() false, an asset whose common-info protocol maps to false returns false.
        return hasThirdPartyAppMatch() || (isPurchased() ? mPlayable.isTechnicallyPlayable() : mCommonInfo.isTechnicallyPlayable());
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        mCredits = unit;

    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    public static final Parcelable.Creator<ItvVodAssetObject> CREATOR = new Parcelable.Creator<ItvVodAssetObject>() {
        @Override
        public ItvVodAssetObject createFromParcel(Parcel in) {
            return new ItvVodAssetObject(in);
        }

        @Override
        public ItvVodAssetObject[] newArray(int size) {
            return new ItvVodAssetObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order, one entry per unit followed
     * by the app item.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mVodAsset, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mTvnProvider, flags);
        dest.writeParcelable(mAppForRedirection, flags);
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        mPlayable = unit;

    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        mParental = unit;
    }

    @Override
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit unit) {
        mPurchasable = unit;
    }

    @Override
    public String getPlayableId() {
        // Delegates to the playable unit, so this throws a NullPointerException if that unit has
        // been set to null; getDuration behaves the same way with the video-details unit.
        return mPlayable.getPlayableId();
    }

    @Override
    public VodAssetUnit getVodAssetUnit() {
        return mVodAsset;
    }

    @Override
    public void setVodAssetUnit(VodAssetUnit unit) {
        mVodAsset = unit;

    }

    @Override
    public TvnProviderUnit getTvnProviderUnit() {
        return mTvnProvider;
    }

    @Override
    public void setTvnProviderUnit(TvnProviderUnit unit) {
        mTvnProvider = unit;
    }

    @Override
    public int getDuration() {
        return mVideoDetails.getDuration();
    }

    @Override
    protected String getUniqueId() {
        // The asset's uri serves as its identity in the superclass.
        return getUri();
    }

    @Override
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit unit) {
        mEpisodic = unit;
    }

    /**
     * Links to the containing season and series. They are set only through the setters below and
     * are read by every navigation method.
     */
    private ItvVodSeasonObject mSeason;
    private ItvVodSeriesObject mSeries;

    /**
     * You can use this method and set the specific season object to connect this episode to season.
     *
     * @param season
     */
    public void setSeason(ItvVodSeasonObject season) {
        mSeason = season;
    }

    /**
     * You can use this method to get the specific season object to which this episode belongs.
     *
     * @return the specific ItvVodSeasonObject object
     */
    public ItvVodSeasonObject getSeason() {
        return mSeason;
    }

    /**
     * You can use this method and set the specific series object to connect this episode to series.
     *
     * @param series
     */
    public void setSeries(ItvVodSeriesObject series) {
        mSeries = series;
    }

    /**
     * You can use this method to get the specific series object to which this episode belongs.
     *
     * @return the specific ItvVodSeriesObject object.
     */
    public ItvVodSeriesObject getSeries() {
        return mSeries;
    }

    @Override
    public String getEpisodeTitle() {
        // Falls back to the main title when the episode title is null or empty.
        return TextUtils.isEmpty(mEpisodic.getEpisodeTitle()) ? getTitle() : mEpisodic.getEpisodeTitle();
    }

    /**
     * Returns a promise with ItvVodAssetObject at the given offset from the current one.
     * @param offset specify offset (example: -1 will be a previous item)
     * @return Promise with an object at the given offset
     */
    public Promise<ItvVodAssetObject> getAdjacentEpisode(final int offset) {
        // Problems are reported as failed promises rather than thrown: an asset with no season, or
        // one missing from its season's list, gets an IllegalStateException.
        ItvVodSeasonObject season = getSeason();
        if (season == null) {
            return Promise.forError(new IllegalStateException("VOD asset does not have season!"));
        }
        // indexOf uses equals, so the match depends on how the superclass defines equality.
        int currentIndex = season.getEpisodeList().indexOf(this);
        if (currentIndex == -1) {
            return Promise.forError(new IllegalStateException("VOD not found in the season!"));
        }
        return getAdjacentEpisode(offset, currentIndex, season);
    }

    private Promise<ItvVodAssetObject> getAdjacentEpisode(final int offset, final int currentIndex, ItvVodSeasonObject currentSeason) {
        List<ItvVodAssetObject> episodeList = currentSeason.getEpisodeList();
        // Within the same season the target index is simply current plus offset. For example,
        // index 2 with offset -1 targets index 1, which is returned at once.
        int targetIndex = currentIndex + offset;
        if (targetIndex >= 0 && targetIndex < episodeList.size()) {
            return Promise.forValue(episodeList.get(targetIndex));
        }

        // check the episode is from the other season.
        ItvVodSeriesObject series = getSeries();
        if (series == null) {
            return Promise.forError(new IllegalStateException("VOD asset does not have series!"));
        }
        List<ItvVodSeasonObject> seasonList = series.getSeasonsList();
        int seasonIndex = seasonList.indexOf(currentSeason);
        if (seasonIndex == -1) {
            return Promise.forError(new IllegalStateException("VOD season not found in the series!"));
        }

        // get the episode from season at the next/prev index
        int targetSeasonIndex = seasonIndex + (offset >= 0 ? 1 : -1);
        if (targetSeasonIndex >= 0 && targetSeasonIndex < seasonList.size()) {
            ItvVodSeasonObject targetSeason = seasonList.get(targetSeasonIndex);

            // Fetches full info for the neighbouring season before searching it, so its episode
            // list is filled in, then continues the search in that season.
            return ItvSession.getInstance().getEdgeManager().promiseGetInfo(targetSeason)
                    .also(info -> {
                        ItvVodSeasonObject season = (ItvVodSeasonObject) info;
                        // Going forward, the call restarts at index 0 with the overflow past the
                        // end. With 5 episodes, index 3 and offset 3 give a target of 6, which
                        // becomes offset 1 and the second episode of the next season. Going back,
                        // the call starts at the new season's size. From index 0 with offset -2
                        // and a previous season of 4 episodes, the new target is 4 + (-2) = 2.
                        return offset >= 0
                                ? getAdjacentEpisode(targetIndex - episodeList.size(), 0, season)
                                : getAdjacentEpisode(targetIndex, season.getEpisodeList().size(), season);
                    });
        }

        // This is reached when the neighbouring season index falls outside the series. The message
        // includes the offset, the current index and the season index for diagnosis.
        return Promise.forError(new IndexOutOfBoundsException(String.format(Locale.ROOT,
                                            "Offset (%d) is out of range for (currentIndex: %d) (seasonIndex: %d)!",
                                                                offset, currentIndex, seasonIndex)));
    }

    /**
     * True when an earlier episode exists in this season, or when this is the first episode and
     * its season is not the first in the series. It does not check whether the earlier season has
     * any episodes.
     */
    public boolean hasPrevEpisode() {
        ItvVodSeasonObject currentSeason = getSeason();
        if (currentSeason != null) {
            int prevIndex = currentSeason.getEpisodeList().indexOf(this);
            if(prevIndex > -1) {
                if(prevIndex > 0) {
                    return true;
                } else {
                    ItvVodSeriesObject series = getSeries();
                    if (series != null) {
                        int prevSeasonIndex = series.getSeasonsList().indexOf(currentSeason);
                        if (prevSeasonIndex > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean hasNextEpisode() {
        ItvVodSeasonObject currentSeason = getSeason();
        if (currentSeason != null) {
            List<ItvVodAssetObject> episodesList = currentSeason.getEpisodeList();
            int prevIndex = episodesList.indexOf(this);
            if (prevIndex > -1) {
                // True while this is not the last episode in its season's list.
                if(prevIndex < episodesList.size() - 1) {
                    return true;
                } else {
                    ItvVodSeriesObject series = getSeries();
                    if (series != null) {
                        List<ItvVodSeasonObject> seasonsList = series.getSeasonsList();
                        int nextSeasonIndex = seasonsList.indexOf(currentSeason);
                        // For the last episode, compares the season's position in the series with
                        // the last season index. It returns true when the season is not last; it
                        // does not check whether the next season has any episodes.
                        if (nextSeasonIndex < seasonsList.size() - 1) {
                            return true;
                        }
                    }
                }
            } else {
                // Logs the title when the asset is missing from its own season's list, and the
                // method then returns false.
                ItvLog.d(ItvVodAssetObject.class.getSimpleName(), "EPISODES: this is not in season episode list: " + getTitle());
            }
        }
        return false;
    }
}
