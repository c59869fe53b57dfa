package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvSeasonUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The episodes of a live TV season, parsed from its JSON (episodes.episode[]) or unparcelled.
 */
public class TvSeasonImpl implements TvSeasonUnit, Parcelable {

    /**
     * Every element is an ItvTvEpisodeItemObject when the array comes from JSON or a parcel;
     * writeToParcel casts each one to that class.
     */
    private final EpisodeItem[] mEpisodes;

    public TvSeasonImpl(TvSeasonUnit copy) {
        // Keeps the array reference the source returns; no copy is made here. Elements of other
        // EpisodeItem types make writeToParcel fail on its cast.
        mEpisodes = copy.getEpisodes();
    }

    public TvSeasonImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject json) {
        // A missing key yields the mapper's default array, so a season without episodes parses to
        // an empty array.
        JSONArray episodes = dataMapper.valueFor(parser, json, "TvSeasonUnit.episodes", ResponseDataMapper.DEFAULT_JSON_ARRAY);
        mEpisodes = new ItvList<EpisodeItem>()
                .parseFromJSONArray(episodes, ItvTvEpisodeItemObject.class, ItvList.NO_IGNORE_TYPES)
                .toCastArray(ItvTvEpisodeItemObject.class);
    }

    protected TvSeasonImpl(Parcel in) {
        // Reads with the episode CREATOR, the counterpart of writeTypedArray in writeToParcel.
        mEpisodes = in.createTypedArray(ItvTvEpisodeItemObject.CREATOR);
    }

    @Override
    public EpisodeItem[] getEpisodes() {
        return mEpisodes;
    }

    @Override
    public int indexOfEpisode(int seasonEpNumber) {
        // Linear scan: the first episode with the number wins when numbers repeat; -1 when none
        // matches or the array is empty.
        for (int i = 0; i < mEpisodes.length; i++) {
            if (mEpisodes[i].getNumber() == seasonEpNumber) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Precondition: every episode is an ItvTvEpisodeItemObject, otherwise the cast throws
        // ClassCastException.
        ItvTvEpisodeItemObject[] episodes = new ItvTvEpisodeItemObject[mEpisodes.length];
        for (int i = 0; i < mEpisodes.length; i++) {
            episodes[i] = (ItvTvEpisodeItemObject) mEpisodes[i];
        }
        dest.writeTypedArray(episodes, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TvSeasonImpl> CREATOR = new Creator<TvSeasonImpl>() {
        @Override
        public TvSeasonImpl createFromParcel(Parcel in) {
            return new TvSeasonImpl(in);
        }

        @Override
        public TvSeasonImpl[] newArray(int size) {
            return new TvSeasonImpl[size];
        }
    };
}
