/*
 * Models one scheduled TV programme entry built from a backend JSON record, split into feature
 * units (parental rating, common info, programme timing, asset links, episode data, video details,
 * playback, genre, credits, purchase) that the interface methods read from. The JSON constructor
 * hands the parser and record to each unit together with the shared RESP_MAPPER, which maps each
 * unit's logical keys to the JSON field names. When the record lists no playback resources, the
 * constructor can add one HLS resource taken from the catch-up data. Instances move between
 * Android components as Parcelables, can be copied unit by unit, and can ask the session's
 * recordings manager for their recording task.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.TvAssetImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all getters delegate to one of the unit fields, so swapping a unit through its setter
 * changes what every related interface method returns.
 */
public class ItvTvAssetObject extends ItvObject implements Playable, TvAsset, Episodic, EpgProgram, Parcelable {
	/**
	 * A single shared instance, so any object that never replaces mParental reports the same
	 * schedule-type rating unit.
	 */
	static private final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);
	
	private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
	private CommonInfoUnit mCommonInfo;
	private TvProgramUnit mTvProgram;
	private TvAssetUnit mTvAsset;
	private EpisodicUnit mEpisodic;
	private VideoDetailsUnit mVideoDetails;
	private PlayableUnit mPlayable;
	private GenreUnit mGenre;
	private CreditsUnit mCredits;
	private PurchasableUnit mPurchasable;
	public enum ScheduleTiming {
		PAST, CURRENTLY_RUNNING, FUTURE
	}

	/**
	 * Held only through its getter and setter; it is neither written to a parcel nor carried over
	 * by the copy constructor.
	 */
	private ItvTvSeasonObject mSeasonDetails;
	
	/**
	 * Read by isTrickplayAllowed. Only the JSON constructor sets it, and it is not parceled or
	 * copied, so objects made any other way report false.
	 */
	private boolean trickplay;
	
	public static final Parcelable.Creator<ItvTvAssetObject> CREATOR = new Parcelable.Creator<ItvTvAssetObject>() {
		@Override
		public ItvTvAssetObject createFromParcel(Parcel in) {
			return new ItvTvAssetObject(in);
		}

		@Override
		public ItvTvAssetObject[] newArray(int size) {
			return new ItvTvAssetObject[size];
		}
	};

	/**
	 * Identity in ItvObject is keyed on the URI, so two entries with the same uri count as the
	 * same object.
	 */
	@Override
	protected String getUniqueId() {
		return getUri();
	}

	/**
	 * Reads the units in exactly the order writeToParcel writes them, so the two methods must
	 * always change together.
	 */
	public ItvTvAssetObject(Parcel in) {
		mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
		mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
		mTvProgram = in.readParcelable(TvProgramImpl.class.getClassLoader());
		mTvAsset = in.readParcelable(TvAssetImpl.class.getClassLoader());
		mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
		mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
		mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
		mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
		mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
		mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
	}

	/**
	 * RESP_MAPPER is declared further down but is static, so it is built when the class loads,
	 * before any constructor runs.
	 */
	public ItvTvAssetObject(ItvJSONParser<?> parser, JSONObject object) {
		super(parser, object);

		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, object);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, object);
		mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, object);
		mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, object);
		mTvAsset = new TvAssetImpl(RESP_MAPPER, parser, object);
		mPlayable = new PlayableImpl(RESP_MAPPER, parser, object);
		mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, object);
		// Genre and credits come from factories rather than the mapper, so their JSON fields are
		// not part of the map below.
		mGenre = GenreFactory.newUnit(parser, object);
		mCredits = CreditsFactory.newUnit(parser, object);
		mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, object);
		
        long now = System.currentTimeMillis();
        if (now < getStartDateTime()) {
            ScheduleTiming _mScheduleTiming = ScheduleTiming.FUTURE;
        } else if (now < getEndDateTime()) {
        	ScheduleTiming _mScheduleTiming = ScheduleTiming.CURRENTLY_RUNNING;
        } else {
        	ScheduleTiming _mScheduleTiming = ScheduleTiming.PAST;
        }
        
		ScheduleTiming _mScheduleTiming = ScheduleTiming.CURRENTLY_RUNNING;
		trickplay= true;

		// Without playback resources, fall back to the catch-up URL of the schedule
		if(!RESP_MAPPER.has(parser, object, "PlayableUnit.multiple_playback_resources") &&
				!mPlayable.isTechnicallyPlayable() &&
				parser.has(object, "tvScheduleCuTvData")) {
			// The two names form a lookup path for the catch-up asset array.
			JSONArray catchupJsonArray = parser.getJSONArray(object, "tvScheduleCuTvData",
					"catchupTvAsset");

			parseSinglePlaybackUrl(catchupJsonArray);
		}
	}

	/**
	 * Makes a new unit from each of the source's units through copy constructors. The superclass
	 * gets no parser or record, and the trickplay flag and season details are not carried over.
	 */
	public ItvTvAssetObject(ItvTvAssetObject clone){
		super(null, null);

		mParental = new ParentallyRestrictedImpl(clone.getParentallyRestrictedUnit());
		mCommonInfo = new CommonInfoImpl(clone.getCommonInfoUnit());
		mTvProgram = new TvProgramImpl(clone.getTvProgramUnit());
		mEpisodic = new EpisodicImpl(clone.getEpisodicUnit());
		mTvAsset = new TvAssetImpl(clone.getTvAssetUnit());
		mPlayable = new PlayableImpl(clone.getPlayableUnit());
		mVideoDetails = new VideoDetailsImpl(clone.getVideoDetailsUnit());
		mGenre = new GenreImpl(clone.getGenreUnit());
		mCredits = new CreditsImpl(clone.getCreditsUnit());
		mPurchasable = new PurchasableImpl(clone.getPurchasableUnit());

	}

	@Override
	public EpisodicUnit getEpisodicUnit(){
		return mEpisodic;
	}
	@Override
	public void setEpisodicUnit(EpisodicUnit episodic){
		this.mEpisodic = episodic;
	}

	@Override
	public PlayableUnit getPlayableUnit() {
		return mPlayable;
	}
	@Override
	public void setPlayableUnit(PlayableUnit playable) {
		this.mPlayable = playable;
	}

	@Override
	public TvAssetUnit getTvAssetUnit() {
		return mTvAsset;
	}
	@Override
	public void setTvAssetUnit(TvAssetUnit tvAsset) {
		this.mTvAsset = tvAsset;
	}

	@Override
	public TvProgramUnit getTvProgramUnit() {
		return mTvProgram;
	}
	@Override
	public void setTvProgramUnit(TvProgramUnit tvProgram) {
		this.mTvProgram = tvProgram;
	}

	@Override
	public VideoDetailsUnit getVideoDetailsUnit() {
		return mVideoDetails;
	}
	@Override
	public void setVideoDetailsUnit(VideoDetailsUnit videoDetails) {
		this.mVideoDetails = videoDetails;
	}

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}
	@Override
	public void setCommonInfo(CommonInfoUnit commonInfo) {
		this.mCommonInfo = commonInfo;
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}
	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parental){
		this.mParental = parental;
	}

	@Override
	public CreditsUnit getCreditsUnit() {
		return mCredits;
	}
	@Override
	public void setCreditsUnit(CreditsUnit credits) {
		this.mCredits = credits;
	}

	@Override
	public GenreUnit getGenreUnit() {
		return mGenre;
	}
	@Override
	public void setGenreUnit(GenreUnit genre){
		this.mGenre=genre;
	}


@Override 
public PurchasableUnit getPurchasableUnit() { 
return mPurchasable; 
} 

@Override 
public void setPurchasableUnit(PurchasableUnit purchasable){ 
this.mPurchasable = purchasable; 
} 

@Override 
public boolean isRepeat() { 
return getTvProgramUnit().isRepeat(); 
} 

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the read order in the Parcel constructor; adding a unit means adding
	 * it at the same position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mParental, flags);
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mTvProgram, flags);
		dest.writeParcelable(mTvAsset, flags);
		dest.writeParcelable(mEpisodic, flags);
		dest.writeParcelable(mVideoDetails, flags);
		dest.writeParcelable(mPlayable, flags);
		dest.writeParcelable(mGenre, flags);
		dest.writeParcelable(mCredits, flags);
		dest.writeParcelable(mPurchasable, flags);
	}
	
	/**
	 * Each entry maps a logical unit key to the JSON field names that hold it. Several keys share
	 * one field: programId feeds both the analytics sub-object id and the metadata id, contentId
	 * feeds both playable ids, and channelId doubles as the analytics object id.
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

		@Override
		public void initResponseMap(HashMap<String, String[]> respMap) {

			respMap.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
			respMap.put("ParentalyRestricted.type", new String[] { "contentType" });

			respMap.put("CommonInfoUnit.uri", new String[] { "uri" });
			respMap.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
			respMap.put("CommonInfoUnit.images", new String[] { "images", "image" });
			respMap.put("CommonInfoUnit.title", new String[] { "title" });
			// TextUtils.isEmpty is true for null and for an empty string, so a missing or blank
			// title becomes the localized no-title text, while a title such as "News" passes
			// through unchanged.
			setTransformation("CommonInfoUnit.title", new ResponseDataMapper.ValueTransformation<String, String>("", "") {

				@Override
				public String transform(String value) {
					return TextUtils.isEmpty(value) ? ItvFusionApp.getInstance().getString(R.string.no_title) : value;
				}
			});
			respMap.put("CommonInfoUnit.content_id", new String[] { "contentId" });
			respMap.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
           respMap.put("CommonInfoUnit.description", new String[] { "description" });
			respMap.put("CommonInfoUnit.analytics_sub_object_id", new String[] { "programId" });

			respMap.put("TvProgramUnit.channel_id", new String[] { "channelId" });
			respMap.put("TvProgramUnit.start_date_time", new String[] { "startDateTime" });
			respMap.put("TvProgramUnit.duration", new String[] { "duration" });
			respMap.put("TvProgramUnit.end_date_time", new String[] { "endDateTime" });
			respMap.put("TvProgramUnit.catchup_enabled", new String[] { "catchupTv" });
			respMap.put("TvProgramUnit.catchup_tv_trickplay", new String[] { "catchupTvTrickplay" });
			respMap.put("TvProgramUnit.restart_enabled", new String[] { "restartTV" });
			respMap.put("TvProgramUnit.restart_tv_trickplay", new String[] { "restartTvTrickplay" });
			respMap.put("TvProgramUnit.expires_date_time", new String[] { "catchupTvExpire" });
			respMap.put("TvProgramUnit.network_pause_ltv_enabled", new String[] { "pauseTV" });
			respMap.put("TvProgramUnit.network_pause_ltv_trickplay", new String[] { "pauseTvTrickplay" });
			respMap.put("TvProgramUnit.hd", new String[] { "hd" });
			respMap.put("TvProgramUnit.cc", new String[] { "closedCaptioning" });
			respMap.put("TvProgramUnit.schedule_type", new String[] { "showType" });
			respMap.put("TvProgramUnit.repeat", new String[]  { "repeat" });

			respMap.put("Episodic.episode_title", new String[] { "episodeTitle" });
			respMap.put("Episodic.episode_number", new String[] { "episodeNumber" });
			respMap.put("Episodic.season_number", new String[] { "seasonNumber" });

			respMap.put("TvAssetUnit.episodic", new String[] { "episodic" });
			respMap.put("TvAssetUnit.season_uri", new String[] { "seasonUri" });
			respMap.put("TvAssetUnit.series_id", new String[] { "seriesId" });
			respMap.put("TvAssetUnit.metadata_id", new String[] { "programId" });
			respMap.put("TvAssetUnit.ndvr_enabled", new String[] { "ndvrAllowed" });

			respMap.put("PurchasableUnit.price", new String[] { "price" });
			respMap.put("PurchasableUnit.purchased", new String[] { "resource","rentId" });
			respMap.put("PurchasableUnit.due_date", new String[] { "resource","dueDate" });
			respMap.put("PurchasableUnit.rent_time", new String[] { "rentTime" });
			respMap.put("PurchasableUnit.playable_id", new String[] { "contentId" });
			respMap.put("PurchasableUnit.purchase_proof_token", new String[] {"purchaseProofToken"});

			respMap.put("PlayableUnit.analytics_object_id", new String[] { "channelId" });
			respMap.put("PlayableUnit.position", new String[] { "bookmarkPosition" });
			respMap.put("PlayableUnit.playable_id", new String[] { "contentId" });
			// The constructor checks this key to decide whether the catch-up fallback is needed.
			respMap.put("PlayableUnit.multiple_playback_resources", new String[] { "playbackResources", "resource" });
			respMap.put("PlayableUnit.denied_platforms", new String[] { "playback_blocking_rule" });

			// This cuTvUrl name matches the field that parseSinglePlaybackUrl reads directly from
			// the catch-up entries.
			respMap.put("PlayableResource.playback_url", new String[] { "cuTvUrl" });
			respMap.put("PlayableResource.resource_encrypted", new String[] { "encrypted" });
			respMap.put("PlayableResource.resource_encryption", new String[] { "encryption" });
			respMap.put("PlayableResource.resource_protocol", new String[] { "protocol" });
			respMap.put("PlayableResource.resource_playback_url", new String[] { "url" });
			respMap.put("PlayableResource.resource_padin", new String[] { "padIn" });
			respMap.put("PlayableResource.resource_padout", new String[] { "padOut" });

			respMap.put("ParentalyRestricted.adult", new String[] { "adult" });

			respMap.put("VideoDetailsUnit.cc", new String[] { "closedCaptioning" });
			respMap.put("VideoDetailsUnit.duration", new String[] { "duration" });
			respMap.put("VideoDetailsUnit.hd", new String[] { "hd" });
			respMap.put("VideoDetailsUnit.year", new String[] { "releasedYear" });
		}

	};

	/**
	 * Changes the returned season object on every call: its title is set to this programme's
	 * title, and it gets a new parental unit with the season's own type but this programme's
	 * rating.
	 */
	@Override
	public CommonInfo getSeasonObject() {
		CommonInfo season = mTvAsset.getSeasonObject();
		if (season != null) {
			season.setTitle(getTitle());
			season.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(season.getType(),
					getParentallyRestrictedUnit()));
		}
		return season;
	}

	/**
	 * Gives the metadata object this programme's rating under its own type, and titles it with the
	 * episode title when that is non-empty, otherwise with the programme title; for example an
	 * episode titled "Pilot" in a show titled "Lab" gets "Pilot".
	 */
	@Override
	public CommonInfo getMetadataObject() {
		CommonInfo mo = mTvAsset.getMetadataObject();
		if (mo != null) {
			mo.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(mo.getType(),
					getParentallyRestrictedUnit()));
			if (!getEpisodeTitle().isEmpty())
				mo.setTitle(getEpisodeTitle());
			else
				mo.setTitle(getTitle());
		}
		return mo;
	}

	/**
	 * Both schedule bounds come from the programme unit as long values.
	 */
	@Override
	public long getStartDateTime() {
		return mTvProgram.getStartDateTime();
	}


	/**
	 * Duration comes from the video details unit, even though the programme unit is also mapped to
	 * the duration field.
	 */
	@Override
	public int getDuration() {
		return mVideoDetails.getDuration();

	    
	}

	@Override
	public long getEndDateTime() {
		return mTvProgram.getEndDateTime();
	}

	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.DETAILS;
	}
	

	@Override
	public boolean isTrickplayAllowed() {
		return trickplay;
	}
	
	/**
	 * The copy is an ItvPlayableObject built from this object, not another ItvTvAssetObject.
	 */
	@Override
	public Playable clone() {
        return new ItvPlayableObject(this);
	}
	@Override
	public boolean isTechnicallyPlayable() {
		return isPlayableDirectly();
	}
	@Override
	public String getPlayableId() {

		return mPlayable.getPlayableId();
	}
	
	private boolean isPlaybackServiceEnabled() {
        long now = System.currentTimeMillis();
        return (now >= getEndDateTime() ?
                ItvSession.getInstance().getSessionData().hasCatchupTV() :
                (now <= getEndDateTime() && now >= getStartDateTime() ?
                        ItvSession.getInstance().getSessionData().hasRestartTv() :
                        true));
    }
	
	/**
	 * When the programme ends in the future and has a channel, playability follows that channel. A
	 * programme that has ended, or has no channel, falls through to the global isPlaybackDisabled
	 * flag and, when that is false, to this programme's own playable unit.
	 */
	@Override
	public boolean isPlayableDirectly() {
		if ((getEndDateTime() > System.currentTimeMillis())
                && getChannel() != null) {
			return getChannel().isTechnicallyPlayable();
        } else {
            return ItvCommonObject.isPlaybackDisabled ? true :
                            mPlayable.isTechnicallyPlayable() ;

        }
		
	}
	
	/**
	 * Adds at most one resource: the first entry whose cuTvUrl contains ".m3u8" becomes an HLS
	 * resource appended to the playable unit's list, and the method returns true. A null array, or
	 * no matching entry, returns false. An entry that raises JSONException is skipped and the loop
	 * moves on. For example, with [{"cuTvUrl":"a.mpd"},{"cuTvUrl":"b.m3u8","padIn":60}] the second
	 * entry is added with padIn 60 and padOut 0.
	 */
	private boolean parseSinglePlaybackUrl(JSONArray playbackArray) {
		if(playbackArray == null) return false;
		final int length = playbackArray.length();
		for(int i =0; i < length; i++) {
			try {
				JSONObject playbackObject = playbackArray.getJSONObject(i);
				if(playbackObject.has("cuTvUrl")){
					String url = playbackObject.optString("cuTvUrl");
					if(url.contains(".m3u8")){
						String protocol = "";
						// Left null when the entry has no encrypted field, so "absent" stays
						// distinct from false.
						Boolean isEncrypted = null;
						if(playbackObject.has("encrypted")){
							isEncrypted = Boolean.valueOf(playbackObject.optBoolean("encrypted"));
						}
						String drmScheme = null;
						if(playbackObject.has("encryption")){
							// Null when the field is absent; "None" when the field is present but
							// JSON null.
							drmScheme = playbackObject.optString("encryption", "None");
						}
						// optInt returns 0 for missing pads.
						int padIn = playbackObject.optInt("padIn");
						int padOut = playbackObject.optInt("padOut");	
						PlayableResourceImpl resource = new PlayableResourceImpl(isEncrypted, PlayableResource.Protocol.HLS, url, protocol, drmScheme, padIn, padOut);
						mPlayable.getMultiplePlayableResources().add(resource);
					       
						return true;

					}
				}					
			} catch (JSONException ignore) {}
		}
		return false;
	}


    public ItvTvSeasonObject getSeasonDetails() {
        return mSeasonDetails;
    }

    public void setSeasonDetails(ItvTvSeasonObject mSeasonDetails) {
        this.mSeasonDetails = mSeasonDetails;
    }

    /**
     * Delegates to the session's recordings manager when one exists. Otherwise it returns a
     * promise already failed with a RuntimeException, so callers always get a promise back and
     * never null.
     */
    public Promise<RecordingsDataManager_v3.RecordChunk> getFutureTaskPromise() {
        if (ItvSession.getInstance().getRecordings_v3() != null) {
            return ItvSession.getInstance().getRecordings_v3()
                    .getRecordingTask(this);
        } else {
            return Promise.forError(new RuntimeException("No recordings data manager available."));
        }
    }
	

}
