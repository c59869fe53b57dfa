package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * Episode title and number and season number of a content item, read from JSON, copied or
 * unparcelled. Numbers are -1 when unknown.
 */
public class EpisodicImpl implements EpisodicUnit, Parcelable {

    private String mEpisodeTitle;
    /**
     * The episode number is fixed at construction; only the title and season number can change
     * later.
     */
    private final int mEpisodeNumber;
    private int mSeasonNumber;

    public EpisodicImpl() {
        mEpisodeTitle = "";
        mEpisodeNumber = -1;
        mSeasonNumber = -1;
    }

    public EpisodicImpl(EpisodicUnit copy) {
        // copy must not be null.
        mEpisodeTitle = copy.getEpisodeTitle();
        mEpisodeNumber = copy.getEpisodeNumber();
        mSeasonNumber = copy.getSeasonNumber();
    }

    public EpisodicImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject json) {
        // Absent values give "" and -1, the same as the no-argument constructor.
        mEpisodeTitle = dataMapper.valueFor(parser, json, "Episodic.episode_title", "");
        mEpisodeNumber = dataMapper.valueFor(parser, json, "Episodic.episode_number", -1);
        mSeasonNumber = dataMapper.valueFor(parser, json, "Episodic.season_number", -1);
    }

    protected EpisodicImpl(Parcel in) {
        // Fields are read in the order writeToParcel writes them: title, episode number, season
        // number.
        mEpisodeTitle = in.readString();
        mEpisodeNumber = in.readInt();
        mSeasonNumber = in.readInt();
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    @Override
    public void setEpisodeTitle(String episodeTitle) {
        mEpisodeTitle = episodeTitle;
    }

    @Override
    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @Override
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    /**
     * Set when a recording learns its season from the season recording it belongs to.
     */
    public void setSeasonNumber(int seasonNumber) {
        mSeasonNumber = seasonNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEpisodeTitle);
        dest.writeInt(mEpisodeNumber);
        dest.writeInt(mSeasonNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EpisodicImpl> CREATOR = new Creator<EpisodicImpl>() {
        @Override
        public EpisodicImpl createFromParcel(Parcel in) {
            return new EpisodicImpl(in);
        }

        @Override
        public EpisodicImpl[] newArray(int size) {
            return new EpisodicImpl[size];
        }
    };
}
