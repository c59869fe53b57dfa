package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * A live TV show as listed in browse and search results (SHOW's browse class); its details are an
 * {@link ItvTvShowObject}.
 */
public class ItvTvShowItemObject extends ItvTvMovieItemObject {

    /**
     * Parsed exactly like a movie item, since a listed show has the same browse fields.
     */
    public ItvTvShowItemObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    public ItvTvShowItemObject(Parcel in) {
        super(in);
    }

    /**
     * Its own CREATOR keeps the show type when a listed show is parcelled and unparcelled.
     */
    public static final Parcelable.Creator<ItvTvShowItemObject> CREATOR = new Parcelable.Creator<ItvTvShowItemObject>() {
        @Override
        public ItvTvShowItemObject createFromParcel(Parcel in) {
            return new ItvTvShowItemObject(in);
        }

        @Override
        public ItvTvShowItemObject[] newArray(int size) {
            return new ItvTvShowItemObject[size];
        }
    };
}
