/*
 * Holds one playable item with two flags from a binge response: whether playback is consecutive
 * and whether the previous item was missed. It can be built around a known item, parsed from JSON
 * with a "consecutive" flags object and a "content" array, or rebuilt from a Parcel through
 * CREATOR. writeToParcel and the private Parcel constructor share one field order.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a binge (consecutive) object
 */
public class BingeObject implements Parcelable {

    private static final String TAG = "BingeObject";

    /**
     * Required by Parcelable; Android uses it to rebuild instances written by writeToParcel.
     */
    public static final Parcelable.Creator<BingeObject> CREATOR = new Parcelable.Creator<BingeObject>() {

        @Override
        public BingeObject createFromParcel(Parcel source) {
            return new BingeObject(source);
        }

        @Override
        public BingeObject[] newArray(int size) {
            return new BingeObject[size];
        }
    };

    private CommonInfo playableObject = null;
    private boolean isConsecutive = false;
    private boolean isPreviousMissed = false;

    /**
     * Reads fields in the exact order writeToParcel writes them: the item, then the two flags as
     * bytes, where any non-zero byte means true.
     */
    private BingeObject(Parcel source) {
        playableObject = source.readParcelable(CommonInfo.class.getClassLoader());
        isConsecutive = source.readByte() != 0;
        isPreviousMissed = source.readByte() != 0;
    }

    /**
     * Wrapping a known item marks it as consecutive and not missed.
     */
    public BingeObject(CommonInfo object) {
        isConsecutive = true;
        isPreviousMissed = false;
        playableObject = object;
    }

    public BingeObject(JSONObject json) throws EdgeCommException {
        JSONObject consecutiveJson = json.optJSONObject("consecutive");
        JSONArray contentJson = json.optJSONArray("content");

        // A missing "consecutive" object, a missing or empty "content" array, or a first element
        // that is not CommonInfo throws inside this block and comes out as EdgeCommException; only
        // element 0 of "content" is used.
        try {
            isConsecutive = consecutiveJson.optBoolean("isConsecutive");
            isPreviousMissed = consecutiveJson.optBoolean("isPreviousMissed");
            playableObject = (CommonInfo) ItvJSONParser.parse(contentJson.getJSONObject(0), false);
        } catch (Exception e) {
            ItvLog.w(TAG, "Failed parsing BingeObject", e);
            throw new EdgeCommException(e);
        }
    }

    public CommonInfo getPlayableObject() {
        return playableObject;
    }

    public boolean isConsecutive() {
        return isConsecutive;
    }

    public boolean isPreviousMissed() {
        return isPreviousMissed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(playableObject, flags);
        dest.writeByte(isConsecutive ? (byte) 1 : (byte) 0);
        dest.writeByte(isPreviousMissed ? (byte) 1 : (byte) 0);
    }
}
