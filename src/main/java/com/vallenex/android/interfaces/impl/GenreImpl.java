package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.GenreUnit;

/**
 * The genres of a content item as one string; {@link com.vallenex.android.backoffice.GenreFactory}
 * fills it from JSON.
 */
public class GenreImpl implements GenreUnit, Parcelable {

    private String mGenre = "";

    public GenreImpl() {
    }

    public GenreImpl(GenreUnit copy) {
        // A null copy gives an empty genre rather than a null field.
        mGenre = copy != null ? copy.getGenre() : "";
    }

    protected GenreImpl(Parcel in) {
        // A genre written as null comes back null.
        mGenre = in.readString();
    }

    @Override
    public String getGenre() {
        return mGenre;
    }

    @Override
    public void setGenre(String genre) {
        // Null is stored as "", so getGenre does not return null after this setter.
        mGenre = genre != null ? genre : "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGenre);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GenreImpl> CREATOR = new Creator<GenreImpl>() {
        @Override
        public GenreImpl createFromParcel(Parcel in) {
            return new GenreImpl(in);
        }

        @Override
        public GenreImpl[] newArray(int size) {
            return new GenreImpl[size];
        }
    };
}
