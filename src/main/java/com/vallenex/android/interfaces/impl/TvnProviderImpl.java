package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvnProviderUnit;

import org.json.JSONObject;

/**
 * The provider id of a VOD asset, read from JSON, copied or unparcelled; empty when none.
 */
public class TvnProviderImpl implements TvnProviderUnit, Parcelable {

    private final String mTvnProviderId;

    public TvnProviderImpl(TvnProviderUnit copy) {
        mTvnProviderId = copy.getTvnProviderId();
    }

    public TvnProviderImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject json) {
        // A missing key yields "", so getTvnProviderId never returns null for a parsed object.
        mTvnProviderId = dataMapper.valueFor(parser, json, "TvnProviderUnit.tvn_provider_id", "");
    }

    protected TvnProviderImpl(Parcel in) {
        // The parcel holds only this string; reading must mirror writeToParcel.
        mTvnProviderId = in.readString();
    }

    @Override
    public String getTvnProviderId() {
        return mTvnProviderId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTvnProviderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TvnProviderImpl> CREATOR = new Creator<TvnProviderImpl>() {
        @Override
        public TvnProviderImpl createFromParcel(Parcel in) {
            return new TvnProviderImpl(in);
        }

        @Override
        public TvnProviderImpl[] newArray(int size) {
            return new TvnProviderImpl[size];
        }
    };
}
