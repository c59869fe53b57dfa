package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import org.json.JSONObject;

/**
 * A live TV series (type SERIES); its children are its seasons. Series recordings are scheduled
 * on its content id, and a series schedule's details page shows it, as video details.
 */
public class ItvSeriesObject extends ItvParentObject implements VideoDetails {

    private GenreUnit mGenre;
    private CreditsUnit mCredits;
    private VideoDetailsUnit mVideoDetails;

    public ItvSeriesObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    @Override
    protected void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        // Base fields are parsed first; the three units are then built from the same JSON.
        super.parse(parser, json, mapper);
        mGenre = GenreFactory.newUnit(parser, json);
        mCredits = CreditsFactory.newUnit(parser, json);
        mVideoDetails = new VideoDetailsImpl(mapper, parser, json);
    }

    protected ItvSeriesObject(Parcel in) {
        // Reads in the order writeToParcel writes: base fields, then genre, credits and video
        // details; both must change together.
        super(in);
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit genreUnit) {
        mGenre = genreUnit;
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit creditsUnit) {
        mCredits = creditsUnit;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetailsUnit) {
        mVideoDetails = videoDetailsUnit;
    }

    @Override
    public int getDuration() {
        // Needs the video-details unit; parse and the parcel constructor set it, but
        // setVideoDetailsUnit(null) would make this throw.
        return mVideoDetails.getDuration();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, as the parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mVideoDetails, flags);
    }

    /**
     * Parcelable needs a CREATOR on each concrete class; this one builds ItvSeriesObject, not the
     * parent type.
     */
    public static final Parcelable.Creator<ItvSeriesObject> CREATOR = new Parcelable.Creator<ItvSeriesObject>() {
        @Override
        public ItvSeriesObject createFromParcel(Parcel in) {
            return new ItvSeriesObject(in);
        }

        @Override
        public ItvSeriesObject[] newArray(int size) {
            return new ItvSeriesObject[size];
        }
    };
}
