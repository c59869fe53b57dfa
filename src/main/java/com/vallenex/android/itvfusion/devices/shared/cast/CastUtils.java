package com.vallenex.android.itvfusion.devices.shared.cast;

import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

/**
 * Helpers for passing cast media between screens.
 */
public class CastUtils {

    /**
     * These key strings are fixed, and some differ from their constant names. Anything reading the
     * bundle back must use these constants, not guess the literals.
     */
    public static final String KEY_CONTENT_ID = "movie-urls";
    public static final String KEY_CONTENT_TYPE = "content-type";
    public static final String KEY_STREAM_TYPE = "stream-type";
    public static final String KEY_STREAM_DURATION = "stream-duration";
    public static final String KEY_CUSTOM_DATA = "custom-data";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_IMAGES = "images";

    private CastUtils() {
    }

    /**
     * Packs the media into a bundle that can travel in an intent extra; a null media gives null.
     */
    public static Bundle mediaInfoToBundle(MediaInfo info) {
        if (info == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CONTENT_ID, info.getContentId());
        bundle.putString(KEY_CONTENT_TYPE, info.getContentType());
        bundle.putInt(KEY_STREAM_TYPE, info.getStreamType());
        bundle.putLong(KEY_STREAM_DURATION, info.getStreamDuration());
        // A Bundle can't hold a JSONObject, so custom data is stored as its JSON text. Without
        // custom data the key is left unset.
        if (info.getCustomData() != null) {
            bundle.putString(KEY_CUSTOM_DATA, info.getCustomData().toString());
        }
        MediaMetadata metadata = info.getMetadata();
        // Without metadata the title, subtitle and image keys are all absent. With metadata but no
        // images, the list is present but empty.
        if (metadata != null) {
            bundle.putString(KEY_TITLE, metadata.getString(MediaMetadata.KEY_TITLE));
            bundle.putString(KEY_SUBTITLE, metadata.getString(MediaMetadata.KEY_SUBTITLE));
            ArrayList<String> images = new ArrayList<>();
            for (WebImage image : metadata.getImages()) {
                // Images keep their metadata order and are stored as URL strings.
                images.add(image.getUrl().toString());
            }
            bundle.putStringArrayList(KEY_IMAGES, images);
        }
        return bundle;
    }
}
