/*
 * Represents a TV channel parsed from a JSON response and keeps its data in four units: common
 * info, playback, channel details and parental restriction. When built from JSON, each unit reads
 * its values through one shared mapper that links unit keys to JSON names. Channels of EAS type
 * then have every playback resource replaced with a private copy. The other constructors either
 * copy the units from another channel or read them from a Parcel in the order writeToParcel writes
 * them. The no-argument constructor leaves every unit except the parental one null.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.TvChannelImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvChannelObject extends ItvObject implements TvChannel {
	private static final String TAG = ItvChannelObject.class.getSimpleName();
	/**
	 * Shared default parental unit; only the no-argument constructor keeps it, since the other
	 * constructors assign their own.
	 */
	private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_CHANNEL);

	public static final Parcelable.Creator<ItvChannelObject> CREATOR = new Parcelable.Creator<ItvChannelObject>() {

		@Override
		public ItvChannelObject createFromParcel(Parcel p) {
			return new ItvChannelObject(p);
		}

		@Override
		public ItvChannelObject[] newArray(int size) {
			return new ItvChannelObject[size];
		}
	};

	/**
	 * Maps each unit key to the JSON names it is read from, and a two-name entry such as
	 * channelRules then catchupTv is passed to the mapper as an ordered list. The playable id,
	 * analytics id, content id and channel id keys all read the same contentId field.
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

		@Override
		public void initResponseMap(HashMap<String, String[]> map) {
			// parental restricted
			map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
			map.put("ParentalyRestricted.adult", new String[] { "adult" });
			map.put("ParentalyRestricted.type", new String[] { "contentType" });

			// CommonInfo
			map.put("CommonInfoUnit.uri", new String[] { "uri" });
			map.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
			map.put("CommonInfoUnit.images", new String[] { "images", "image" });
			map.put("CommonInfoUnit.title", new String[] { "title" });
			map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
			map.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
			map.put("CommonInfoUnit.description", new String[] { "description" });
			map.put("CommonInfoUnit.children", new String[] { "children" });

			// Playable
			map.put("PlayableUnit.playable_id", new String[] { "contentId" });
			map.put("PlayableUnit.analytics_object_id", new String[] { "contentId" });

			map.put("PlayableUnit.multiple_playback_resources", new String[] { "playbackResources", "resource" });
			// Denied platforms key
			map.put("PlayableUnit.denied_platforms", new String[] { "playback_blocking_rule" });

			map.put("PlayableResource.playback_url", new String[] { "hlsUrl" });
			map.put("PlayableResource.resource_encrypted", new String[] { "encrypted" });
			map.put("PlayableResource.resource_encryption", new String[] { "encryption" });
			map.put("PlayableResource.resource_protocol", new String[] { "protocol" });
			map.put("PlayableResource.resource_playback_url", new String[] { "url" });

			// TvChannelUnit keys
			map.put("TvChannelUnit.channel_dot_number", new String[] { "channelDotNumber" });
			map.put("TvChannelUnit.channel_number", new String[] { "number" });
			map.put("TvChannelUnit.channel_id", new String[] { "contentId" });
			map.put("TvChannelUnit.call_sign", new String[] { "callSign" });
			map.put("TvChannelUnit.catchup_enabled", new String[] { "channelRules", "catchupTv" });
			map.put("TvChannelUnit.ndvr_enabled", new String[] { "channelRules", "networkRecordable" });
			map.put("TvChannelUnit.channel_type", new String[] { "channelType" });
		}
	};

	private CommonInfoUnit mCommonInfo;
	private PlayableUnit mPlayable;
	private TvChannelUnit mTvChannel;
	private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;

	public ItvChannelObject() {
		super(null, null);
	}

	public ItvChannelObject(ItvJSONParser<?> parser, JSONObject json) {
		super(parser, json);

		// All four units read from the same parser and JSON through RESP_MAPPER, and the parental
		// unit here replaces the shared default.
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, json);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
		mPlayable = new PlayableImpl(RESP_MAPPER, parser, json);
		mTvChannel = new TvChannelImpl(RESP_MAPPER, parser, json);

		// Make all resources private if it's EAS channel
		if (getChannelType() == TvChannelUnit.ChannelType.EAS) {
			// The returned list is edited in place, so a snapshot is taken first; clearing and
			// refilling the same list while iterating it would throw
			// ConcurrentModificationException.
			List<PlayableResource> resources = getMultiplePlayableResources();
			ArrayList<PlayableResource> tmp = new ArrayList<PlayableResource>(resources);
			resources.clear();
			for (PlayableResource resource : tmp) {
				resources.add(PlayableResource.makePrivate(resource));
			}
		}
	}

	public ItvChannelObject(ItvChannelObject other) {
		super(null, null);
		// Each unit is passed to a new Impl instance through its copy constructor, and the base
		// object gets no parser or JSON.
		mParental = new ParentallyRestrictedImpl(other.getParentallyRestrictedUnit());
		mCommonInfo = new CommonInfoImpl(other.getCommonInfoUnit());
		mPlayable = new PlayableImpl(other.getPlayableUnit());
		mTvChannel = new TvChannelImpl(other.getTvChannelUnit());
	}

	public ItvChannelObject(Parcel p) {
		super(null, null);
		// Units are read in the order writeToParcel writes them: common info, playable, channel,
		// parental. Changing one order without the other hands each reader the wrong unit.
		mCommonInfo = p.readParcelable(CommonInfoImpl.class.getClassLoader());
		mPlayable = p.readParcelable(PlayableImpl.class.getClassLoader());
		mTvChannel = p.readParcelable(TvChannelImpl.class.getClassLoader());
		mParental = p.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
	}

	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.CH_LOGO;
	}

	@Override
	public Playable clone() {
		// Returns a new ItvPlayableObject built from this channel, not another ItvChannelObject.
		return new ItvPlayableObject(this);
	}

	@Override
	public int getDuration() {
		// Every channel reports -1 as its duration, and the two methods below report no bookmark
		// or transcoder support whatever the channel's data.
		return -1;
	}

	@Override
	public boolean isBookmarkSupported() {
		return false;
	}

	@Override
	public boolean isTranscoderAvailable() {
		return false;
	}

	@Override
	public TvChannelUnit getTvChannelUnit() {
		return mTvChannel;
	}

	@Override
	public void setTvChannelUnit(TvChannelUnit tvUnit) {
		mTvChannel = tvUnit;
	}

	@Override
	public PlayableUnit getPlayableUnit() {
		return mPlayable;
	}

	@Override
	public void setPlayableUnit(PlayableUnit playUnit) {
		mPlayable = playUnit;
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentalUnit) {
		mParental = parentalUnit;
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
	protected String getUniqueId() {
		// Identity is the channel URI.
		return getUri();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the read order in the Parcel constructor.
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mPlayable, flags);
		dest.writeParcelable(mTvChannel, flags);
		dest.writeParcelable(mParental, flags);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
