package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodBundleUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The titles of a VOD bundle and the one played for it. The bundle JSON does not list them: the
 * VOD data manager fetches them from the bundle's children and sets them here.
 */
public class VodBundleImpl implements VodBundleUnit, Parcelable {

    /**
     * Starts as an empty list, which the JSON constructor keeps; setContents never stores null.
     */
    private List<CommonInfo> mContents = new ArrayList<>();
    private Playable mPlayable;

    public VodBundleImpl(VodBundleUnit copy) {
        mContents = copy.getContents();
        mPlayable = copy.getPlayable();
    }

    /**
     * Leaves an empty list and no playable until setContents and setPlayable run.
     */
    public VodBundleImpl(ResponseDataMapper dataMapper, ItvJSONParser<?> parser, JSONObject json) {
    }

    protected VodBundleImpl(Parcel in) {
        // Parcel layout is the item count, then each item, then the playable, in the order
        // writeToParcel writes them.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // This class's loader is used to find each item's CREATOR.
            mContents.add(in.<CommonInfo>readParcelable(getClass().getClassLoader()));
        }
        // The playable may be null; writeParcelable and readParcelable carry null through.
        mPlayable = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public List<CommonInfo> getContents() {
        return mContents;
    }

    @Override
    public void setContents(List<CommonInfo> contents) {
        // Null becomes an empty list so writeToParcel can always call size().
        mContents = contents != null ? contents : new ArrayList<CommonInfo>();
    }

    @Override
    public Playable getPlayable() {
        return mPlayable;
    }

    @Override
    public void setPlayable(Playable playable) {
        mPlayable = playable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mContents.size());
        for (CommonInfo content : mContents) {
            dest.writeParcelable(content, flags);
        }
        dest.writeParcelable(mPlayable, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VodBundleImpl> CREATOR = new Creator<VodBundleImpl>() {
        @Override
        public VodBundleImpl createFromParcel(Parcel in) {
            return new VodBundleImpl(in);
        }

        @Override
        public VodBundleImpl[] newArray(int size) {
            return new VodBundleImpl[size];
        }
    };
}
