/*
 * Keeps stream metadata in two maps: values set locally and not yet accepted, and values the
 * network layer has taken. Setters put only non-empty values into the local map, and
 * updateServerMetadata sends it only when an entry differs from the server map and the content id
 * is non-negative; on success the entries move to the server map and the local map is emptied.
 * Map-based updates are checked for mandatory fields, filtered to the keys allowed for the media
 * type, given reference keys from the playback identifier, and queued while a login is in
 * progress. The deprecated methods fill the local map from fixed arguments.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

final class StreamMetadata {

    private static final String TAG = StreamMetadata.class.getSimpleName();

    Map<String, String> localMetadata;
    Map<String, String> serverMetadata;
    private Context context;
    private Stream stream;
    /**
     * Maps content id to a flag; updateServerMetadata records false for the id before each send
     * attempt.
     */
    private Map<Long, Boolean> sentMetadataMap;
    private static final String EXTERNAL_CHANNEL_REF = "external_channel_ref";
    private static final String EXTERNAL_PROGRAMME_REF = "external_programme_ref";

    StreamMetadata(Context context, Stream stream) {
        this.localMetadata = new HashMap<>();
        this.serverMetadata = new HashMap<>();
        this.sentMetadataMap = new HashMap<>();

        this.context = context;
        this.stream = stream;
    }

    @Deprecated
    Monitor.Status metadataDetails(String category, String contentId, String description, String episodeName, String episodeNumber,
            String seriesName, String title,
            String providerId) {
        setLocalMetadata("title", episodeName);
        setLocalMetadata("category", title);
        setLocalMetadata("description", description);
        setLocalMetadata("season", seriesName);
        setLocalMetadata("episode", episodeNumber);
        setLocalMetadata("catalogue_reference", contentId);
        setLocalMetadata("language", providerId);

        updateServerMetadata(context);

        return Monitor.Status.OK;
    }

    @Deprecated
    Monitor.Status metadataDimensions(int height, int width) {
        setLocalMetadata("width", String.valueOf(height));
        setLocalMetadata("height", String.valueOf(width));

        updateServerMetadata(context);

        return Monitor.Status.OK;
    }

    @Deprecated
    Monitor.Status metadataDuration(long duration) {
        // The metadata gets the run time in seconds, while expectedPlayTime keeps the given
        // milliseconds.
        long durationSeconds = MonitorUtils.millisecondsToSeconds(duration);
        setLocalMetadata("run_time", String.valueOf(durationSeconds));

        updateServerMetadata(context);

        stream.playback.expectedPlayTime = duration;

        return Monitor.Status.OK;
    }

    /**
     * Replaces the maps instead of clearing them and sets the content id to -2, which makes
     * isLocalMetadataUpdated report no change until a non-negative id is set; Hashtable rejects
     * null keys and values.
     */
    @Deprecated
    void metadataInitialise() {
        stream.playback.expectedPlayTime = -1;
        stream.errorHandler.frameErrorCount = 0;
        stream.playback.setContentId(-2);
        localMetadata = new Hashtable<>();
        serverMetadata = new Hashtable<>();
        MonitorLog.info(context, stream.configuration, "Event add: metadata_initialise (local)", "metadata has been cleared");
    }

    @Deprecated
    Monitor.Status metadataIdentity(String referenceCode, Monitor.MediaType type, boolean audioExpected, boolean videoExpected) {
        // On failed validation nothing changes and ERROR is returned; on success the old metadata
        // is dropped before the new identity is stored.
        if (InputValidator.metadataIdentity(referenceCode, type, audioExpected, videoExpected)) {

            metadataInitialise();
            stream.playback.mediaType = type;
            stream.playback.mediaUrl = null;
            stream.playback.audioExpected = audioExpected;
            stream.playback.videoExpected = videoExpected;
            stream.playback.referenceCode = referenceCode;
            stream.playback.pendingPvrStartEvent = null;

            MonitorLog.info(context, stream.configuration, "metadata_identity (local)", "referenceCode=" + referenceCode,
                    "mediaType=" + stream.playback.mediaType, "audioExpected=" + audioExpected, "videoExpected=" + videoExpected);

            return Monitor.Status.OK;
        } else {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "referenceCode:" + referenceCode, "type:" + type, "audioExpected:" + audioExpected,
                    "videoExpected:" + videoExpected);
            return Monitor.Status.ERROR;
        }
    }

    /**
     * Null and empty values are ignored, so a setter can never remove or blank a key; a non-empty
     * value overwrites the old one.
     */
    void setLocalMetadata(String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            this.localMetadata.put(name, value);
        }
    }

    void updateServerMetadata(Context context) {
        if (isLocalMetadataUpdated()) {
            String appId = stream.configuration.getAppId();

            long contentId = stream.playback.getContentId();
            sentMetadataMap.put(contentId, false);

            // Local entries are copied to the server map and the local map cleared only when the
            // send succeeds; on failure they stay for the next attempt.
            if (NetworkManager.sendMetadata(context, stream.streamHandle, this.localMetadata, stream.playback.mediaType, stream.playback.identifiedType,
                    stream.offset, appId, contentId)) {
                for (String key : localMetadata.keySet()) {
                    if (!TextUtils.isEmpty(localMetadata.get(key))) {
                        serverMetadata.put(key, localMetadata.get(key));
                    }
                }
                localMetadata.clear();

                MonitorLog.info(context, stream.configuration, "updateServerMetadata Metadata send");
            } else {
                MonitorLog.info(context, stream.configuration, "updateServerMetadata Metadata not send");
            }
        } else {
            MonitorLog.info(context, stream.configuration, "updateServerMetadata Metadata is not changed");
        }
    }

    /**
     * Example: local {title=A} with server {title=A} gives false, while server {title=B} or no
     * title gives true; a negative content id, such as -2 after metadataInitialise, always gives
     * false.
     */
    private boolean isLocalMetadataUpdated() {
        boolean result = false;
        if (0 <= stream.playback.getContentId()) {
            for (String key : localMetadata.keySet()) {
                if (!TextUtils.isEmpty(localMetadata.get(key)) && (!serverMetadata.containsKey(key) || !serverMetadata.get(key)
                        .equals(localMetadata.get(key)))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    void cleanSentMetadataMap() {
        sentMetadataMap.clear();
    }

    /**
     * Returns the live map, so callers see and change the same instance.
     */
    Map<Long, Boolean> getSentMetadataMap() {
        return this.sentMetadataMap;
    }

    /**
     * Writes into the given map and returns it; for ON_DEMAND it adds the programme reference and,
     * when the identifier is a URL, the URL key too, and other media types leave the map
     * unchanged.
     */
    Map<String, String> populateReferenceMetadata(Map<String, String> metadata, Monitor.MediaType mediaType) {

        if (mediaType == Monitor.MediaType.ON_DEMAND) {
            metadata.put(EXTERNAL_PROGRAMME_REF, stream.playback.identifier);
            if (Monitor.IdentifiedType.URL == stream.playback.identifiedType) {
                metadata.put(Monitor.MetadataType1.URL.toString(), stream.playback.identifier);
            }
        } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
            metadata.put(EXTERNAL_CHANNEL_REF, stream.playback.identifier);
        }
        return metadata;
    }

    /**
     * Builds a new map, so the caller's map is untouched; media types other than ON_DEMAND, linear
     * or broadcast give an empty result, and String.valueOf turns null keys or values into the
     * text null.
     */
    Map<String, String> removeNotValidMetadata(Map<String, String> metadata, Monitor.MediaType mediaType) {
        Map<String, String> filteredMetadata = new HashMap<>();

        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());

            if (mediaType == Monitor.MediaType.ON_DEMAND) {
                if (Monitor.MetadataType1.containKey(key)) {
                    filteredMetadata.put(key, value);
                }
            } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
                if (Monitor.MetadataType2.containKey(key)) {
                    filteredMetadata.put(key, value);
                }
            }
        }

        return filteredMetadata;
    }

    /**
     * Picks the mandatory field set from the stream's media type, not from the type passed to
     * updateMetadata; any other media type fails.
     */
    boolean hasMandatoryFields(Map<String, String> metadata) {
        if (stream.playback.mediaType == Monitor.MediaType.ON_DEMAND) {
            return Monitor.MetadataType1.hasMandatoryFields(metadata);
        } else if ((stream.playback.mediaType == Monitor.MediaType.LINEAR_CHANNEL) || (stream.playback.mediaType == Monitor.MediaType.BROADCAST_CHANNEL)) {
            return Monitor.MetadataType2.hasMandatoryFields(metadata);
        }
        return false;
    }

    Monitor.Status updateMetadataRequest(Monitor.MediaType mediaType) {
        return updateMetadataRequest(this.localMetadata, mediaType);
    }

    /**
     * Returns ERROR when neither logged in nor logging in; while a login is pending the request is
     * queued and OK is returned before it is applied.
     */
    Monitor.Status updateMetadataRequest(Map<String, String> metadata, Monitor.MediaType mediaType) {
        Monitor.Status result = Monitor.Status.ERROR;
        if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
            result = updateMetadata(metadata, mediaType);
        } else if (MonitorAgent.getInstance().getLoginManager().isLoginInProgress()) {
            RequestQueue.getInstance().add(new RequestQueue.MetadataRequest(stream, metadata, mediaType));
            result = Monitor.Status.OK;
        }
        return result;
    }

    /**
     * Needs a non-null map and the metadata_active setting; entries pass through setLocalMetadata,
     * so empty values are skipped, and OK is returned even when nothing changed or the send fails.
     */
    Monitor.Status updateMetadata(Map<String, String> metadata, Monitor.MediaType mediaType) {
        Monitor.Status result = Monitor.Status.ERROR;
        if (metadata != null && stream.configuration.is("metadata_active")) {
            if (hasMandatoryFields(metadata)) {
                Map<String, String> filteredMetadata = removeNotValidMetadata(metadata, mediaType);
                Map<String, String> finalMetadata = populateReferenceMetadata(filteredMetadata, mediaType);
                for (Map.Entry<String, String> entry : finalMetadata.entrySet()) {
                    setLocalMetadata(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
                updateServerMetadata(context);
                result = Monitor.Status.OK;
            } else {
                MonitorLog.info(context, stream.configuration, "Error. Metadata map do not has all mandatory fields", "");
            }
        }
        return result;
    }

    /**
     * Clears the maps in place, so callers holding the map from getSentMetadataMap see it emptied.
     */
    void resetVariables() {
        localMetadata.clear();
        serverMetadata.clear();
        sentMetadataMap.clear();
    }
}
