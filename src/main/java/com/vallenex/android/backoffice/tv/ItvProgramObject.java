/*
 * Represents one scheduled TV program from the backoffice. The JSON constructor splits a single
 * program JSON object into separate units for common info, parental rating, episode data,
 * schedule, genre and purchase data. Every unit except genre reads its fields through the shared
 * key map. Schedule getters forward to the TV program unit, and the setters swap whole units, so
 * later getters read the new unit. The units are written to a Parcel and read back in one fixed
 * order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class ItvProgramObject extends ItvObject implements Genre, Episodic, Parcelable, EpgProgram {
    @SuppressWarnings("unused")
    private static final String TAG = ItvProgramObject.class.getSimpleName();

    /**
     * Shared static default that is given to every instance through the mParental field
     * initializer.
     */
    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);

    /**
     * Maps each unit-prefixed logical key to the JSON names it reads. Some names serve more than
     * one key: "programId" feeds both the analytics sub-object id and the program id, and
     * "contentId" feeds both content_id and playable_id.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        public void initResponseMap(HashMap<String, String[]> responseMap) {

            //ParentallyRestrictedUnit
            responseMap.put("ParentalyRestricted.rating_data", new String[] {"parentalLevel"});
            // The "ParentalyRestricted" prefix is spelled exactly as the key the parental unit
            // looks up, so correcting the spelling here alone would change the lookup key.
            responseMap.put("ParentalyRestricted.type", new String[] {"contentType"});

            //CommonInfoUnit
            responseMap.put("CommonInfoUnit.uri", new String[] {"uri"});
            responseMap.put("CommonInfoUnit.thumbnail", new String[] {"thumbnail"});
            // Two names instead of one: "images" followed by "image".
            responseMap.put("CommonInfoUnit.images", new String[] {"images", "image"});
            responseMap.put("CommonInfoUnit.title", new String[] {"title"});
            responseMap.put("CommonInfoUnit.content_id", new String[] {"contentId"});
            responseMap.put("CommonInfoUnit.reduced_description", new String[] {"reducedDescription"});
            responseMap.put("CommonInfoUnit.description", new String[] {"description"});
            responseMap.put("CommonInfoUnit.analytics_sub_object_id", new String[] {"programId"});

            //TvProgramUnit
            responseMap.put("TvProgramUnit.channel_id", new String[] {"channelId"});
            responseMap.put("TvProgramUnit.start_date_time", new String[] {"startDateTime"});
            responseMap.put("TvProgramUnit.end_date_time", new String[] {"endDateTime"});
            responseMap.put("TvProgramUnit.catchup_enabled", new String[] {"catchupTv"});
            responseMap.put("TvProgramUnit.catchup_tv_trickplay", new String[] {"catchupTvTrickplay"});
            responseMap.put("TvProgramUnit.restart_enabled", new String[] {"restartTV"});
            responseMap.put("TvProgramUnit.restart_tv_trickplay", new String[] {"restartTvTrickplay"});
            responseMap.put("TvProgramUnit.network_pause_ltv_enabled", new String[] {"pauseTV"});
            responseMap.put("TvProgramUnit.network_pause_ltv_trickplay", new String[] {"pauseTvTrickplay"});
            responseMap.put("TvProgramUnit.expires_date_time", new String[] {"catchupTvExpire"});
            responseMap.put("TvProgramUnit.schedule_type", new String[] {"showType"});
            responseMap.put("TvProgramUnit.repeat", new String[] {"repeat"});
            responseMap.put("TvProgramUnit.duration", new String[] {"duration"});
            responseMap.put("TvProgramUnit.hd", new String[] {"hd"});
            responseMap.put("TvProgramUnit.cc", new String[] {"closedCaptioning"});
            responseMap.put("TvProgramUnit.year", new String[] {"releasedYear"});
            responseMap.put("TvProgramUnit.program_id", new String[] {"programId"});

            //EpisodicUnit
            responseMap.put("Episodic.episode_title", new String[] {"episodeTitle"});
            responseMap.put("Episodic.episode_number", new String[] {"episodeNumber"});
            responseMap.put("Episodic.season_number", new String[] {"seasonNumber"});
            responseMap.put("Episodic.season_id", new String[] {"seasonId"});
            responseMap.put("Episodic.series_id", new String[] {"seriesId"});

            //PurchasableUnit
            responseMap.put("PurchasableUnit.price", new String[] {"price"});
            // Both purchase keys list "resource" first, so rentId and dueDate are read together
            // with the "resource" name rather than from a top-level name alone.
            responseMap.put("PurchasableUnit.purchased", new String[] {"resource", "rentId"});
            responseMap.put("PurchasableUnit.due_date", new String[] {"resource", "dueDate"});
            responseMap.put("PurchasableUnit.rent_time", new String[] {"rentTime"});
            responseMap.put("PurchasableUnit.playable_id", new String[] {"contentId"});
            responseMap.put("PurchasableUnit.purchase_proof_token", new String[] {"purchaseProofToken"});
        };
    };


    /**
     * Rebuilds instances through the Parcel constructor, which reads the units in the order
     * writeToParcel writes them.
     */
    public static final Creator<ItvProgramObject> CREATOR = new Creator<ItvProgramObject>() {
        @Override
        public ItvProgramObject createFromParcel(Parcel parcel) {
            return new ItvProgramObject(parcel);
        }

        @Override
        public ItvProgramObject[] newArray(int i) {
            return new ItvProgramObject[i];
        }
    };

    private TvProgramUnit mTvProgram;
    private CommonInfoUnit mCommonInfo;
    /**
     * The field initializer runs before each constructor body, and every constructor shown here
     * assigns mParental again afterwards.
     */
    private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
    private EpisodicUnit mEpisodic;
    private GenreUnit mGenre;
    private PurchasableUnit mPurchasable;

    /**
     * Starts every unit empty except mPurchasable, which stays null, so callers of
     * getPurchasableUnit must handle null for objects built this way.
     */
    protected ItvProgramObject() {
        mCommonInfo = new CommonInfoImpl();
        mParental = new ParentallyRestrictedImpl();
        mEpisodic = new EpisodicImpl();
        mTvProgram = new TvProgramImpl();
        mGenre = new GenreImpl();
    }

    /**
     * The read order must match writeToParcel exactly: common info, parental, episodic, TV
     * program, genre, purchasable. Swapping any two would hand one unit's bytes to another unit's
     * class.
     */
    protected ItvProgramObject(Parcel parcel) {
        mCommonInfo = parcel.readParcelable(CommonInfoImpl.class.getClassLoader());
        mParental = parcel.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mEpisodic = parcel.readParcelable(EpisodicImpl.class.getClassLoader());
        mTvProgram = parcel.readParcelable(TvProgramImpl.class.getClassLoader());
        mGenre = parcel.readParcelable(GenreImpl.class.getClassLoader());
        mPurchasable = parcel.readParcelable(PurchasableImpl.class.getClassLoader());
    }

    /**
     * The base class parses jObj first. Each unit then reads its own fields from the same jObj
     * using RESP_MAPPER and the same parser.
     */
    public ItvProgramObject(ItvJSONParser<?> parser, JSONObject jObj) {
        super(parser, jObj);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jObj);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jObj);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, jObj);
        mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, jObj);
        // Genre units need custom handling
        mGenre = GenreFactory.newUnit(parser, jObj);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, jObj);
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    /**
     * The channel decides playability only while the program has not yet ended and a channel is
     * present; an ended program, or one without a channel, falls back to the common info unit.
     * Example: if the end time is 10:00 and it is now 09:30 with a channel, the channel answers;
     * at 10:01 the common info unit answers.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        TvChannel channel = getChannel();
        // The end time is compared with System.currentTimeMillis, so it is treated as epoch
        // milliseconds. An end exactly equal to now already counts as ended.
        if (getEndDateTime() > System.currentTimeMillis() && null != channel) {
            return channel.isTechnicallyPlayable();
        } else {
            return getCommonInfoUnit().isTechnicallyPlayable();
        }
    }

    /**
     * Start, duration and end all forward to whichever TV program unit is current, including one
     * set through setTvProgramUnit.
     */
    @Override
    public long getStartDateTime() {
        return mTvProgram.getStartDateTime();
    }

    @Override
    public int getDuration() {
        return mTvProgram.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvProgram.getEndDateTime();
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit program) {
        mTvProgram = program;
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
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit epUnit) {
        mEpisodic = epUnit;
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
     * The identity is the URI, so two program objects with the same uri yield the same unique id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Writes the six units in the order the Parcel constructor reads them back. A null unit, such
     * as mPurchasable after the no-arg constructor, goes through writeParcelable as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(mCommonInfo, i);
        parcel.writeParcelable(mParental, i);
        parcel.writeParcelable(mEpisodic, i);
        parcel.writeParcelable(mTvProgram, i);
        parcel.writeParcelable(mGenre, i);
        parcel.writeParcelable(mPurchasable, i);
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled data declares no file descriptors.
        return 0;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit gu) {
        mGenre = gu;
    }

    /**
     * Year and program id come from the TV program unit, which was filled from "releasedYear" and
     * "programId" in the JSON constructor.
     */
    @Override
    public String getYear() {
        return mTvProgram.getYear();
    }

    @Override
    public String getProgramId() {
        return mTvProgram.getProgramId();
    }

    @Override
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit unit) { mPurchasable = unit; }

    /**
     * Goes through getTvProgramUnit rather than the field directly, which gives the same unit.
     */
    @Override
    public boolean isRepeat() { return getTvProgramUnit().isRepeat(); }

}
