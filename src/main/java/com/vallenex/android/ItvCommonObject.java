/*
 * Wraps a parsed JSON item as common info. parse builds a parental-restriction unit and a
 * common-info unit from the JSON through a ResponseDataMapper, and the thumbnail and image getters
 * return null while the object is restricted. Equality, hashing and the unique id all rest on the
 * URI. Parceling writes the external source ordinal, then the restriction unit, then the info
 * unit, and the parcel constructor reads them back in that order. The nested Image class parses
 * image entries, and CommonResponseDataMapper maps unit field names to JSON keys.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvCommonObject extends ItvObject implements CommonInfo, Cloneable, Parcelable {
	private static final String TAG = ItvCommonObject.class.getSimpleName();
	private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl();
	/**
	 * Static flags shared by every instance. isPlaybackDisabled starts true, so
	 * isTechnicallyPlayable returns true for all objects until setPlaybackDisabled(false) is
	 * called.
	 */
	public static boolean transcoderAvailable = false;
	public static boolean isPlaybackDisabled = true;
	private CommonInfoUnit mCommonInfo;
	private ParentallyRestrictedUnit mParentallyRestricted;
	protected static final ResponseDataMapper RESP_MAPPER = new CommonResponseDataMapper();

	private ExternalSourceType externalSourceType = ExternalSourceType.BACKOFFICE;

	public static void setTranscoderAvailable(boolean transcoderAvailable) {
		ItvLog.d(TAG, "transcoder available " + transcoderAvailable);
		ItvCommonObject.transcoderAvailable = transcoderAvailable;
	}

	public static void setPlaybackDisabled(boolean value) {
		ItvLog.d(TAG, "playback disabled " + value);
		isPlaybackDisabled = value;
	}

	/**
	 * Starts with an empty info unit and the single DEFAULT_PARENTAL instance, which every object
	 * built this way shares.
	 */
	public ItvCommonObject() {
		super(null, null);
		mCommonInfo = new CommonInfoImpl();
		mParentallyRestricted = DEFAULT_PARENTAL;
	}

	public ItvCommonObject(ItvObjectType type) {
		this();
		mParentallyRestricted = new ParentallyRestrictedImpl(type);
	}

	public ItvCommonObject(ItvJSONParser<?> parser, JSONObject json) {
		this(parser, json, RESP_MAPPER);
	}

	/**
	 * super runs first with the same parser and JSON; parse then replaces both units, so a
	 * subclass overriding parse can pass its own mapper.
	 */
	public ItvCommonObject(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper respMapper) {
		super(parser, json);
		parse(parser, json, respMapper);
	}

	protected ItvCommonObject(Parcel parcel) {
		super(null, null);
		// Must read in the exact order writeToParcel writes. The source type travels as an enum
		// ordinal, so reordering ExternalSourceType constants changes what old parcels decode to.
		externalSourceType = ExternalSourceType.values()[parcel.readInt()];
		mParentallyRestricted = parcel.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
		mCommonInfo = parcel.readParcelable(CommonInfoImpl.class.getClassLoader());
	}

	protected void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper respMapper) {
		mParentallyRestricted = new ParentallyRestrictedImpl(respMapper, parser, json);
		mCommonInfo = new CommonInfoImpl(respMapper, parser, json);

		// For CATEGORY items, images whose imageSource was "default" (direct false) are dropped.
		// Iterator.remove is used so the list can be changed while it is walked.
		if (getType() == ItvObjectType.CATEGORY) {
			Iterator<Image> it = getImages().iterator();
			while (it.hasNext()) {
				if (!it.next().direct)
					it.remove();
			}
		}
	}

	@Override
	public String getThumbnail() {
		return isRestricted() ? null : mCommonInfo.getThumbnail();
	}

	@Override
	public Image getImage(ImageUsage usage) {
		return isRestricted() ? null : mCommonInfo.getImage(usage);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public int hashCode() {
		return getUri().hashCode();
	}

	@Override
	protected String getUniqueId() {
		return getUri();
	}

	@Override
	public boolean equals(Object o) {
		// Two objects are equal when their URIs match; a null URI on this side gives false.
		if (o instanceof ItvCommonObject && getUri() != null) {
			return getUri().equals(((ItvCommonObject) o).getUri());
		}
		return false;
	}

	@Override
	public final boolean isTranscoderAvailable() {
		return transcoderAvailable;
	}

	@Override
	public boolean isTechnicallyPlayable() {
		// Non-ASSET types are always playable, and an ASSET is playable whenever playback is
		// globally disabled. Otherwise the info unit decides. For example, an ASSET after
		// setPlaybackDisabled(false) returns mCommonInfo.isTechnicallyPlayable().
		return getType() != ItvObjectType.ASSET || isPlaybackDisabled || mCommonInfo.isTechnicallyPlayable();
	}

	@Override
	public ExternalSourceType getExternalSourceType() {
		return externalSourceType;
	}

	public void setExternalSourceType(ExternalSourceType type) {
		externalSourceType = type;
	}

	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.DETAILS;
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
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParentallyRestricted;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestricted) {
		mParentallyRestricted = parentallyRestricted;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(externalSourceType.ordinal());
		parcel.writeParcelable(mParentallyRestricted, i);
		parcel.writeParcelable(mCommonInfo, i);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ItvCommonObject> CREATOR = new Parcelable.Creator<ItvCommonObject>() {

		@Override
		public ItvCommonObject createFromParcel(Parcel parcel) {
			return new ItvCommonObject(parcel);
		}

		@Override
		public ItvCommonObject[] newArray(int i) {
			return new ItvCommonObject[i];
		}
	};

	public static class Image implements Parcelable {

		public final String prefix;
		public final String suffix;
		public final String source;
		public final ImageUsage usage;
		public final boolean direct;
		public final String format;

		/**
		 * Entries that lack a required key (JSONException) or name an unknown usage
		 * (IllegalArgumentException) are logged and skipped, and non-direct images are discarded.
		 * For example, three entries where one is "default" and one has a bad usage yield a list
		 * of one.
		 */
		public static List<Image> parseFromJSONArray(JSONArray imagesArray) {

			List<Image> images = new ArrayList<>(imagesArray.length());

			for (int j = 0; j < imagesArray.length(); j++) {
				try {
					Image image = new Image(imagesArray.getJSONObject(j));
					if (image.direct) {
						images.add(image);
					}
				} catch (JSONException ee) {
					ItvLog.w(TAG, "Invalid image JSON: " + ee.toString());
				} catch (IllegalArgumentException ee) {
					ItvLog.w(TAG, "Invalid image usage: " + ee.toString());
				}
			}
			return images;
		}

		/**
		 * URLprefix, URLsuffix, usage and imageSource are required, because getString throws when
		 * any is missing. source joins prefix and suffix, so "a/" plus "b.png" gives "a/b.png".
		 * direct is false only for "default" in any letter case. format defaults to "png", and
		 * "bmp" in any case is stored as "jpg".
		 */
		public Image(JSONObject json) throws JSONException, IllegalArgumentException {
			if (json == null) {
				throw new JSONException("Can't generate image from null JSON");
			}
			prefix = json.getString("URLprefix");
			suffix = json.getString("URLsuffix");
			source = prefix + suffix;
			usage = ImageUsage.valueOf(json.getString("usage"));
			direct = !json.getString("imageSource").equalsIgnoreCase("default");
			String tmpStr = json.optString("format", "png");
			if ("bmp".equalsIgnoreCase(tmpStr))
				tmpStr = "jpg";
			format = tmpStr;
		}

		public Image(Parcel parcel) {
			prefix = parcel.readString();
			suffix = parcel.readString();
			source = parcel.readString();
			// usage is restored by ordinal and direct from one byte. The fields are read in the
			// same order writeToParcel writes them.
			usage = ImageUsage.values()[parcel.readInt()];
			direct = parcel.readByte() != 0;
			format = parcel.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			parcel.writeString(prefix);
			parcel.writeString(suffix);
			parcel.writeString(source);
			parcel.writeInt(usage.ordinal());
			parcel.writeByte((byte) (direct ? 1 : 0));
			parcel.writeString(format);
		}

		public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

			@Override
			public Image createFromParcel(Parcel parcel) {
				return new Image(parcel);
			}

			@Override
			public Image[] newArray(int i) {
				return new Image[i];
			}
		};

		@Override
		public String toString() {
			return source;
		}

		/**
		 * imageSource is written as "DIRECT" or "DEFAULT", so feeding this JSON back into
		 * Image(JSONObject) restores the same direct flag. A "bmp" source format has already
		 * become "jpg" here.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("URLprefix", prefix);
			json.put("URLsuffix", suffix);
			json.put("format", format);
			json.put("imageSource", direct ? "DIRECT" : "DEFAULT");
			json.put("usage", usage.name());
			return json;
		}
	}

	public static class CommonResponseDataMapper extends BaseResponseDataMapper {

		protected CommonResponseDataMapper() {
		}

		/**
		 * Maps each unit field name to the JSON key or keys it is read from. The protocol key
		 * feeds both resource_protocol and technically_playable. The transformation turns that
		 * protocol string into a Boolean through PlayableResource.Protocol.isTechnicallyPlayable.
		 */
		@Override
		public void initResponseMap(HashMap<String, String[]> respMap) {
			respMap.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
			respMap.put("ParentalyRestricted.type", new String[] { "contentType" });
			respMap.put("CommonInfoUnit.uri", new String[] { "uri" });
			respMap.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
			respMap.put("CommonInfoUnit.images", new String[] { "images", "image" });
			respMap.put("CommonInfoUnit.title", new String[] { "title" });
			respMap.put("CommonInfoUnit.content_id", new String[] { "contentId" });
			respMap.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
			respMap.put("CommonInfoUnit.description", new String[] { "description" });
			respMap.put("CommonInfoUnit.children", new String[] { "children" });
			respMap.put("PlayableUnit.multiple_playback_resources", new String[] { "playbackResources", "resource" });
			respMap.put("PlayableResource.resource_protocol", new String[] { "protocol" });
			respMap.put("CommonInfoUnit.technically_playable", new String[] { "protocol" });
			setTransformation("CommonInfoUnit.technically_playable", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
				@Override
				public Boolean transform(String val) {
					return PlayableResource.Protocol.isTechnicallyPlayable(val);
				}
			});
		}
	}
}
