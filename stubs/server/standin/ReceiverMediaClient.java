/*
 * Stand-in for the RemoteMediaClient of a session to a cast receiver (the receiver is a device, and
 * the client's channel to it belongs to the Cast host, the Play services app). It records each load
 * request the app sends and plays the loaded item as a receiver would: playing from the requested
 * position, with its position taken from the clock, paused and resumed, seeked, stopped, with the
 * length and the audio and subtitle tracks it reads from the stream's playlists and the active tracks
 * the app sets.
 * Its callbacks and listeners hear of each change.
 */
package standin;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ReceiverMediaClient extends RemoteMediaClient {

    private final List<MediaLoadRequestData> loads = new ArrayList<>();
    // the super constructor registers the media queue's callback before the fields are set
    private List<Callback> callbacks;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long positionAt;
    private long clockAt;
    private long[] activeTrackIds = new long[0];

    ReceiverMediaClient() {
        super(new com.google.android.gms.cast.internal.zzap(NAMESPACE));
    }

    /** The load requests the app sent, oldest first. */
    public List<MediaLoadRequestData> loads() {
        return loads;
    }

    @Override
    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        loads.add(request);
        mediaInfo = request.getMediaInfo();
        readStream(mediaInfo);
        activeTrackIds = request.getActiveTrackIds() != null ? request.getActiveTrackIds() : new long[0];
        moveTo(Math.max(0, request.getCurrentTime()),
                Boolean.FALSE.equals(request.getAutoplay()) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING);
        for (Callback callback : callbacks) {
            callback.onMetadataUpdated();
        }
        for (Listener listener : listeners) {
            listener.onMetadataUpdated();
        }
        return changed();
    }

    /**
     * Reads the item's HLS stream as a receiver does: the renditions of a master playlist (#EXT-X-MEDIA lines)
     * become its tracks, numbered from 1 in their order, and a media playlist that ends (#EXT-X-ENDLIST; a
     * master's first variant) gives its length, the sum of its segments.
     */
    private static void readStream(MediaInfo info) {
        List<MediaTrack> tracks = new ArrayList<>();
        try {
            URL url = new URL(info.getContentId());
            List<String> master = lines(url);
            List<String> media = master;
            for (int i = 0; i < master.size(); i++) {
                String line = master.get(i);
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    boolean text = line.contains("TYPE=SUBTITLES");
                    MediaTrack.Builder track = new MediaTrack.Builder(tracks.size() + 1, text ? MediaTrack.TYPE_TEXT : MediaTrack.TYPE_AUDIO)
                            .setLanguage(attribute(line, "LANGUAGE")).setName(attribute(line, "NAME"));
                    tracks.add((text ? track.setSubtype(MediaTrack.SUBTYPE_SUBTITLES) : track).build());
                } else if (line.startsWith("#EXT-X-STREAM-INF:") && media == master && i + 1 < master.size()) {
                    media = lines(new URL(url, master.get(i + 1)));
                }
            }
            double seconds = 0;
            for (String line : media) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8, line.indexOf(',')));
                }
            }
            if (media.contains("#EXT-X-ENDLIST")) {
                info.getWriter().setStreamDuration((long) (seconds * 1000));
            }
        } catch (IOException e) {
            // nothing to read: the item plays without a track list, with the length the sender gave
        }
        if (!tracks.isEmpty()) {
            info.getWriter().setMediaTracks(tracks);
        }
    }

    private static List<String> lines(URL url) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            return in.lines().map(String::trim).collect(Collectors.toList());
        }
    }

    private static String attribute(String line, String name) {
        int start = line.indexOf(name + "=\"");
        return start < 0 ? null : line.substring(start + name.length() + 2, line.indexOf('"', start + name.length() + 2));
    }

    @Override
    public PendingResult<MediaChannelResult> load(MediaInfo info, MediaLoadOptions options) {
        return load(new MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(options.getAutoplay())
                .setCurrentTime(options.getPlayPosition()).setActiveTrackIds(options.getActiveTrackIds())
                .setCustomData(options.getCustomData()).build());
    }

    @Override
    public PendingResult<MediaChannelResult> play(JSONObject customData) {
        moveTo(getApproximateStreamPosition(), MediaStatus.PLAYER_STATE_PLAYING);
        return changed();
    }

    @Override
    public PendingResult<MediaChannelResult> pause(JSONObject customData) {
        moveTo(getApproximateStreamPosition(), MediaStatus.PLAYER_STATE_PAUSED);
        return changed();
    }

    @Override
    public PendingResult<MediaChannelResult> stop(JSONObject customData) {
        idleReason = MediaStatus.IDLE_REASON_CANCELED;
        moveTo(getApproximateStreamPosition(), MediaStatus.PLAYER_STATE_IDLE);
        return changed();
    }

    @Override
    public void togglePlayback() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            pause(null);
        } else {
            play(null);
        }
    }

    @Override
    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
        moveTo(Math.max(0, options.getPosition()), playerState);
        return changed();
    }

    @Override
    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        activeTrackIds = trackIds.clone();
        return changed();
    }

    private void moveTo(long position, int state) {
        positionAt = position;
        clockAt = SystemClock.elapsedRealtime();
        playerState = state;
        if (state != MediaStatus.PLAYER_STATE_IDLE) {
            idleReason = MediaStatus.IDLE_REASON_NONE;
        }
    }

    private PendingResult<MediaChannelResult> changed() {
        for (Callback callback : callbacks) {
            callback.onStatusUpdated();
        }
        for (Listener listener : listeners) {
            listener.onStatusUpdated();
        }
        final Status status = new Status(CommonStatusCodes.SUCCESS);
        return PendingResults.immediatePendingResult((MediaChannelResult) new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public JSONObject getCustomData() {
                return null;
            }

            @Override
            public MediaError getMediaError() {
                return null;
            }
        });
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public MediaStatus getMediaStatus() {
        if (mediaInfo == null) {
            return null;
        }
        return new MediaStatus.Builder().setMediaInfo(mediaInfo).setPlayerState(playerState).setIdleReason(idleReason)
                .setStreamPosition(getApproximateStreamPosition()).setActiveTrackIds(activeTrackIds)
                .setSupportedMediaCommands(MediaStatus.COMMAND_PAUSE | MediaStatus.COMMAND_SEEK).build();
    }

    @Override
    public int getPlayerState() {
        return playerState;
    }

    @Override
    public int getIdleReason() {
        return idleReason;
    }

    @Override
    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    @Override
    public boolean isLiveStream() {
        return mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    @Override
    public long getApproximateStreamPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return positionAt;
        }
        return positionAt + SystemClock.elapsedRealtime() - clockAt;
    }

    @Override
    public long getStreamDuration() {
        return mediaInfo != null ? mediaInfo.getStreamDuration() : 0;
    }

    @Override
    public void registerCallback(Callback callback) {
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<>();
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void unregisterCallback(Callback callback) {
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
