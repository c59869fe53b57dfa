/*
 * Builds a TV episode list item from one JSON object by handing the same parser and object to four
 * units: numbering, parental restriction, common info and available sources. Each unit reads its
 * own fields through one shared key map. Most accessors simply delegate to the matching unit, and
 * setters can swap a unit out after construction. The Parcel constructor and writeToParcel must
 * handle the four units in the same order. The details promise is created on first request and
 * then reused.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.utils.async.Promise;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The implementation of the {@link EpisodeItem} object.
 *
 */
public class ItvTvEpisodeItemObject extends ItvObject
        implements EpisodeItem, DetailsPromised, Parcelable {

    private static final String TAG = ItvTvEpisodeItemObject.class.getSimpleName();
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private MultipleAvailableSourcesUnit mAvailableSources;
    private NumberedItemUnit mNumberedItem;
    /**
     * Static, so every instance and every unit shares one map from logical field key to an array
     * of JSON key names. Multi-name entries list their keys in sequence, e.g. primarySource,
     * playbackResources, resource.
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
            map.put("MultipleAvailableSourcesUnit.sources", new String[]{"sources", "source"});
            map.put("MultipleAvailableSourcesUnit.main_source_channel_id", new String[]{"channelId"});
            map.put("MultipleAvailableSourcesUnit.main_source_start_time", new String[]{"startDateTime"});
            map.put("MultipleAvailableSourcesUnit.main_source_duration", new String[]{"duration"});
            map.put("MultipleAvailableSourcesUnit.primary_source_content_id", new String[]{"primarySource", "contentId"});
            map.put("MultipleAvailableSourcesUnit.primary_source_channel_id", new String[]{"primarySource", "channelId"});
            map.put("MultipleAvailableSourcesUnit.primary_source_start_time", new String[]{"primarySource", "startDateTime"});
            map.put("MultipleAvailableSourcesUnit.primary_source_duration", new String[]{"primarySource", "duration"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"primarySource", "playbackResources", "resource"});
            map.put("NumberedItemUnit.number", new String[]{"number"});
        }
    };

    /**
     * All four units get the same parser, object and mapper, and each picks out only the keys it
     * knows. Subclasses rely on these units already existing once super returns.
     */
    public ItvTvEpisodeItemObject(ItvJSONParser<?> p, JSONObject o) {
        super(p, o);
        mNumberedItem = new NumberedItemImpl(RESP_MAPPER, p, o);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, p, o);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, p, o);
        mAvailableSources = new MultipleAvailableSourcesImpl(RESP_MAPPER, p, o);
    }

    /**
     * Reads parental, common info, sources, then numbered item, the exact order writeToParcel
     * writes them. Changing one order without the other hands each field the wrong unit.
     */
    protected ItvTvEpisodeItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mAvailableSources = in.readParcelable(MultipleAvailableSourcesImpl.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemImpl.class.getClassLoader());
    }

    @Override
    public int getNumber() {
        return mNumberedItem.getNumber();
    }

    @Override
    public String getNumberAsString(String format, int gapSize) {
        return mNumberedItem.getNumberAsString(format, gapSize);
    }

    /**
     * True only when getTitle yields a string of non-zero length.
     */
    boolean hasTitle() {
        return !getTitle().isEmpty();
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
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }

    @Override
    public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
        return mAvailableSources;
    }

    @Override
    public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit avSources) {
        mAvailableSources = avSources;
    }

    /**
     * Answers from whichever sources unit is current, so a call to setMultipleAvailableSourcesUnit
     * changes what this returns.
     */
    @Override
    public MultipleAvailableSources.Source[] getAvailableSources() {
        return mAvailableSources.getAvailableSources();
    }

    @Override
    public MultipleAvailableSources.MainSource getMainSource() {
        return mAvailableSources.getMainSource();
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
     * The URI serves as the id, so two items whose JSON carries the same uri yield the same id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public NumberedItemUnit getNumberedItemUnit() {
        return mNumberedItem;
    }

    @Override
    public void setNumberedItemUnit(NumberedItemUnit numberedItem) {
        mNumberedItem = numberedItem;
    }

    /**
     * No file descriptors or other special objects are flagged in this parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the four units; detailsPromise is not written, so a restored item starts without
     * one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mAvailableSources, flags);
        dest.writeParcelable(mNumberedItem, flags);
    }

    public static final Parcelable.Creator<ItvTvEpisodeItemObject> CREATOR
            = new Parcelable.Creator<ItvTvEpisodeItemObject>() {
        public ItvTvEpisodeItemObject createFromParcel(Parcel in) {
            return new ItvTvEpisodeItemObject(in);
        }

        public ItvTvEpisodeItemObject[] newArray(int size) {
            return new ItvTvEpisodeItemObject[size];
        }
    };

    /**
     * Created from hlr.edge on the first call only. Later calls return the cached promise even
     * when given a different ManagerHolder.
     */
    @Override
    public Promise<VideoDetails> getDetailsPromise(final ManagerHolder hlr) {
        if (detailsPromise == null) {
            detailsPromise = hlr.edge.createPresentDetailsPromise(this);
        }
        return detailsPromise;
    }

    /**
     * Stays null until getDetailsPromise first runs.
     */
    private Promise<VideoDetails> detailsPromise;
}
