/*
 * Describes a TV asset's links to its series, season and metadata, built from a copy, from a JSON
 * object through a ResponseDataMapper, or from a Parcel. The JSON constructor builds a season
 * object from the season URI and, when the session's PPV controller is enabled, rewrites that URI
 * to the pay-per-view endpoint. getMetadataObject later creates an episode or movie object from
 * the metadata id on demand, choosing episode whenever a season object exists. The Parcel
 * constructor mirrors the order used by writeToParcel.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAssetUnit;

import org.json.JSONObject;

public class TvAssetImpl implements TvAssetUnit, Parcelable {
    private final String mSeriesId;
    private final CommonInfo mSeasonObject;
    private String mMetadataId;
    /**
     * Null after the JSON constructor; filled by the copy or Parcel constructor, or built lazily
     * in getMetadataObject and kept for later calls.
     */
    private CommonInfo mMetadataObject;
    private final boolean mNdvrEnabled;

    /**
     * Path fragments matched inside the season URI to swap a plain season or episode endpoint for
     * its pay-per-view variant.
     */
    private static String WS_API_ITEM_SEASON = "/api/content/item/season/";
    private static String WS_API_ITEM_SEASON_PPV = "/api/content/item/season_ppv/";
    private static String WS_API_ITEM_EPISODE = "/api/content/item/episode/";
    private static String WS_API_ITEM_EPISODE_PPV = "/api/content/item/episode_ppv/";

    /**
     * The metadata id is copied from the source's program id, so a copy whose source had no
     * metadata object builds one later with that id.
     */
    public TvAssetImpl(TvAssetUnit copy) {
        mSeriesId = copy.getSeriesId();
        mSeasonObject = copy.getSeasonObject();
        mMetadataId = copy.getProgramId();
        mMetadataObject = copy.getMetadataObject();
        mNdvrEnabled = copy.isNdvrEnabled();
    }

    public TvAssetImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject object) {
        boolean episodic = dataMapper.valueFor(parser, object, "TvAssetUnit.episodic", false);
        // Non-episodic assets always get an empty series id, whatever the JSON holds.
        if (episodic) {
            mSeriesId = dataMapper.valueFor(parser, object, "TvAssetUnit.series_id" ,"");
        } else {
            mSeriesId = "";
        }

        String seasonUri = dataMapper.valueFor(parser, object, "TvAssetUnit.season_uri", "");
        // An empty season URI, which is also the default when the key is missing, leaves no season
        // object; that null later makes getMetadataObject build a movie rather than an episode.
        if (!seasonUri.isEmpty()) {
            mSeasonObject = new ItvCommonObject(ItvObjectType.SEASON);

            // Only one rewrite applies, and the episode fragment is checked only when the season
            // fragment is absent. With PPV enabled, "/api/content/item/season/12" becomes
            // "/api/content/item/season_ppv/12"; with PPV disabled the URI is kept unchanged.
            if (seasonUri.contains(WS_API_ITEM_SEASON) && ItvSession.getInstance().getPpvController().isPpvEnabled()) {
                seasonUri = seasonUri.replace(WS_API_ITEM_SEASON, WS_API_ITEM_SEASON_PPV);
            } else if (seasonUri.contains(WS_API_ITEM_EPISODE) && ItvSession.getInstance().getPpvController().isPpvEnabled()) {
                seasonUri = seasonUri.replace(WS_API_ITEM_EPISODE, WS_API_ITEM_EPISODE_PPV);
            }

            mSeasonObject.setUri(seasonUri);
        } else {
            mSeasonObject = null;
        }

        // Unlike the other flags here, nDVR defaults to true when the key is missing.
        mNdvrEnabled = dataMapper.valueFor(parser, object, "TvAssetUnit.ndvr_enabled", true);
        mMetadataId = dataMapper.valueFor(parser, object, "TvAssetUnit.metadata_id", "");
    }

    protected TvAssetImpl(Parcel in) {
        mSeriesId = in.readString();
        // Parcel.readParcelable returns null when null was written, so an asset without a season
        // round-trips with a null season object.
        mSeasonObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mMetadataId = in.readString();
        mMetadataObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mNdvrEnabled = in.readByte() != 0;
    }

    @Override public String getSeriesId() { return mSeriesId; }
    @Override public CommonInfo getSeasonObject() { return mSeasonObject; }
    @Override public boolean isNdvrEnabled() { return mNdvrEnabled; }

    /**
     * Lazily builds the metadata object from the metadata id when {@link ItvEdgeManager#getApiLevel()} is at least 4.
     */
    @Override
    public CommonInfo getMetadataObject() {
        // Below API level 4 nothing is built or cached, so a null result can change on a later
        // call. Example: with a season object and metadata id "77", the result is an EPISODE
        // object with URI "/api/content/item/episode/77".
        if (mMetadataObject == null && ItvEdgeManager.getApiLevel() >= 4) {
            if (mSeasonObject != null) {
                mMetadataObject = new ItvCommonObject(ItvObjectType.EPISODE);
                mMetadataObject.setUri("/api/content/item/episode/" + mMetadataId);
            } else {
                mMetadataObject = new ItvCommonObject(ItvObjectType.MOVIE);
                mMetadataObject.setUri("/api/content/item/movie/" + mMetadataId);
            }
        }
        return mMetadataObject;
    }

    @Override
    public String getProgramId() {
        return mMetadataId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSeriesId);
        dest.writeParcelable(mSeasonObject, flags);
        dest.writeString(mMetadataId);
        // The metadata object is written in its current state; if it was never built, null is
        // parcelled and the receiver can still build it from the parcelled id.
        dest.writeParcelable(mMetadataObject, flags);
        dest.writeByte((byte) (mNdvrEnabled ? 1 : 0)); }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<TvAssetImpl> CREATOR = new Creator<TvAssetImpl>() {
        @Override
        public TvAssetImpl createFromParcel(Parcel in) {
            return new TvAssetImpl(in);
        }

        @Override
        public TvAssetImpl[] newArray(int size) {
            return new TvAssetImpl[size];
        }
    };
}
