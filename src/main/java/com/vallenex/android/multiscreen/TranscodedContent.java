package com.vallenex.android.multiscreen;

import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Content a screen has made available in answer to a transcode request (ContentAvailable): the
 * content's URI and the URL it can be played from.
 */
public class TranscodedContent {

	private static final String PLAYBACK_TAG = "Playback";

	public final String uri;
	public final String playbackUrl;

	/**
	 * @throws MalformedURLException if the message carries no valid playback URL
	 */
	public TranscodedContent(JSONObject message) throws MalformedURLException {
		// uri is null when the message has no URI tag.
		uri = message.optString(JSONMessageFactory.URI_TAG, null);
		// A missing Playback tag gives an empty string, which new URL rejects. The constructor
		// then throws instead of storing an empty URL.
		playbackUrl = new URL(message.optString(PLAYBACK_TAG)).toString();
	}
}
