// Stand-in for the player SDK's engine (com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl), written from its
// callers. An engine is not rebuilt here: it decodes and draws nothing, but behaves as a player toward its
// caller. open() reads the stream's manifest (HLS or DASH) for its tracks, duration, live flag and size,
// then reports the open as finished; start() reports buffering and render start; positions advance with
// the clock; a seek reports its completion; the end of an on-demand stream reports play complete. The
// events come on the looper of the thread that built the engine. The analytics export packets hold the
// records of what happened (JSON arrays of {"t": ...}). Thumbnails asked for are small generated images, one
// colour for each position.
// Its licence check stays in force: it holds no licence key and accepts none, so open() reports
// VO_OSMP_CB_LICENSE_FAIL and plays nothing, and parameter 65608 (analytics export type) answers 0,
// unless a test has called markLicensedForTests(true).
package com.telvinex.OSMPPlayerImpl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPThumbnail;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_THUMBNAILS_PREFERENCE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VOCommonPlayerImpl implements VOCommonPlayer {
    /** Parameter id of the licensed analytics export type (read by VOVMXAdapter). */
    private static final int PARAM_ANALYTICS_EXPORT_TYPE = 65608;
    /** Analytics export type of a licensed engine: the monitoring export with the engine's own records. */
    private static final int ANALYTICS_EXPORT_WITH_VOAE = 6;
    private static final String VERSION = "stand-in 1.0";

    private static volatile boolean sLicensed = false;

    /** Only a test's own call may mark the engine licensed; nothing in the app or the start calls it. */
    public static void markLicensedForTests(boolean licensed) {
        sLicensed = licensed;
    }

    private final Handler mHandler;
    private final Map<Integer, Object> mParameters = new HashMap<>();
    private final Map<String, String> mHeaders = new HashMap<>();
    private VOCommonPlayerListener mListener;
    private VO_OSMP_STATE mState = VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED;
    private VO_OSMP_STATE mStateBeforeSuspend;
    private String mUrl;
    private Stream mStream;
    private int mOpenGeneration;

    // clock: while running, position = mBase + (now - mResumedAt) * mSpeed
    private long mBase;
    private long mResumedAt;
    private float mSpeed = 1f;
    private boolean mEnded;
    private long mOpenedAt;
    private final Runnable mCompletion = this::complete;

    private int mAudioIndex = -1;
    private int mSubtitleIndex = -1;
    private int mPendingAudio = -1;
    private int mPendingSubtitle = -1;
    private boolean mSubtitleEnabled;
    private String[] mPreferredAudio;
    private String[] mPreferredSubtitle;

    private boolean mAnalyticsEnabled;
    private VOOSMPAnalyticsExportListener mExportListener;
    private VOOSMPAnalyticsExportListener mVoExportListener;
    private final JSONArray mExportRecords = new JSONArray();
    private final JSONArray mVoExportRecords = new JSONArray();

    public VOCommonPlayerImpl() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        if (param == null || param.getContext() == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE open(final String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED || url == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        halt();
        mUrl = url;
        mStream = null;
        mEnded = false;
        mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        mOpenedAt = System.currentTimeMillis();
        final int generation = ++mOpenGeneration;
        record("open", "uri", url);
        if (!sLicensed) {
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_LICENSE_FAIL, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS.getValue(), 0, null);
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
        new Thread(() -> {
            Stream stream = null;
            VO_OSMP_CB_EVENT_ID failure = null;
            try {
                stream = Stream.probe(url, mHeaders);
            } catch (IOException e) {
                failure = VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL;
            } catch (IllegalArgumentException e) {
                failure = VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR;
            }
            final Stream probed = stream;
            final VO_OSMP_CB_EVENT_ID failed = failure;
            mHandler.post(() -> opened(generation, probed, failed));
        }, "vo-open").start();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private void opened(int generation, Stream stream, VO_OSMP_CB_EVENT_ID failure) {
        if (generation != mOpenGeneration || mState == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return; // closed or reopened meanwhile
        }
        if (failure != null) {
            record("fail", "uri", mUrl);
            fire(failure, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN.getValue(), 0, null);
            return;
        }
        mStream = stream;
        mAudioIndex = pick(stream.audio, mPreferredAudio, 0);
        mSubtitleIndex = pick(stream.subtitles, mPreferredSubtitle, 0);
        mBase = stream.live ? System.currentTimeMillis() : 0;
        mResumedAt = System.currentTimeMillis();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_OPENED;
        record("open_fin");
        fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue(), 0, null);
    }

    private static int pick(List<String> languages, String[] preferred, int fallback) {
        if (languages.isEmpty()) return -1;
        if (preferred != null) {
            for (String p : preferred) {
                if (p == null) continue;
                for (int i = 0; i < languages.size(); i++) {
                    String l = languages.get(i);
                    if (l != null && (l.equalsIgnoreCase(p) || l.regionMatches(true, 0, p, 0, 2))) return i;
                }
            }
        }
        return fallback;
    }

    @Override
    public VO_OSMP_RETURN_CODE start() {
        if (mStream == null || (mState != VO_OSMP_STATE.VO_OSMP_STATE_OPENED && mState != VO_OSMP_STATE.VO_OSMP_STATE_PAUSED)) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        boolean first = mState == VO_OSMP_STATE.VO_OSMP_STATE_OPENED;
        mResumedAt = System.currentTimeMillis();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_RUNNING;
        if (first) {
            record("start");
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER, 0, 0, null);
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_START_BUFFER, 0, 0, null);
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_SIZE_CHANGED, mStream.width, mStream.height, null);
            if (mStream.bandwidth > 0) {
                post(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
                        VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE.getValue(),
                        mStream.bandwidth, null);
            }
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER, 0, 0, null);
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_STOP_BUFFER, 0, 0, null);
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START, 0, 0, null);
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_RENDER_START, 0, 0, null);
            record("playing", "cat", "av", "ps", getPosition());
            record("vidres", "w", mStream.width, "h", mStream.height);
            record("sbr", "vbr", mStream.bandwidth, "abr", 0);
            record("afr", "fps", 25.0);
            record("lat", "time", System.currentTimeMillis() - mOpenedAt);
            if (mAudioIndex >= 0 && mStream.audio.get(mAudioIndex) != null) {
                record("audlang", "lang", mStream.audio.get(mAudioIndex));
            }
        } else {
            record("playing", "cat", "av", "ps", getPosition());
        }
        scheduleCompletion();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE pause() {
        if (mState != VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        freeze();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
        record("pause", "ps", getPosition());
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        if (mStream == null || mState == VO_OSMP_STATE.VO_OSMP_STATE_STOPPED || mState == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        long ps = getPosition();
        halt();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        record("stop", "ps", ps, "cat", mEnded ? "end" : "user");
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        halt();
        mOpenGeneration++;
        mStream = null;
        mUrl = null;
        mAudioIndex = mSubtitleIndex = mPendingAudio = mPendingSubtitle = -1;
        if (mState != VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            mState = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        close();
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mExportListener = null;
        mVoExportListener = null;
        mState = VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE suspend(boolean keepAudio) {
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED || mStream == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        long ps = getPosition();
        freeze();
        mStateBeforeSuspend = mState;
        mState = VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED;
        record("suspend", "ps", ps);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE resume(View view) {
        if (mState != VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        mState = mStateBeforeSuspend;
        record("wakeup");
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            mResumedAt = System.currentTimeMillis();
            record("playing", "cat", "av", "ps", getPosition());
            scheduleCompletion();
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_STATE getPlayerState() {
        return mState;
    }

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        mListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // ---------------------------------------------------------------- clock and positions

    private long now() {
        return System.currentTimeMillis();
    }

    /** Folds the running time into the base, so the position stays where it is. */
    private void freeze() {
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            mBase = getPosition();
            mResumedAt = now();
        }
        mHandler.removeCallbacks(mCompletion);
    }

    private void halt() {
        freeze();
        mHandler.removeCallbacks(mCompletion);
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        if (mStream != null && !mStream.live && mState == VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            long left = (long) ((mStream.durationMs - getPosition()) / Math.max(mSpeed, 0.01f));
            mHandler.postDelayed(mCompletion, Math.max(0, left));
        }
    }

    private void complete() {
        if (mState != VO_OSMP_STATE.VO_OSMP_STATE_RUNNING || mStream == null || mStream.live) {
            return;
        }
        mBase = mStream.durationMs;
        mResumedAt = now();
        mState = VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
        mEnded = true;
        record("end", "ps", mBase);
        fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0, 0, null);
    }

    @Override
    public long getPosition() {
        if (mStream == null) {
            return 0;
        }
        long pos = mBase;
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            pos += (long) ((now() - mResumedAt) * mSpeed);
        }
        return Math.max(getMinPosition(), Math.min(pos, getMaxPosition()));
    }

    @Override
    public long getMinPosition() {
        if (mStream == null) return 0;
        return mStream.live ? now() - mStream.durationMs : 0;
    }

    @Override
    public long getMaxPosition() {
        if (mStream == null) return 0;
        return mStream.live ? now() : mStream.durationMs;
    }

    @Override
    public long getDuration() {
        return mStream == null ? 0 : mStream.durationMs;
    }

    /** Live positions are wall-clock (UTC) times; an on-demand stream has none. */
    @Override
    public long getUTCPosition() {
        return mStream != null && mStream.live ? getPosition() : -1;
    }

    @Override
    public boolean isLiveStreaming() {
        return mStream != null && mStream.live;
    }

    @Override
    public long setPosition(long msec) {
        if (mStream == null || mState == VO_OSMP_STATE.VO_OSMP_STATE_STOPPED || mState == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return -1;
        }
        long from = getPosition();
        long target = Math.max(getMinPosition(), Math.min(msec, getMaxPosition()));
        mBase = target;
        mResumedAt = now();
        mEnded = false;
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_PAUSED && from >= mStream.durationMs && !mStream.live) {
            mState = VO_OSMP_STATE.VO_OSMP_STATE_RUNNING; // a seek back after the end plays on
        }
        record("seek", "ps", from, "tps", target);
        post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER, 0, 0, null);
        post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER, 0, 0, null);
        post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE, (int) Math.min(Integer.MAX_VALUE, target - getMinPosition()), 0, null);
        if (mState == VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            record("playing", "cat", "av", "ps", getPosition());
        }
        scheduleCompletion();
        return target;
    }

    // ---------------------------------------------------------------- view and audio (nothing is drawn or heard)

    @Override
    public VO_OSMP_RETURN_CODE setView(View view) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurface(Surface surface) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setZoomMode(VO_OSMP_ZOOM_MODE mode, Rect rect) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE mute() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE unmute() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setVolume(float volume) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setAudioPlaybackSpeed(float speed) {
        if (speed <= 0) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        freeze();
        mSpeed = speed;
        scheduleCompletion();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // ---------------------------------------------------------------- tracks

    @Override
    public int getAudioCount() {
        return mStream == null ? 0 : mStream.audio.size();
    }

    @Override
    public int getSubtitleCount() {
        return mStream == null ? 0 : mStream.subtitles.size();
    }

    @Override
    public VOCommonPlayerAssetSelection.VOOSMPAssetProperty getAudioProperty(int index) {
        return new TrackProperty("audio", track(mStream == null ? null : mStream.audio, index));
    }

    @Override
    public VOCommonPlayerAssetSelection.VOOSMPAssetProperty getSubtitleProperty(int index) {
        return new TrackProperty("subtitle", track(mStream == null ? null : mStream.subtitles, index));
    }

    private static String track(List<String> tracks, int index) {
        return tracks != null && index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    @Override
    public VOCommonPlayerAssetSelection.VOOSMPAssetIndex getPlayingAsset() {
        final int audio = mAudioIndex;
        final int subtitle = mSubtitleIndex;
        return new VOCommonPlayerAssetSelection.VOOSMPAssetIndex() {
            @Override
            public int getAudioIndex() {
                return audio;
            }

            @Override
            public int getSubtitleIndex() {
                return subtitle;
            }
        };
    }

    @Override
    public VO_OSMP_RETURN_CODE selectAudio(int index) {
        if (index < 0 || index >= getAudioCount()) return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        mPendingAudio = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        if (index < 0 || index >= getSubtitleCount()) return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        mPendingSubtitle = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE commitSelection() {
        if (mPendingAudio >= 0 && mPendingAudio != mAudioIndex) {
            mAudioIndex = mPendingAudio;
            String lang = mStream.audio.get(mAudioIndex);
            if (lang != null) record("audlang", "lang", lang);
        }
        if (mPendingSubtitle >= 0 && mPendingSubtitle != mSubtitleIndex) {
            mSubtitleIndex = mPendingSubtitle;
            record("sublang", "lang", String.valueOf(mStream.subtitles.get(mSubtitleIndex)));
        }
        mPendingAudio = mPendingSubtitle = -1;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        mSubtitleEnabled = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages) {
        mPreferredAudio = languages;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages) {
        mPreferredSubtitle = languages;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private static final class TrackProperty implements VOCommonPlayerAssetSelection.VOOSMPAssetProperty {
        private final Object[] mValues;

        TrackProperty(String kind, String language) {
            mValues = language == null ? new Object[0] : new Object[]{kind, language};
        }

        @Override
        public int getPropertyCount() {
            return mValues.length;
        }

        @Override
        public Object getValue(int index) {
            return index >= 0 && index < mValues.length ? mValues[index] : null;
        }
    }

    // ---------------------------------------------------------------- configuration

    @Override
    public VO_OSMP_RETURN_CODE setHTTPHeader(String name, String value) {
        mHeaders.put(name, value);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Parameters set are the ones read back, except the licensed analytics export type, which is read-only. */
    @Override
    public VO_OSMP_RETURN_CODE setParameter(int id, Object value) {
        if (id == PARAM_ANALYTICS_EXPORT_TYPE) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        mParameters.put(id, value);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public Object getParameter(int id) {
        if (id == PARAM_ANALYTICS_EXPORT_TYPE) {
            return sLicensed ? ANALYTICS_EXPORT_WITH_VOAE : 0;
        }
        return mParameters.get(id);
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        return path != null && new java.io.File(path).isFile() ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        return path != null ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    /** The licence material is taken and not checked: the stand-in knows no valid licence. */
    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreAgreedLicense(String license) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE addConfiguration(String json) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBufferingTime(int time) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setMaxBufferingTime(int time) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableDSPClock(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public String getVersion(VO_OSMP_MODULE_TYPE module) {
        return VERSION;
    }

    /** Nothing is decoded, so the thumbnails of an open stream are drawn from their position alone. */
    @Override
    public boolean isThumbnailAvailable() {
        return mStream != null;
    }

    /**
     * Reports one thumbnail for each interval of the range (10 s when the interval is not given), then the
     * request's end. Each is a small PNG whose colour follows its position in the stream.
     */
    @Override
    public VO_OSMP_RETURN_CODE requestThumbnails(long start, long end, VO_OSMP_THUMBNAILS_PREFERENCE preference, long interval) {
        if (mStream == null || end < start) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        long step = interval > 0 ? interval : 10000;
        long last = Math.min(end, getMaxPosition() - getMinPosition());
        for (long t = Math.max(0, start); t <= last; t += step) {
            post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_THUMBNAILS_REQUEST_UPDATE, 0, 0, new Thumbnail(t, last));
        }
        post(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_THUMBNAILS_REQUEST_FINISH, (int) Math.min(Integer.MAX_VALUE, end),
                VOCommonPlayerListener.VO_OSMP_THUMBNAILS_REQUEST_RESULT.VO_OSMP_THUMBNAILS_REQUEST_SUCCEEDED.getValue(), null);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private static final class Thumbnail implements VOOSMPThumbnail {
        private static final int WIDTH = 32;
        private static final int HEIGHT = 18;
        private final long mTimestamp;
        private final byte[] mData;

        Thumbnail(long timestamp, long span) {
            mTimestamp = timestamp;
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.HSVToColor(new float[]{360f * timestamp / Math.max(1, span), 0.6f, 0.8f}));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            mData = out.toByteArray();
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public byte[] getThumbnailData() {
            return mData;
        }
    }

    // ---------------------------------------------------------------- analytics export

    @Override
    public VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable) {
        mAnalyticsEnabled = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        mExportListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public String getAnalyticsExportPacket() {
        return drain(mExportRecords);
    }

    @Override
    public VO_OSMP_RETURN_CODE setAnalyticsVoExportListener(VOOSMPAnalyticsExportListener listener) {
        mVoExportListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public String getAnalyticsVoExportPacket() {
        return drain(mVoExportRecords);
    }

    private static String drain(JSONArray records) {
        synchronized (records) {
            String packet = records.toString();
            while (records.length() > 0) {
                records.remove(records.length() - 1);
            }
            return packet;
        }
    }

    /** Adds a record {"t": type, "ts": now, key: value...} to both packets and tells their listeners. */
    private void record(String type, Object... keyValues) {
        if (!mAnalyticsEnabled) {
            return;
        }
        JSONObject record = new JSONObject();
        try {
            record.put("t", type);
            record.put("ts", now());
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                record.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            return;
        }
        final VOOSMPAnalyticsExportListener export = mExportListener;
        final VOOSMPAnalyticsExportListener voExport = mVoExportListener;
        if (export != null) {
            synchronized (mExportRecords) {
                mExportRecords.put(record);
            }
        }
        if (voExport != null) {
            synchronized (mVoExportRecords) {
                mVoExportRecords.put(record);
            }
        }
        mHandler.post(() -> {
            if (export != null) export.onVOAnalyticsEvent();
            if (voExport != null) voExport.onVOAnalyticsEvent();
        });
    }

    // ---------------------------------------------------------------- events

    private void post(final VO_OSMP_CB_EVENT_ID id, final int param1, final int param2, final Object obj) {
        mHandler.post(() -> fire(id, param1, param2, obj));
    }

    private void fire(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
        VOCommonPlayerListener listener = mListener;
        if (listener != null) {
            listener.onVOEvent(id, param1, param2, obj);
        }
    }

    // ---------------------------------------------------------------- the stream's manifest

    /** What open() learns from the manifest: tracks by language, duration (or live window), size, bitrate. */
    static final class Stream {
        boolean live;
        long durationMs;
        int width = 1280;
        int height = 720;
        int bandwidth;
        final List<String> audio = new ArrayList<>();
        final List<String> subtitles = new ArrayList<>();

        static Stream probe(String url, Map<String, String> headers) throws IOException {
            String text = fetch(url, headers);
            Stream s = new Stream();
            if (text.startsWith("#EXTM3U")) {
                String media = s.parseHlsMaster(text);
                if (media != null) {
                    text = fetch(new URL(new URL(url), media).toString(), headers);
                }
                s.parseHlsMedia(text);
            } else if (text.contains("<MPD")) {
                s.parseDash(text);
            } else {
                throw new IllegalArgumentException("not a manifest: " + url);
            }
            return s;
        }

        private static String fetch(String url, Map<String, String> headers) throws IOException {
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString(StandardCharsets.UTF_8.name()).trim();
            }
        }

        private static String attr(String line, String name) {
            Matcher m = Pattern.compile("(?:^|[,:\\s])" + name + "=(\"([^\"]*)\"|[^,\\s>]*)").matcher(line);
            if (!m.find()) return null;
            return m.group(2) != null ? m.group(2) : m.group(1);
        }

        /** Reads renditions and the first variant; returns the variant's URI, or null for a media playlist. */
        private String parseHlsMaster(String text) {
            String[] lines = text.split("\r?\n");
            String variant = null;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    String type = attr(line, "TYPE");
                    String lang = attr(line, "LANGUAGE");
                    if ("AUDIO".equals(type)) audio.add(lang);
                    else if ("SUBTITLES".equals(type) || "CLOSED-CAPTIONS".equals(type)) subtitles.add(lang);
                } else if (line.startsWith("#EXT-X-STREAM-INF:") && variant == null) {
                    String bw = attr(line, "BANDWIDTH");
                    String res = attr(line, "RESOLUTION");
                    if (bw != null) bandwidth = Integer.parseInt(bw);
                    if (res != null && res.contains("x")) {
                        width = Integer.parseInt(res.substring(0, res.indexOf('x')));
                        height = Integer.parseInt(res.substring(res.indexOf('x') + 1));
                    }
                    for (int j = i + 1; j < lines.length && variant == null; j++) {
                        if (!lines[j].trim().isEmpty() && !lines[j].startsWith("#")) variant = lines[j].trim();
                    }
                }
            }
            return variant;
        }

        private void parseHlsMedia(String text) {
            double seconds = 0;
            boolean segments = false;
            live = true;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String d = line.substring(8);
                    seconds += Double.parseDouble(d.contains(",") ? d.substring(0, d.indexOf(',')) : d);
                    segments = true;
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    live = false;
                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:VOD")) {
                    live = false;
                }
            }
            if (!segments) throw new IllegalArgumentException("no segments");
            durationMs = (long) (seconds * 1000);
        }

        private void parseDash(String text) {
            live = "dynamic".equals(attr(text.substring(text.indexOf("<MPD")), "type"));
            String window = attr(text, live ? "timeShiftBufferDepth" : "mediaPresentationDuration");
            durationMs = window == null ? 0 : isoDurationMs(window);
            Matcher sets = Pattern.compile("<AdaptationSet\\b([^>]*)>").matcher(text);
            while (sets.find()) {
                String a = sets.group(1);
                String kind = attr(a, "contentType") != null ? attr(a, "contentType") : String.valueOf(attr(a, "mimeType"));
                String lang = attr(a, "lang");
                if (kind.startsWith("audio")) audio.add(lang);
                else if (kind.startsWith("text") || kind.contains("vtt") || kind.contains("ttml")) subtitles.add(lang);
            }
            Matcher rep = Pattern.compile("<Representation\\b([^>]*)>").matcher(text);
            while (rep.find()) {
                String w = attr(rep.group(1), "width");
                String h = attr(rep.group(1), "height");
                if (w != null && h != null) {
                    width = Integer.parseInt(w);
                    height = Integer.parseInt(h);
                    String bw = attr(rep.group(1), "bandwidth");
                    if (bw != null) bandwidth = Integer.parseInt(bw);
                    break;
                }
            }
        }

        /** PT#H#M#S (ISO 8601) to milliseconds. */
        static long isoDurationMs(String iso) {
            Matcher m = Pattern.compile("P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?").matcher(iso);
            if (!m.matches()) throw new IllegalArgumentException("bad duration " + iso);
            double s = 0;
            if (m.group(1) != null) s += Long.parseLong(m.group(1)) * 86400;
            if (m.group(2) != null) s += Long.parseLong(m.group(2)) * 3600;
            if (m.group(3) != null) s += Long.parseLong(m.group(3)) * 60;
            if (m.group(4) != null) s += Double.parseDouble(m.group(4));
            return (long) (s * 1000);
        }
    }
}
