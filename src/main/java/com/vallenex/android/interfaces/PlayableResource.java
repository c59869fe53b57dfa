package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface wrapping information about a playable video
 */
public interface PlayableResource extends Parcelable {

	/**
	 * Key strings are namespaced with "PlayableResource." so they do not clash with keys from
	 * other units.
	 */
	String SINGLE_RESOURCE_PLAYBACK_URL = "PlayableResource.playback_url";
	String SINGLE_RESOURCE_ENCRYPTED = "PlayableResource.resource_encrypted";
	String RESOURCES_ANALYTICS_SUB_OBJECT_ID = "PlayableResource.resource_analytics_sub_object_id";
	String MULTIPLE_RESOURCES_PLAYBACK_URL = "PlayableResource.resource_playback_url";
	String MULTIPLE_RESOURCES_PROTOCOL = "PlayableResource.resource_protocol";
	String MULTIPLE_RESOURCES_ENCRYPTION = "PlayableResource.resource_encryption";
	String MULTIPLE_RESOURCES_PADIN = "PlayableResource.resource_padin";
	String MULTIPLE_RESOURCES_PADOUT = "PlayableResource.resource_padout";
	String MULTIPLE_RESOURCES_START_OFFSET = "PlayableResource.resource_start_offset";
	String MULTIPLE_RESOURCES_END_OFFSET = "PlayableResource.resource_end_offset";

	/**
	 * Key of the license url kept in the protocol data
	 */
	String PROTOCOL_DATA_LICENSE_URL = "PROTOCOL_DATA_LICENSE_URL";


	/**
	 * Enum defining the types of playback protocols and their mime types.  Unknown is default.
	 */
	enum Protocol {
		RTSP("application/x-rtsp"),
		HLS("application/x-mpegurl"),
		DASH("application/dash+xml"),
		/**
		 * Both IGMP variants and UNKNOWN share the generic octet-stream mime type, so the mime
		 * type alone cannot tell them apart.
		 */
		IGMP("application/octet-stream"),
		IGMPV3("application/octet-stream"),
		DASH_PASEO("application/dash+xml"),
		DASH_PCA("application/dash+xml"),
		HLS_PCA("application/vnd.apple.mpegurl"),
		UNKNOWN("application/octet-stream"),
		APP("text/html");

		private static final String TAG = "PlayableResource.Protocol";

		private final String mimeType;

		Protocol(String mimeType) {
			this.mimeType = mimeType;
		}

		/**
		 * Create the enum by name.
		 *
		 * @param value a protocol name.
		 *
		 * @return one of the protocol enums or {@link Protocol#UNKNOWN} is the value parameter does not match any of
		 * the defined protocols.
		 */
		public static Protocol from(String value) {
			try {
				// Matching ignores case, e.g. "hls" gives HLS; a null value throws
				// NullPointerException, which is not caught here.
				return Protocol.valueOf(value.toUpperCase());
			} catch (IllegalArgumentException ex) {
				ItvLog.e(TAG, "Unknown value for Protocol: " + value);
			}
			// Reached only when valueOf finds no matching name, after the error has been logged.
			return Protocol.UNKNOWN;
		}

		public String getMimeType() {
			return mimeType;
		}

		/**
		 * Whether the protocol is one of the PCA types
		 */
		public static boolean isPCAType(Protocol protocol) {
			return protocol == Protocol.DASH_PCA || protocol == Protocol.HLS_PCA;
		}

		/**
		 * Whether the protocol name is HLS, HLS_PCA or APP, ignoring case.
		 */
		public static boolean isTechnicallyPlayable(String value) {
			// Compares against names rather than enum values, so null or any other string simply
			// returns false.
			return Protocol.HLS.name().equalsIgnoreCase(value) ||
					Protocol.HLS_PCA.name().equalsIgnoreCase(value) ||
					Protocol.APP.name().equalsIgnoreCase(value);
		}

	}

	/**
	 * Defines header parameters recognized by the player
	 */
	class PlayerHeader {
		/**
		 * Header names use the lowercase "mn-" prefix.
		 */
		public static final String PURCHASE_TOKEN = "mn-purchase";
		public static final String PACKAGES_TOKEN = "mn-packages";
		public static final String SERVICES_TOKEN = "mn-services";
		public static final String PRM_SESSION_TOKEN = "mn-prm-session";
		public static final String DEVICE_FILTERS_TOKEN = "mn-device-filters";
		public static final String PLAYBACK_RESOURCE_TOKEN = "mn-playback";
	}



	/**
	 * Copy of a PlayableResource, so the original reference is not kept
	 */
	class Private extends PlayableResourceImpl {

		/**
		 * Private, so makePrivate is the only way to obtain a copy; it copies the nine listed
		 * fields but not header params or protocol data.
		 */
		private Private(PlayableResource originated) {
			super(originated.isEncrypted(),
				  originated.getPlayableProtocol(),
				  originated.getPlaybackUrl(),
				  originated.getAnalyticsSubObjectId(),
				  originated.getEncryptionType(),
				  originated.getPadin(),
				  originated.getPadout(),
				  originated.getStartOffset(),
				  originated.getEndOffset()
			);
		}
	}

	/**
	 * Creates a copy of the given resource, so the original reference is not kept
	 */
	static PlayableResource makePrivate(PlayableResource playableResourceWithReference) {
		return new Private(playableResourceWithReference);
	}


	Boolean getEncrypted();
	String getEncryptionType();
	int getPadin();
	int getPadout();
	int getStartOffset();
	int getEndOffset();
	boolean isEncrypted();
	Protocol getPlayableProtocol();
	String getPlaybackUrl();
	/**
	 * Returns false for a null URL and for an empty one.
	 */
	boolean hasPlaybackUrl(); // has neither null nor empty playback url
	void addHeaderParam(String key, String value);
	HashMap<String, String> getHeaderParams();
	void setProtocolData(String key, Object obj);
	Object getProtocolData(String key);
	String getAnalyticsSubObjectId();

	/**
	 * Method for detecting wrong encryption (encrypted version of igmp etc)
	 */
	static boolean checkEncryption(PlayableResource playableResource) {
		// An unencrypted resource always passes the check, whatever its protocol.
		if (!playableResource.isEncrypted()) {
			return true;
		}

		switch (playableResource.getPlayableProtocol()) {
			case HLS:
				// Encrypted HLS passes if the native player supports it or a CAS server is
				// configured.
				return PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE || ItvEdgeManager.CAS_SERVER != null;
			case IGMP:
			case IGMPV3:
				return PlayableImpl.SUPPORT_ENCRYPTED_MULTICAST;
			// Encrypted resources with any other protocol are accepted without a check.
			default:
				return true;
		}
	}

	default JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("encryption", getEncryptionType());
		// Throws NullPointerException if getPlayableProtocol returns null.
		json.put("protocol", getPlayableProtocol().name());
		json.put("url", getPlaybackUrl());
		json.put("playbackResourceId", getAnalyticsSubObjectId());
		json.put("padIn", getPadin());
		json.put("padOut", getPadout());
		json.put("startOffset", getStartOffset());
		json.put("endOffset", getEndOffset());
		return json;
	}
}
