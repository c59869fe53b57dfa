/*
 * Builds a VOD bundle from one JSON object by passing that JSON, with a shared static response
 * mapper, to five separate unit objects: parental, common info, video details, bundle and
 * purchase. Credits and genre units come from factories instead. Every interface method is a thin
 * getter, setter or forwarder to one of those units, so the object's data lives only in them.
 * Parcelling writes and reads the seven units in one fixed order. Playable-unit calls are routed
 * through `getPlayable()` rather than a stored field.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.interfaces.VodBundleUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodBundleImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvVodBundleObject extends ItvObject implements VodBundle, Playable, Purchasable, VideoDetails, Parcelable {

    /**
     * Shared by every instance and every unit built in the constructor. It pairs each unit key
     * such as "PurchasableUnit.purchased" with one or more JSON key names, and it attaches value
     * transformations to two of those keys.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> mResponseMap) {
            mResponseMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            mResponseMap.put("ParentalyRestricted.type", new String[]{"contentType"});

            mResponseMap.put("CommonInfoUnit.uri", new String[]{"uri"});
            // The raw value here is the "vods" array. The transformation registered below reduces
            // it to a single string.
            mResponseMap.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"vods"});
            mResponseMap.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            mResponseMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
            mResponseMap.put("CommonInfoUnit.title", new String[]{"title"});
            mResponseMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            mResponseMap.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            mResponseMap.put("CommonInfoUnit.description", new String[]{"description"});
            mResponseMap.put("CommonInfoUnit.children", new String[]{"children"});
            mResponseMap.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            mResponseMap.put("VideoDetailsUnit.year", new String[]{"releasedYear"});
            mResponseMap.put("VideoDetailsUnit.duration", new String[]{"runtime"});
            mResponseMap.put("VideoDetailsUnit.hd", new String[]{"hd"});
            mResponseMap.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
            mResponseMap.put("VideoDetailsUnit.trailer_uri", new String[]{"trailerUri"});

            mResponseMap.put("PurchasableUnit.price", new String[]{"price"});
            mResponseMap.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
            mResponseMap.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
            mResponseMap.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
            // Both the playable id and "CommonInfoUnit.content_id" read the same "contentId" key,
            // so `getPlayableId()` returns the content id.
            mResponseMap.put("PurchasableUnit.playable_id", new String[]{"contentId"});

            // A non-empty rent id counts as purchased. For example "r1" gives true and "" gives
            // false, so the flag depends only on whether `resource.rentId` has text.
            setTransformation("PurchasableUnit.purchased", new ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String result) {
                    return !result.isEmpty();
                }
            });

            // Joins the "resourceId" of each object entry with commas. Non-object entries and
            // empty ids are skipped. For example, [{resourceId:"a"}, {}, {resourceId:"b"}] gives
            // "a,b". When no id is found at all, it returns null rather than the "" passed to the
            // constructor.
            setTransformation("CommonInfoUnit.analytics_sub_object_id", new ValueTransformation<JSONArray, String>(DEFAULT_JSON_ARRAY, "") {
                @Override
                public String transform(JSONArray result) {
                    int length = result.length();
                    // The builder is created lazily on the first id, so the result never starts
                    // with a comma.
                    StringBuilder builder = null;
                    for (int i = 0; i < length; i++) {
                        JSONObject item = result.optJSONObject(i);
                        if (item != null) {
                            String id = item.optString("resourceId");
                            if (!id.isEmpty()) {
                                if (builder == null) {
                                    builder = new StringBuilder(id);
                                } else {
                                    builder.append(",").append(id);
                                }
                            }
                        }
                    }
                    if (builder != null) {
                        return builder.toString();
                    } else {
                        return null;
                    }
                }
            });
        }
    };

    /**
     * Each unit is filled from the same JSON object, and the getters and setters below expose them
     * directly.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private PurchasableUnit mPurchasable;
    private VodBundleUnit mVodBundle;

    /**
     * Runs the superclass constructor on the JSON first, then parses each unit independently from
     * the same object, so the order of the unit lines does not matter.
     */
    public ItvVodBundleObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, o);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, o);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, o);
        mVodBundle = new VodBundleImpl(RESP_MAPPER, parser, o);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, o);
        // Credits and genre are built by factories from the parser and JSON, without
        // `RESP_MAPPER`.
        mCredits = CreditsFactory.newUnit(parser, o);
        mGenre = GenreFactory.newUnit(parser, o);
    }

    /**
     * Must read in exactly the order `writeToParcel` writes: parental, common info, video details,
     * credits, genre, purchasable, bundle. Reordering either side hands a value to the wrong
     * field. Only these seven units are restored here; the superclass is built through its
     * no-argument constructor.
     */
    protected ItvVodBundleObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mVodBundle = in.readParcelable(VodBundleImpl.class.getClassLoader());
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetails) {
        mVideoDetails = videoDetails;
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
        return ImageUsage.DETAILS;
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit credits) {
        mCredits = credits;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit mGenre) {
        this.mGenre = mGenre;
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
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit purchasable) {
        this.mPurchasable = purchasable;
    }

    /**
     * Delegates to the purchase unit, whose playable id is mapped from "contentId".
     */
    @Override
    public String getPlayableId() {
        return mPurchasable.getPlayableId();
    }

    /**
     * Delegates to the video details unit, whose duration is mapped from "runtime".
     */
    @Override
    public int getDuration() {
        return mVideoDetails.getDuration();
    }

    @Override
    public VodBundleUnit getVodBundleUnit() {
        return mVodBundle;
    }

    @Override
    public void setVodBundleUnit(VodBundleUnit vodBundleUnit) {
        mVodBundle = vodBundleUnit;
    }

    /**
     * Returns a new `ItvPlayableObject` wrapping this object, not a copy of `ItvVodBundleObject`.
     */
    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }

    /**
     * Stored in the bundle unit, not in a field here, so `mVodBundle` must be non-null when this
     * is called.
     */
    @Override
    public void setPlayable(Playable playable) {
        mVodBundle.setPlayable(playable);
    }

    /**
     * Identity is the URI, which the common info mapping takes from the "uri" key.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the contract for the `Parcel` constructor above. Add any new field to
     * both methods at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mVodBundle, flags);
    }

    public static final Creator<ItvVodBundleObject> CREATOR = new Creator<ItvVodBundleObject>() {
        @Override
        public ItvVodBundleObject createFromParcel(Parcel in) {
            return new ItvVodBundleObject(in);
        }

        @Override
        public ItvVodBundleObject[] newArray(int size) {
            return new ItvVodBundleObject[size];
        }
    };

    /**
     * No `PlayableUnit` is held here. Both get and set go to whatever `getPlayable()` returns.
     */
    @Override
    public PlayableUnit getPlayableUnit() {
        return getPlayable().getPlayableUnit();
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
        getPlayable().setPlayableUnit(playableUnit);
    }
}
