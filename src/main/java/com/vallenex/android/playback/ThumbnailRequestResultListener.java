package com.vallenex.android.playback;

/**
 * Told by a ThumbnailHandler of each thumbnail it stored and of the end of a thumbnail request.
 */
public interface ThumbnailRequestResultListener {

    /**
     * @param index slot of the thumbnail in the seek data's positions
     * @param data  the thumbnail's image bytes
     */
    void onThumbnailRequestResultUpdated(int index, byte[] data);

    /**
     * @param success false only when the player reported the request as failed
     * @param result  the value the player reported with the end of the request
     */
    void onThumbnailRequestResultFinished(boolean success, long result);
}
