/*
 * Builds a TV movie item from one JSON object by handing that object, with one shared field-name
 * map, to seven units: parental rating, common info, available sources, sources, video details,
 * credits and genre. Its instance fields are only the seven unit references, and the interface
 * methods delegate to them. The sources unit is given the common title and images after both units
 * exist, which fixes part of the construction order. The same seven units are written to and read
 * back from a Parcel in one fixed order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl;
import com.vallenex.android.interfaces.impl.MultipleSourcesImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvTvMovieObject extends ItvObject implements
		CommonInfo,
		MultipleSources,
		VideoDetails,
		Parcelable
{
	private final static String TAG = ItvTvMovieObject.class.getSimpleName();
	/**
	 * Maps unit-prefixed keys to the JSON field names to read. The one instance is shared by every
	 * mapper-based unit built in the constructor, so a change here affects all of them. Keys that
	 * list two names, such as images then image, pass both to the mapper in that order.
	 */
	private final static ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

		@Override
		public void initResponseMap(HashMap<String, String[]> respMap) {
			respMap.put("ParentalyRestricted.rating_data"                   , new String[]{ "parentalLevel"       });
			respMap.put("ParentalyRestricted.type"                          , new String[]{ "contentType"         });

			respMap.put("CommonInfoUnit.uri"                                , new String[]{ "uri"                 });
			respMap.put("CommonInfoUnit.thumbnail"                          , new String[]{ "thumbnail"           });
			respMap.put("CommonInfoUnit.images"                             , new String[]{ "images", "image"     });
			respMap.put("CommonInfoUnit.title"                              , new String[]{ "title"               });
			respMap.put("CommonInfoUnit.content_id"                         , new String[]{ "contentId"           });
			respMap.put("CommonInfoUnit.reduced_description"                , new String[]{ "reducedDescription"  });
			respMap.put("CommonInfoUnit.description"                        , new String[]{ "description"         });

			respMap.put("MultipleAvailableSourcesUnit.sources"              , new String[]{ "sources", "source"   });
			// This main-source duration and VideoDetailsUnit.duration below both read the same
			// duration field.
			respMap.put("MultipleAvailableSourcesUnit.main_source_channel_id"    , new String[]{ "channelId"      });
			respMap.put("MultipleAvailableSourcesUnit.main_source_start_time"    , new String[]{ "startDateTime"  });
			respMap.put("MultipleAvailableSourcesUnit.main_source_duration"      , new String[]{ "duration"       });


			respMap.put("MultipleSourcesUnit.sources"                       , new String[]{ "sources", "source"   });

			respMap.put("VideoDetailsUnit.duration"                         , new String[]{ "duration"            });
			respMap.put("VideoDetailsUnit.year"                             , new String[]{ "releasedYear"        });
			respMap.put("VideoDetailsUnit.hd"                               , new String[]{ "hd"                  });

			// The PPV flag is read from the session singleton each time transform runs, not once
			// when this map is built. With PPV enabled, a uri such as x/api/content/item/movie/42
			// becomes x/api/content/item/episode_ppv/42. With PPV disabled, or when that path
			// piece is absent, the value comes back unchanged.
			setTransformation("CommonInfoUnit.uri", new ValueTransformation<String, String>("", "")
				{
					@Override
					public String transform (String value){
						return ItvSession.getInstance().getPpvController().isPpvEnabled() ?
									 value.replace("api/content/item/movie/", "api/content/item/episode_ppv/") :
											 value;
					}
				});
		}

	};

	private ParentallyRestrictedUnit mParental;
	private CommonInfoUnit mCommonInfo;
	private MultipleAvailableSourcesUnit mAvailableSources;
	private MultipleSourcesUnit mSources;
	private VideoDetailsUnit mVideoDetails;
	private CreditsUnit mCredits;
	private GenreUnit mGenre;

	/**
	 * Every unit reads the same itemData. Credits and genre come from their factories and take no
	 * mapper.
	 */
	public ItvTvMovieObject(ItvJSONParser<?> parser, JSONObject itemData) {
		super(parser, itemData);
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, itemData);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, itemData);
		mAvailableSources = new MultipleAvailableSourcesImpl(RESP_MAPPER, parser, itemData);
		mSources = new MultipleSourcesImpl(RESP_MAPPER, parser, itemData);
		// Must follow the CommonInfoImpl line, since it copies that unit's title and image list
		// into the sources unit; moved earlier, it would call a null mCommonInfo.
		mSources.setCommonSourcesFields(mCommonInfo.getTitle(), mCommonInfo.getImages());
		mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, itemData);
		mCredits = CreditsFactory.newUnit(parser, itemData);
		mGenre = GenreFactory.newUnit(parser, itemData);
	}

	/**
	 * Java runs ItvObject's no-argument constructor here, because super is not called explicitly.
	 * Reads must match writeToParcel's order exactly: a Parcel stores values by position only, so
	 * a swap would hand one unit's bytes to another reader. Each class loader lets readParcelable
	 * find the concrete unit class.
	 */
	protected ItvTvMovieObject(Parcel in) {
		mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
		mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
		mAvailableSources = in.readParcelable(MultipleAvailableSourcesImpl.class.getClassLoader());
		mSources = in.readParcelable(MultipleSourcesImpl.class.getClassLoader());
		mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
		mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
		mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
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
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	/**
	 * Replacing this unit does not refresh the title and images already copied into the sources
	 * unit; call setCommonSourcesFields for that.
	 */
	@Override
	public void setCommonInfo(CommonInfoUnit commonInfo) {
		mCommonInfo = commonInfo;
	}

	/**
	 * Movies use the DETAILS image set, while both season classes use BROWSE.
	 */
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
	public void setGenreUnit(GenreUnit genre) {
		mGenre = genre;
	}


	@Override
	public MultipleSourcesUnit getMultipleSourcesUnit() {
		return mSources;
	}

	@Override
	public void setMultipleSourcesUnit(MultipleSourcesUnit unit) {
		mSources = unit;
	}


	@Override
	public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
		return mAvailableSources;
	}

	@Override
	public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit availableSourcesUnit) {
		mAvailableSources = availableSourcesUnit;
	}

	/**
	 * A null or empty argument falls back to every source from the available-sources unit;
	 * otherwise only the given sources are passed on. For example, getSources() asks mSources for
	 * getAvailableSources(), while getSources(s) asks for s alone.
	 */
	@Override
	public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources) {
	    MultipleAvailableSources.Source[] arr;
	    if (sources == null || sources.length == 0) {
	        arr = getAvailableSources();
	    } else {
	        arr = sources;
	    }

	    return mSources.getSources(arr);
    }

	@Override
	public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {
		mSources.setCommonSourcesFields(title, images);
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
	 * Read from the video details unit, which the map above points at the duration field.
	 */
	@Override
	public int getDuration() {
		return mVideoDetails.getDuration();
	}

	@Override
	public MultipleAvailableSources.Source[] getAvailableSources() {
		return mAvailableSources.getAvailableSources();
	}

	@Override
	public MultipleAvailableSources.MainSource getMainSource() {
		return mAvailableSources.getMainSource();
	}

	@Override
	protected String getUniqueId() {
		return getUri();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the seven units in the order the Parcel constructor reads them. Add or reorder fields
	 * in both places together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mParental, flags);
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mAvailableSources, flags);
		dest.writeParcelable(mSources, flags);
		dest.writeParcelable(mVideoDetails, flags);
		dest.writeParcelable(mCredits, flags);
		dest.writeParcelable(mGenre, flags);
	}

	/**
	 * Android uses this to rebuild movies and typed arrays when a Parcel is unmarshalled.
	 */
	public static final Creator<ItvTvMovieObject> CREATOR = new Creator<ItvTvMovieObject>() {
		@Override
		public ItvTvMovieObject createFromParcel(Parcel in) {
			return new ItvTvMovieObject(in);
		}

		@Override
		public ItvTvMovieObject[] newArray(int size) {
			return new ItvTvMovieObject[size];
		}
	};

}
