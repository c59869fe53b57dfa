/*
 * Holds an item number and formats it as a prefixed, zero-padded string, caching the last result
 * together with the prefix and width used for it. The cache travels through a Parcel, but the copy
 * and JSON constructors do not take it over.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class NumberedItemImpl implements NumberedItemUnit, Parcelable {

    private final int mNumber;

    private String prefix = null;
    /**
     * -1 and a null prefix mean nothing is cached yet, so the first call always formats.
     */
    private int minChars = -1;
    private String mFormattedNumber = null;

    public NumberedItemImpl(int number) {
        mNumber = number;
    }

    private NumberedItemImpl(Parcel in) {
        prefix = in.readString();
        minChars = in.readInt();
        mFormattedNumber = in.readString();
        mNumber = in.readInt();
    }

    public NumberedItemImpl(NumberedItemUnit numberedItem) {
        mNumber = numberedItem.getNumber();
    }

    public NumberedItemImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject src) {
        // A missing number falls back to -1, which getNumberAsString turns into an empty string.
        mNumber = mapper.valueFor(parser, src, "NumberedItemUnit.number", -1);
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    /**
     * aPrefix must not be null because equals is called on it; a negative number yields an empty
     * string whatever the prefix.
     */
    @Override
    public String getNumberAsString(String aPrefix, int aMinChars) {
        // the formatted value is cached until prefix or width change
        if (minChars != aMinChars || !aPrefix.equals(prefix)) {
            this.prefix = aPrefix;
            this.minChars = aMinChars;
            if (mNumber >= 0) {
                // With prefix "C", width 3 and number 7, the result is "C007"; a width of 0 gives
                // a plain "%d" pattern.
                String formatString = minChars > 0 ? "%0" + minChars + "d" : "%d";
                mFormattedNumber = prefix + String.format(formatString, mNumber);
            } else {
                mFormattedNumber = "";
            }
        }
        return mFormattedNumber;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order the Parcel constructor reads them, with the cache first
        // and the number last.
        out.writeString(prefix);
        out.writeInt(minChars);
        out.writeString(mFormattedNumber);
        out.writeInt(mNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<NumberedItemImpl> CREATOR = new Parcelable.Creator<NumberedItemImpl>() {
        public NumberedItemImpl createFromParcel(Parcel in) {
            return new NumberedItemImpl(in);
        }

        public NumberedItemImpl[] newArray(int size) {
            return new NumberedItemImpl[size];
        }
    };
}
