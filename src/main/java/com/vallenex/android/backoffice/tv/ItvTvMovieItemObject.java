/*
 * Holds a TV movie list item with just two units, parental restriction and common info. Both are
 * filled from one JSON object through a static key map holding only their keys. Its id is the
 * item's URI. The Parcel constructor and writeToParcel must keep the order parental then common
 * info.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The implementation of the {@link CommonInfo} object for TV Movie.
 *
 */
public class ItvTvMovieItemObject extends ItvObject implements CommonInfo, Parcelable {

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    /**
     * Shared by all instances. It lists only parental and common-info keys, so sources or number
     * fields in the JSON are never read.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type", new String[]{"contentType"});
            map.put("CommonInfoUnit.uri", new String[]{"uri"});
            map.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            map.put("CommonInfoUnit.images", new String[]{"images", "image"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            map.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
        }
    };

    /**
     * Both units read from the same parser and object and pick out only their own keys.
     */
    public ItvTvMovieItemObject(ItvJSONParser<?> p, JSONObject o) {
        super(p, o);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, p, o);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, p, o);
    }

    /**
     * Reads parental first, then common info, matching writeToParcel. Changing either order swaps
     * the units on restore.
     */
    public ItvTvMovieItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) { mCommonInfo = commonInfo; }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parental) {
        mParental = parental;
    }

    /**
     * Items whose JSON carries the same uri produce the same id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * No file descriptors or other special objects are flagged in this parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItvTvMovieItemObject> CREATOR
            = new Creator<ItvTvMovieItemObject>() {
        public ItvTvMovieItemObject createFromParcel(Parcel in) {
            return new ItvTvMovieItemObject(in);
        }

        public ItvTvMovieItemObject[] newArray(int size) {
            return new ItvTvMovieItemObject[size];
        }
    };
}
