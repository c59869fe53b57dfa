package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * The full details of a live TV show (SHOW's default class): like a movie, a title with the
 * programs it can be watched from.
 */
public class ItvTvShowObject extends ItvTvMovieObject {

    /**
     * A show's details are read exactly like a movie's details.
     */
    public ItvTvShowObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvTvShowObject(Parcel in) {
        super(in);
    }

    /**
     * Without its own CREATOR, a parcelled show would come back as its parent class.
     */
    public static final Parcelable.Creator<ItvTvShowObject> CREATOR = new Parcelable.Creator<ItvTvShowObject>() {
        @Override
        public ItvTvShowObject createFromParcel(Parcel in) {
            return new ItvTvShowObject(in);
        }

        @Override
        public ItvTvShowObject[] newArray(int size) {
            return new ItvTvShowObject[size];
        }
    };
}
