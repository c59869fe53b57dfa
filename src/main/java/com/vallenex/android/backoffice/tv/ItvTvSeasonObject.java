/*
 * Builds a TV season from one JSON object by passing it, with a shared field map, to seven units:
 * parental rating, common info, number, video details, season episodes, credits and genre. Most
 * interface methods delegate to these units. The season number is the numbered-item value, and the
 * duration comes from the first episode's main source when there is one. The units are parcelled
 * in one fixed order that the Parcel constructor mirrors.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.TvSeasonUnit;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.TvSeasonImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class ItvTvSeasonObject extends ItvObject implements
    CommonInfo,
    NumberedItem,
    TvSeason,
    Seasoned,
    VideoDetails,
    Credits,
    Parcelable
{
	/**
	 * TvSeasonUnit.title reads the same title field as the common info. VideoDetailsUnit gets only
	 * a year key here, with no duration key.
	 */
	private final static ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

		@Override
		public void initResponseMap(HashMap<String, String[]> respMap) {
			respMap.put("ParentalyRestricted.rating_data"      , new String[]{ "parentalLevel" });
			respMap.put("ParentalyRestricted.type"             , new String[]{ "contentType" });

			respMap.put("CommonInfoUnit.uri"                   , new String[]{ "uri" });
			respMap.put("CommonInfoUnit.thumbnail"             , new String[]{ "thumbnail" });
			respMap.put("CommonInfoUnit.images"                , new String[]{ "images", "image" });
			respMap.put("CommonInfoUnit.title"                 , new String[]{ "title" });
			respMap.put("CommonInfoUnit.content_id"            , new String[]{ "contentId" });
			respMap.put("CommonInfoUnit.reduced_description"   , new String[]{ "reducedDescription" });
			respMap.put("CommonInfoUnit.description"           , new String[]{ "description" });
			respMap.put("CommonInfoUnit.children"              , new String[]{ "children" });

			respMap.put("NumberedItemUnit.number"              , new String[]{ "number" });

			// Both names, episodes then episode, are passed to the mapper in that order.
			respMap.put("TvSeasonUnit.episodes"                , new String[]{ "episodes", "episode" });
			respMap.put("TvSeasonUnit.title"                   , new String[]{ "title" });

			respMap.put("VideoDetailsUnit.year"                , new String[]{ "releasedYear" });

		}

	};

	private ParentallyRestrictedUnit mParental;
	private CommonInfoUnit mCommonInfo;
	private NumberedItemUnit mNumberedItem;
	private VideoDetailsUnit mVideoDetails;
	private GenreUnit mGenre;
	private CreditsUnit mCredits;
	private TvSeasonUnit mTvSeason;



	/**
	 * Credits and genre come from factories that take no mapper. The other five units share
	 * RESP_MAPPER and seasonData.
	 */
	public ItvTvSeasonObject(ItvJSONParser<?> parser, JSONObject seasonData) {
		super(parser, seasonData);
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, seasonData);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, seasonData);
		mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, seasonData);
		mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, seasonData);
		mTvSeason = new TvSeasonImpl(RESP_MAPPER, parser, seasonData);
		mCredits = CreditsFactory.newUnit(parser, seasonData);
		mGenre = GenreFactory.newUnit(parser, seasonData);
	}

	/**
	 * ItvObject is built by its no-argument constructor. The read order must match writeToParcel,
	 * which puts genre before credits, even though the constructor builds credits first. Only the
	 * parcel order matters here.
	 */
	protected ItvTvSeasonObject(Parcel in) {
		mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
		mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
		mNumberedItem = in.readParcelable(NumberedItemImpl.class.getClassLoader());
		mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
		mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
		mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
		mTvSeason = in.readParcelable(TvSeasonImpl.class.getClassLoader());

	}

	@Override
	protected String getUniqueId() {
		return getUri();
	}

	@Override
	public EpisodeItem[] getEpisodes() {
	    return mTvSeason.getEpisodes();
	}

	/**
	 * Lookup by in-season episode number is left entirely to the season unit.
	 */
	@Override
	public int indexOfEpisode(int seasonEpNumber) {
		return mTvSeason.indexOfEpisode(seasonEpNumber);
	}

	/**
	 * When any episode exists, returns the first episode's main-source duration. For example, if
	 * the first episode's value is 2700, the result is 2700 whatever the other episodes last. With
	 * no episodes it falls back to the video details unit, which the map above gives no duration
	 * key.
	 */
	@Override
	public int getDuration() {
	    if (getEpisodes().length > 0) {
	        return getEpisodes()[0].getMainSource().getDuration();
	    } else {
	        return mVideoDetails.getDuration();
	    }
	}

	@Override
	public VideoDetailsUnit getVideoDetailsUnit() {
		return mVideoDetails;
	}

	@Override
	public void setVideoDetailsUnit(VideoDetailsUnit unit) {
		mVideoDetails = unit;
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
	public void setGenreUnit(GenreUnit genre) {
		mGenre = genre;
	}


	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit commonInfo) {
		mCommonInfo = commonInfo;
	}

	/**
	 * Uses BROWSE, as season entries do.
	 */
	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.BROWSE;
	}

	@Override
	public TvSeasonUnit getTvSeasonUnit() {
		return mTvSeason;
	}

	@Override
	public void setTvSeasonUnit(TvSeasonUnit tvSeasonUnit) {
		mTvSeason = tvSeasonUnit;
	}

	@Override
	public NumberedItemUnit getNumberedItemUnit() {
		return mNumberedItem;
	}

	@Override
	public void setNumberedItemUnit(NumberedItemUnit numberedItem) {
		mNumberedItem = numberedItem;

	}

	@Override
	public int getNumber() {
		return mNumberedItem.getNumber();
	}

	/**
	 * The season number is the numbered-item value read from the number field, so a season whose
	 * JSON number is 3 returns 3.
	 */
	@Override
	public int getSeasonNumber() {
		return getNumber();
	}

	/**
	 * Both arguments go to the numbered-item unit unchanged.
	 */
	@Override
	public String getNumberAsString(String defaultValue, int paddingSize) {
		return mNumberedItem.getNumberAsString(defaultValue, paddingSize);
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
	 * This order defines the parcel layout; change it only together with the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mParental, flags);
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mNumberedItem, flags);
		dest.writeParcelable(mVideoDetails, flags);
		dest.writeParcelable(mGenre, flags);
		dest.writeParcelable(mCredits, flags);
		dest.writeParcelable(mTvSeason, flags);
	}


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android's required factory for rebuilding seasons and typed arrays from a Parcel.
	 */
	public static final Creator<ItvTvSeasonObject> CREATOR = new Creator<ItvTvSeasonObject>() {
		@Override
		public ItvTvSeasonObject createFromParcel(Parcel in) {
			return new ItvTvSeasonObject(in);
		}

		@Override
		public ItvTvSeasonObject[] newArray(int size) {
			return new ItvTvSeasonObject[size];
		}
	};

}
