/*
 * Builds one season entry for browsing from a JSON object. It holds a parental rating unit, a
 * common-info unit and a numbered-item unit, all built with one shared field map. Number getters
 * delegate to the numbered unit. The three units are parcelled in one fixed order that the Parcel
 * constructor reads back.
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
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class ItvTvSeasonItemObject extends ItvObject implements
        CommonInfo,
        NumberedItem,
        Parcelable
{
    /**
     * Unlike the movie map, this one adds a children key to the common info and sets no uri
     * transformation, so the uri is read as given.
     */
    private final static ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> respMap) {
            respMap.put("ParentalyRestricted.rating_data"                  , new String[]{ "parentalLevel" });
            respMap.put("ParentalyRestricted.type"                         , new String[]{ "contentType" });

            respMap.put("CommonInfoUnit.uri"                               , new String[]{ "uri" });
            respMap.put("CommonInfoUnit.thumbnail"                         , new String[]{ "thumbnail" });
            respMap.put("CommonInfoUnit.images"                            , new String[]{ "images", "image" });
            respMap.put("CommonInfoUnit.title"                             , new String[]{ "title" });
            respMap.put("CommonInfoUnit.content_id"                        , new String[]{ "contentId" });
            respMap.put("CommonInfoUnit.reduced_description"               , new String[]{ "reducedDescription" });
            respMap.put("CommonInfoUnit.description"                       , new String[]{ "description" });
            respMap.put("CommonInfoUnit.children"                          , new String[]{ "children" });


            // The number field feeds getNumber and getNumberAsString through NumberedItemImpl.
            respMap.put("NumberedItemUnit.number"                          , new String[]{ "number" });
        }

    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private NumberedItemUnit mNumberedItem;

    /**
     * All three units read the same itemData through RESP_MAPPER, and none of these calls uses
     * another unit's result.
     */
    public ItvTvSeasonItemObject(ItvJSONParser<?> parser, JSONObject itemData) {
        super(parser, itemData);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, itemData);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, itemData);
        mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, itemData);
    }

    /**
     * ItvObject is built through its no-argument constructor. Reads must follow writeToParcel's
     * order: parental, then common info, then numbered item.
     */
    protected ItvTvSeasonItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemImpl.class.getClassLoader());
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public int getNumber() {
        return mNumberedItem.getNumber();
    }

    /**
     * Passes both arguments on unchanged; the numbered-item unit decides how they shape the text.
     */
    @Override
    public String getNumberAsString(String format, int maxLength) {
        return mNumberedItem.getNumberAsString(format, maxLength);
    }

    /**
     * Uses BROWSE, as seasons do, rather than the DETAILS set that movies use.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        mCommonInfo = commonInfo;
    }

    @Override
    public NumberedItemUnit getNumberedItemUnit() {
        return mNumberedItem;
    }

    @Override
    public void setNumberedItemUnit(NumberedItemUnit unit) {
        mNumberedItem = unit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parental) {
        mParental = parental;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order in step with the Parcel constructor, since the parcel stores values by
     * position only.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mNumberedItem, flags);
    }


    /**
     * Android's required factory that rebuilds entries and typed arrays from a Parcel.
     */
    public static final Creator<ItvTvSeasonItemObject> CREATOR = new Creator<ItvTvSeasonItemObject>() {
        @Override
        public ItvTvSeasonItemObject createFromParcel(Parcel in) {
            return new ItvTvSeasonItemObject(in);
        }

        @Override
        public ItvTvSeasonItemObject[] newArray(int size) {
            return new ItvTvSeasonItemObject[size];
        }
    };
}
