package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.GenreImpl;

import org.json.JSONObject;

/**
 * A live TV series (type SERIES); its children are its seasons. Series recordings are scheduled
 * on its content id.
 */
public class ItvSeriesObject extends ItvParentObject implements Genre {

    private GenreUnit mGenre;

    public ItvSeriesObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    @Override
    protected void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mGenre = GenreFactory.newUnit(parser, json);
    }

    protected ItvSeriesObject(Parcel in) {
        super(in);
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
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
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mGenre, flags);
    }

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
