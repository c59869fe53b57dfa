package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * Rating data, adult flag and type of a content item, read from JSON, copied or unparcelled.
 * Without data the item is unrated, not adult and GENERIC.
 */
public class ParentallyRestrictedImpl implements ParentallyRestrictedUnit, Parcelable {

    private final ParentalControlManager.AssetParentalData mRatingData;
    private final int mAdult;
    private final ItvObjectType mType;
    /**
     * Every instance starts with its own Response(true, -1). It is neither copied nor parcelled,
     * so copies and unparcelled items start fresh.
     */
    private final ParentalControlManager.Response mResponse = new ParentalControlManager.Response(true, -1);

    public ParentallyRestrictedImpl() {
        this(ItvObjectType.GENERIC);
    }

    public ParentallyRestrictedImpl(ItvObjectType type) {
        mRatingData = new ParentalControlManager.AssetParentalData();
        // 0 means not adult.
        mAdult = 0;
        mType = type;
    }

    public ParentallyRestrictedImpl(ParentallyRestrictedUnit copy) {
        // copy must not be null; its type is kept.
        this(copy.getType(), copy);
    }

    /**
     * Copies the rating data and adult flag of another item (e.g. an asset for its season) under
     * the given type.
     */
    public ParentallyRestrictedImpl(ItvObjectType type, ParentallyRestrictedUnit copy) {
        // The rating data is taken as the copy returns it, not rebuilt.
        mRatingData = copy.getRatingData();
        mAdult = copy.getAdult();
        mType = type;
    }

    public ParentallyRestrictedImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject json) {
        // These key strings must equal RATING_DATA, ADULT and TYPE, single-"l" spelling included.
        // A missing rating object falls back to DEFAULT_JSON_OBJECT.
        JSONObject rating = dataMapper.valueFor(parser, json, "ParentalyRestricted.rating_data", ResponseDataMapper.DEFAULT_JSON_OBJECT);
        mRatingData = new ParentalControlManager.AssetParentalData(rating);
        // The value is read as Object because the adult flag arrives in different JSON types.
        mAdult = adultOf(dataMapper.valueFor(parser, json, "ParentalyRestricted.adult", (Object) null));
        mType = ItvObjectType.valueOfOpt(dataMapper.valueFor(parser, json, "ParentalyRestricted.type", ""));
    }

    /**
     * The adult flag comes as a number or as a boolean.
     */
    private static int adultOf(Object value) {
        // intValue truncates, e.g. 1.0 gives 1 and 3.7 gives 3.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof String) {
            String s = (String) value;
            // Only "true" in any case maps to 1; "false" fails parsing and gives 0. Other strings
            // are parsed after trimming, e.g. " 3 " gives 3. Null gives 0.
            if ("true".equalsIgnoreCase(s)) {
                return 1;
            }
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    protected ParentallyRestrictedImpl(Parcel in) {
        mRatingData = in.readParcelable(ParentalControlManager.AssetParentalData.class.getClassLoader());
        mAdult = in.readInt();
        // The type travels as its ordinal, so ItvObjectType constants must keep their order. An
        // out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        mType = ItvObjectType.values()[in.readInt()];
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mRatingData;
    }

    @Override
    public int getAdult() {
        return mAdult;
    }

    @Override
    public ItvObjectType getType() {
        return mType;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mResponse;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads.
        dest.writeParcelable(mRatingData, flags);
        dest.writeInt(mAdult);
        dest.writeInt(mType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParentallyRestrictedImpl> CREATOR = new Creator<ParentallyRestrictedImpl>() {
        @Override
        public ParentallyRestrictedImpl createFromParcel(Parcel in) {
            return new ParentallyRestrictedImpl(in);
        }

        @Override
        public ParentallyRestrictedImpl[] newArray(int size) {
            return new ParentallyRestrictedImpl[size];
        }
    };
}
