package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * The full details of a live TV movie (MOVIE's default class), as returned by its item URI; read
 * like the browse object, with its sources, credits and genres.
 */
public class ItvTvMovieDetailsObject extends ItvTvMovieObject {

    /**
     * All parsing is inherited; the class only marks the details type.
     */
    public ItvTvMovieDetailsObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    /**
     * Used by CREATOR; reads the same fields the parent writes.
     */
    protected ItvTvMovieDetailsObject(Parcel in) {
        super(in);
    }

    /**
     * Each subclass needs its own CREATOR so that unparcelling rebuilds this class rather than
     * ItvTvMovieObject, which would lose the type.
     */
    public static final Parcelable.Creator<ItvTvMovieDetailsObject> CREATOR = new Parcelable.Creator<ItvTvMovieDetailsObject>() {
        @Override
        public ItvTvMovieDetailsObject createFromParcel(Parcel in) {
            return new ItvTvMovieDetailsObject(in);
        }

        @Override
        public ItvTvMovieDetailsObject[] newArray(int size) {
            return new ItvTvMovieDetailsObject[size];
        }
    };
}
