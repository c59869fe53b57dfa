package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannelUnit;

import org.json.JSONObject;

/**
 * Id, number, call sign, type and rules of a tv channel, read from JSON, copied or unparcelled.
 */
public class TvChannelImpl implements TvChannelUnit, Parcelable {

    private final int mChannelId;
    private final int mNumber;
    private final String mDotNumber;
    private final String mCallSign;
    private final ChannelType mChannelType;
    private final boolean mCatchupEnabled;
    private final boolean mNdvrEnabled;

    /**
     * copy must not be null.
     */
    public TvChannelImpl(TvChannelUnit copy) {
        mChannelId = copy.getChannelId();
        // The copy's getChannelNumber may already have fallen back to the plain number, so
        // mDotNumber can hold it as text, e.g. "7".
        mNumber = copy.getChannelIntNumber();
        mDotNumber = copy.getChannelNumber();
        mCallSign = copy.getCallSign();
        mChannelType = copy.getChannelType();
        mCatchupEnabled = copy.isCatchupEnabled();
        mNdvrEnabled = copy.isNDVREnabled();
    }

    public TvChannelImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject json) {
        // An absent id or number becomes -1; getChannelNumber then shows "".
        mChannelId = dataMapper.valueFor(parser, json, "TvChannelUnit.channel_id", -1);
        mNumber = dataMapper.valueFor(parser, json, "TvChannelUnit.channel_number", -1);
        // the number as shown, e.g. "7.1"; absent or empty: the plain number is shown
        mDotNumber = dataMapper.valueFor(parser, json, "TvChannelUnit.channel_dot_number", "");
        mCallSign = dataMapper.valueFor(parser, json, "TvChannelUnit.call_sign", "");
        // An absent type defaults to LIVE, and an unrecognised string becomes UNKNOWN.
        mChannelType = ChannelType.from(dataMapper.valueFor(parser, json, "TvChannelUnit.channel_type", "LIVE"));
        mCatchupEnabled = dataMapper.valueFor(parser, json, "TvChannelUnit.catchup_enabled", false);
        mNdvrEnabled = dataMapper.valueFor(parser, json, "TvChannelUnit.ndvr_enabled", false);
    }

    protected TvChannelImpl(Parcel in) {
        mChannelId = in.readInt();
        mNumber = in.readInt();
        mDotNumber = in.readString();
        mCallSign = in.readString();
        // ChannelType travels by ordinal, so reordering its constants breaks reading existing
        // parcels.
        mChannelType = ChannelType.values()[in.readInt()];
        mCatchupEnabled = in.readByte() != 0;
        mNdvrEnabled = in.readByte() != 0;
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }

    @Override
    public String getChannelNumber() {
        // The dot number wins when it is set, e.g. "7.1". Otherwise 7 gives "7" and -1 gives "".
        if (mDotNumber != null && !mDotNumber.isEmpty()) {
            return mDotNumber;
        }
        return mNumber >= 0 ? String.valueOf(mNumber) : "";
    }

    @Override
    public int getChannelIntNumber() {
        return mNumber;
    }

    @Override
    public String getCallSign() {
        return mCallSign;
    }

    @Override
    public ChannelType getChannelType() {
        return mChannelType;
    }

    @Override
    public boolean isCatchupEnabled() {
        return mCatchupEnabled;
    }

    @Override
    public boolean isNDVREnabled() {
        return mNdvrEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads, with each boolean as one byte.
        dest.writeInt(mChannelId);
        dest.writeInt(mNumber);
        dest.writeString(mDotNumber);
        dest.writeString(mCallSign);
        dest.writeInt(mChannelType.ordinal());
        dest.writeByte((byte) (mCatchupEnabled ? 1 : 0));
        dest.writeByte((byte) (mNdvrEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TvChannelImpl> CREATOR = new Creator<TvChannelImpl>() {
        @Override
        public TvChannelImpl createFromParcel(Parcel in) {
            return new TvChannelImpl(in);
        }

        @Override
        public TvChannelImpl[] newArray(int size) {
            return new TvChannelImpl[size];
        }
    };
}
