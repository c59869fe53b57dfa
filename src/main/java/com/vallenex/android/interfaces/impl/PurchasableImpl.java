/*
 * Holds the price, rental and purchase state of one purchasable item, filled from another
 * PurchasableUnit, from a JSON object read through a ResponseDataMapper, or from a Parcel. Every
 * field except the purchased flag is final and set once by whichever constructor runs. The Parcel
 * constructor reads fields in the same order writeToParcel writes them, and CREATOR rebuilds
 * instances through that constructor.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * The data implementation class for {@link PurchasableUnit}.
 */
public class PurchasableImpl implements PurchasableUnit, Parcelable {

    private final double mPrice;
    private final int mRentTime;
    private final long mDueDate;
    private final boolean mFree;
    private boolean mPurchased;
    private final String mPlayableId;
    private final String mPurchaseProofToken;

    /**
     * Takes each value through the source's getters, so the free flag is copied as the source
     * reports it rather than recomputed from the price.
     */
    public PurchasableImpl(PurchasableUnit copy) {
        mPrice = copy.getPrice();
        mFree = copy.isFree();
        mPurchased = copy.isPurchased();
        mRentTime = copy.getRentTime();
        mDueDate = copy.getDueDate();
        mPlayableId = copy.getPlayableId();
        mPurchaseProofToken = copy.getPurchaseProofToken();
    }

    public PurchasableImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject object) {
        mPrice = dataMapper.valueFor(parser, object, "PurchasableUnit.price", 0d);
        // Free is derived by an exact compare with zero: a price of 0.0 gives free, 0.01 does not.
        // A missing price key defaults to 0d, so an item with no price also counts as free.
        mFree = mPrice == 0;
        mPurchased = dataMapper.valueFor(parser, object, "PurchasableUnit.purchased", false);
        // The browse-purchase key is consulted only when the main purchased key is false or
        // missing, so either key being true marks the item purchased.
        if(!mPurchased)
            mPurchased = dataMapper.valueFor(parser, object, "PurchasableUnit.purchased_browse", false);
        mRentTime = dataMapper.valueFor(parser, object, "PurchasableUnit.rent_time", 0);
        mDueDate = dataMapper.valueFor(parser, object, "PurchasableUnit.due_date", 0l);
        mPlayableId = dataMapper.valueFor(parser, object, "PurchasableUnit.playable_id", "");
        mPurchaseProofToken = dataMapper.valueFor(parser, object, "PurchasableUnit.purchase_proof_token", "");
    }

    /**
     * Reads must follow writeToParcel exactly: double, two flag bytes (free, then purchased), int,
     * long, then two strings; changing one side alone shifts every later field.
     */
    protected PurchasableImpl(Parcel in) {
        mPrice = in.readDouble();
        mFree = in.readByte() != 0;
        mPurchased = in.readByte() != 0;
        mRentTime = in.readInt();
        mDueDate = in.readLong();
        mPlayableId = in.readString();
        mPurchaseProofToken = in.readString();
    }

    @Override public double getPrice() { return mPrice; }
    @Override public boolean isFree() { return mFree; }
    @Override public boolean isPurchased() { return mPurchased; }
    @Override public int getRentTime() { return mRentTime; }
    @Override public long getDueDate() { return mDueDate; }
    @Override public String getPlayableId() { return mPlayableId; }
    @Override public String getPurchaseProofToken() { return mPurchaseProofToken; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mPrice);
        // Booleans travel as a single byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (mFree ? 1 : 0));
        dest.writeByte((byte) (mPurchased ? 1 : 0));
        dest.writeInt(mRentTime);
        dest.writeLong(mDueDate);
        dest.writeString(mPlayableId);
        dest.writeString(mPurchaseProofToken);
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Parcelable requires this static CREATOR; it hands each incoming Parcel to the protected
     * Parcel constructor.
     */
    public static final Creator<PurchasableImpl> CREATOR = new Creator<PurchasableImpl>() {
        @Override
        public PurchasableImpl createFromParcel(Parcel in) {
            return new PurchasableImpl(in);
        }

        @Override
        public PurchasableImpl[] newArray(int size) {
            return new PurchasableImpl[size];
        }
    };

}
