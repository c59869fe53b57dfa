/*
 * Drives a VOCommonPlayer engine for video playback on top of SharedPlayer and turns its callbacks
 * into the listener codes of MinervaPlayerCallback. setVideoSurface creates the engine on demand
 * and configures it through initPlayer, setupParameters and initPlayerFeatures, in that order,
 * then registers this object for events and calls start, which opens the requested URL
 * asynchronously in playVideo. onVOEvent answers the engine: it starts playback once the open has
 * finished, orders seeks for restart TV and recordings, tracks buffering, and sends failures to
 * onError, which retries with a growing delay or with software decoding before it reports to the
 * superclass. Positions are exposed relative to the engine's minimum position. The thumbnail
 * requester, handler and display controller are created together in requestThumbnails and dropped
 * together when the stream closes or new seek data arrives.
 */
package com.vallenex.android.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.PlayerFeatures;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.playback.MinervaPlayerCallback.Code;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PlaybackUtils;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPChunkInfo;
import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPPlaylistData;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;
import com.telvinex.OSMPPlayerImpl.OSMPLicenseManager.VOOSMPLicenseManager;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPUtils.voOSChunkInfo;
import com.telvinex.OSMPUtils.voOSChunkSample;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class MinervaPlayerImpl extends SharedPlayer implements MinervaPlayer, VOCommonPlayerListener {
    private static final String TAG = MinervaPlayerImpl.class.getSimpleName();
    /**
     * JSON configuration that setupParameters hands to addConfiguration on each newly configured
     * engine.
     */
    private static final String HTTP302REDIRECT_CONFIG_STRING = "{\"http302redirect\": \"true\"}";
    /**
     * Preference key under which setZoomMode stores the zoom enum name. initPlayer reads it back
     * with valueOf, so the stored text must stay a VO_OSMP_ZOOM_MODE constant name.
     */
    private static final String ZOOM_PREF_KEY = "pref_zoom_mode";

    /**
     * Property key passed to getValue on audio and subtitle asset properties to read each track's
     * language string.
     */
    public static final int KEY_LANGUAGE = 1;

    /**
     * Set by the START_BUFFER events and cleared by the STOP_BUFFER events. isBuffering ORs the
     * two flags, and setVideoUrlInternal clears both before a new URL is set.
     */
    protected boolean mVideoBufferStart;
    protected boolean mAudioBufferStart;

    /**
     * Engine instance. Null means no engine exists; it is created by initPlayer (reached through
     * setVideoSurface) and set back to null by uninitPlayer.
     */
    protected VOCommonPlayer mMediaPlayer = null;

    /**
     * Set when suspend pauses the engine in place, and cleared once setVideoSurface resumes it on
     * a surface view or uninitPlayer runs; it keeps the engine from being suspended twice.
     */
    private boolean mIsSuspended;
    private boolean mSuspendOccurred;

    // thumb view handlers
    private BatchRangedThumbnailRequester mThumbnailRequester;
    /**
     * Built only when the thumbnail view is an ImageView. It is released together with
     * mThumbnailRequester, so it is never kept without a requester.
     */
    private ThumbnailDisplayController mThumbnailDisplayController;

    /**
     * Read from resources in the constructor. When true, setupParameters builds and applies a
     * pre-agreed license from two raw resources.
     */
    private final boolean mSetPreagreedLicense;

    /**
     * Gate checked in onVOEvent after logging. playVideo sets it true and stopVideo sets it false,
     * so events raised while stopped are logged with an IGNORED marker and otherwise dropped.
     */
    private boolean mEnablePlayerListener;
    /**
     * Read from resources in the constructor. When true, a codec failure does not turn on the
     * session-wide software decoder setting, and the fallback rests only on retryWithSWDecoder for
     * a single open.
     */
    private boolean mResetHWDecoder;
    /**
     * DRM library name last given to setDRMLibrary by setupParameters. requestDRMLibraryChange
     * compares it with the library the current protocol needs.
     */
    private String selectedDRMLibrary;

    /**
     * Receives the engine's thumbnail events in onVOEvent. getThumbnailsData dereferences it
     * directly, so that call needs requestThumbnails to have created it first.
     */
    private EmbeddedThumbnailHandler mThumbnailHandler;

    // for exception handling if error occur by HW decoder, use SW decoder to play
    protected boolean isLastErrorRequiringRecreationOfPlayer = false;
    /**
     * Compared with shouldUseSoftwareDecoder in setVideoSurface. A mismatch destroys the engine
     * and builds a new one, and the flag is then updated to the current choice.
     */
    protected boolean lastPlaybackUsedSWDecoder = false;
    /**
     * Set by onError on a codec-not-supported error so that shouldUseSoftwareDecoder returns true.
     * The next playVideo that picks software decoding clears it, so it forces software decoding
     * for exactly one open.
     */
    private boolean retryWithSWDecoder;

    /**
     * Holds back Code.START after video render start, for restart TV and recordings, until the
     * seek that follows has completed.
     */
    private DelayedStartEventTimer delayedStartEventTimer = new DelayedStartEventTimer();
    /**
     * Makes initDRM apply the verification info only once per engine. uninitPlayer resets it so
     * that a new engine receives the info again.
     */
    private boolean mIsDrmSet = false;

    /**
     * Both analytics objects are created in the constructor only when playerAnalyticsSupported is
     * set. Otherwise they stay null, and each use checks for null.
     */
    private AnalyticsEntriesContainer analyticsEntriesContainer;
    private AppAnalyticsExport appAnalyticsExport;

    @Override
    protected long getPlayerCurrentPosition() {
        if (mMediaPlayer == null) {
            return -1;
        }
        return mMediaPlayer.getPosition() - mMediaPlayer.getMinPosition();
    }

    /**
     * Raw engine bounds narrowed to int, or 0 without an engine. Unlike getPlayerCurrentPosition,
     * these are not offset.
     */
    public int getMinPosition() {
        return mMediaPlayer != null ? (int) mMediaPlayer.getMinPosition() : 0;
    }

    public int getMaxPosition() {
        return mMediaPlayer != null ? (int) mMediaPlayer.getMaxPosition() : 0;
    }

    // --------------------------------------------
    // player interface

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && !paused;
    }

    @Override
    public boolean isPaused() {
        return mMediaPlayer != null && paused;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            setPaused(true);
            setBookmark(getCurrentPosition());
        }
        notifyListener(Code.PAUSE);
    }

    @Override
    public void start() {
        if (mSurface != null) {
            if (mMediaPlayer == null) {
                setVideoSurface(mSurface);
            } else {
                if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
                    playVideo(mRequestedVideoUrl);
                }
            }
        }
    }

    @Override
    protected void doResume() {
        if (mMediaPlayer != null) {
            requestThumbnails();
            if (isPaused()) {
                mMediaPlayer.start();
                notifyListener(Code.RESUME);
                setPaused(false);
            }
        }
    }

    @Override
    protected void closePlayerStream() {
        if (null != mMediaPlayer) {
            ItvLog.d(TAG, "closePlayerStream()");
            mMediaPlayer.stop();
            mMediaPlayer.close();
        }
        if (null != mThumbnailRequester) {
            mThumbnailRequester.cancel();
            mThumbnailRequester = null;

            mThumbnailHandler = null;

            if (null != mThumbnailDisplayController) {
                mThumbnailDisplayController.resignActive();
                mThumbnailDisplayController = null;
            }
        }
    }

    @Override
    public void mute() {
        if (null != mMediaPlayer) {
            mIsMuted = true;
            mMediaPlayer.mute();
        }
    }

    @Override
    public void unmute() {
        if (null != mMediaPlayer) {
            mIsMuted = false;
            mMediaPlayer.unmute();
        }
    }

    @Override
    public void zoomIn() {
        setZoomMode(VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_PANSCAN);
    }

    @Override
    public void zoomOut() {
        setZoomMode(VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX);
    }

    /**
     * The mode is stored in preferences even when no engine exists, so initPlayer applies it to
     * the next engine. apply writes asynchronously.
     */
    private void setZoomMode(VO_OSMP_ZOOM_MODE zoomMode) {
        if (null != mMediaPlayer) {
            mMediaPlayer.setZoomMode(zoomMode, null);
        }
        SharedPreferences preferences = ItvSession.getInstance().getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(ZOOM_PREF_KEY, zoomMode.toString());
        edit.apply();
    }

    /**
     * Applies the mode to the engine without storing it, unlike setZoomMode.
     */
    private void setVideoSizingInternal(VO_OSMP_ZOOM_MODE zoom) {
        if (null != mMediaPlayer) {
            mMediaPlayer.setZoomMode(zoom, null);
        }
    }

    @Override
    public void setVideoSizing(int option) {
        if (1 == option) {
            setVideoSizingInternal(VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX);
        } else if (2 == option) {
            setVideoSizingInternal(VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_FITWINDOW);
        }
    }

    @Override
    protected void doSeekTo(long position) {
        if (null != mMediaPlayer) {
            position = Math.max(0, Math.min(position, getPlayerDuration()));
            long playerMin = mMediaPlayer.getMinPosition();
            position += playerMin;
            mMediaPlayer.setPosition(position);
        }
    }

    @Override
    public long getPlayerDuration() {
        long dur = -1;
        if (null != mMediaPlayer) {
            long playerMin = mMediaPlayer.getMinPosition();
            dur = mMediaPlayer.getMaxPosition() - playerMin;

            // fall back to the duration when min & max position of stream is not available
            if (dur <= 0) {
                dur = mMediaPlayer.getDuration();
            }
        }
        return dur;
    }

    @Override
    public boolean hasSubtitleTracks() {
        return mMediaPlayer != null && mMediaPlayer.getSubtitleCount() > 0;
    }

    @Override
    public boolean hasAudioTracks() {
        return mMediaPlayer != null && mMediaPlayer.getAudioCount() > 0 && getSelectedAudioTrack() > -1;
    }

    @Override
    public String[] getSubtitleTracks() {
        if (mMediaPlayer == null) return new String[0];

        int subLen = Math.max(0, mMediaPlayer.getSubtitleCount());
        String[] subtitles = new String[subLen];
        for (int i = 0; i < subtitles.length; ++i) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty property = mMediaPlayer.getSubtitleProperty(i);
            if (property.getPropertyCount() == 0) continue;
            subtitles[i] = (String) property.getValue(KEY_LANGUAGE);
        }

        return subtitles;
    }

    @Override
    public int getSelectedSubtitleTrack() {
        if (mCcEnabled && mMediaPlayer != null) {
            // NOTE: offset of +1 since first position in list for CC is "OFF"
            return mMediaPlayer.getPlayingAsset().getSubtitleIndex() + 1;
        }
        return 0;
    }

    @Override
    protected void onSelectedSubtitleTrack(int trackPosition) {
        if (trackPosition <= 0) {
            setCcEnabled(false);
            return;
        }

        // NOTE: index offset of -1, since first position in list for CC is "OFF"
        trackPosition = trackPosition - 1;

        setCcEnabled(true);
        if (mMediaPlayer.getPlayingAsset().getSubtitleIndex() != trackPosition) {
            mMediaPlayer.selectSubtitle(trackPosition);
            mMediaPlayer.commitSelection();
        }
    }

    @Override
    public String[] getAudioTracks() {
        int audLen = Math.max(0, mMediaPlayer != null ? mMediaPlayer.getAudioCount() : 0);
        String[] audios = new String[audLen];
        for (int i = 0; i < audios.length; ++i) {
            audios[i] = (String) mMediaPlayer.getAudioProperty(i).getValue(KEY_LANGUAGE);
            if (audios[i] == null) return new String[0];
        }
        return audios;
    }

    @Override
    public int getSelectedAudioTrack() {
        return mMediaPlayer.getPlayingAsset().getAudioIndex();
    }

    @Override
    protected void onSelectedAudioTrack(int trackPosition) {
        if (mMediaPlayer.getPlayingAsset().getAudioIndex() != trackPosition) {
            mMediaPlayer.selectAudio(trackPosition);
            mMediaPlayer.commitSelection();
        }
    }

    @Override
    protected boolean setVideoUrlInternal(PlayableResource playableResource, PlayMode playMode, long startPosition, boolean playRegardlessBufferingStateChanged) {
        // reset values
        mVideoBufferStart = false;
        mAudioBufferStart = false;
        boolean result = super.setVideoUrlInternal(playableResource, playMode, startPosition, playRegardlessBufferingStateChanged);
        setVideoSurface(mSurface);
        return result;
    }

    // --------------------------------------------
    // player implementation

    private void initPlayer() {
        // creates player instance
        mMediaPlayer = new VOCommonPlayerImpl();

        // The User-Agent header is set only when the resource string is non-empty.
        String userAgentString = mContext.getResources().getString(R.string.player_custom_user_agent_string);
        if (!TextUtils.isEmpty(userAgentString)) {
            mMediaPlayer.setHTTPHeader("User-Agent", userAgentString);
        }

        // The native library directory, with a trailing slash, becomes the engine's library path
        // in the init parameters.
        String path = CommonFunc.getUserNativeLibPath(mContext) + "/";
        ItvLog.d(TAG, "APK path:" + path);

        VO_OSMP_PLAYER_ENGINE playerEngineType = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;

        // initialization parameters
        VOOSMPInitParam vooInitParam = new VOOSMPInitParam();
        vooInitParam.setContext(mContext);

        vooInitParam.setLibraryPath(path);

        VO_OSMP_RETURN_CODE returnCode = mMediaPlayer.init(playerEngineType, vooInitParam);
        Log.i(TAG, String.format("init() completed with code (name: %s) (value: %d)", returnCode.name(), returnCode.getValue()));
        if (VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE != returnCode) {
            onError(returnCode.getValue(), 0);
            return;
        }

        if (mContext.getResources().getBoolean(R.bool.disable_force_opengl)) {
            mMediaPlayer.setParameter(292, 1);
        }

        // Video Aspect Ratio set to auto
        mMediaPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO);

        // Restores the zoom mode saved by setZoomMode. valueOf throws IllegalArgumentException if
        // the stored text is not a constant name.
        String zoomSetting = ItvSession.getInstance().getPreferences().getString(ZOOM_PREF_KEY, "");
        if (!TextUtils.isEmpty(zoomSetting)) {
            mMediaPlayer.setZoomMode(VO_OSMP_ZOOM_MODE.valueOf(zoomSetting), null);
        }

        setVideoSizing(VideoSizingOption.getSavedVideoSizingId(mContext));

        // Set caption flag
        setCcEnabled(mCcEnabled);
    }

    /**
     * Perform all player configuration.
     */
    private void setupParameters() {
        Log.d(TAG, "setupParameters()");

        // HLS uses the HLS library names; every other protocol uses the DASH names. The chosen
        // name is kept for requestDRMLibraryChange.
        if (mProtocol.equals(PlayableResource.Protocol.HLS)) {

            selectedDRMLibrary = CasIdProvider.getHLSDRMLibraryName();
            mMediaPlayer.setDRMLibrary(selectedDRMLibrary, CasIdProvider.getHLSDRMLibraryAPIName());
        } else {
            selectedDRMLibrary = CasIdProvider.getDASHDRMLibraryName();
            mMediaPlayer.setDRMLibrary(selectedDRMLibrary, CasIdProvider.getDASHDRMLibraryAPIName());
        }
        // The constructor copies cap.xml into the user path. A failure here is only logged and
        // configuration continues.
        final String capPath = CommonFunc.getUserPath(mContext) + "/cap.xml";
        VO_OSMP_RETURN_CODE capResult = mMediaPlayer.setDeviceCapabilityByFile(capPath);
        if (capResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "Ignoring setDeviceCapabilityByFile() failed with code " + capResult);
        }

        String drmPath = CommonFunc.getUserPath(mContext);
        final VO_OSMP_RETURN_CODE drmResult = mMediaPlayer.setDRMFilePath(drmPath);

        if (drmResult != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMFilePath(%s) failed with code %s", CommonFunc.getUserPath(mContext), drmResult));
            return;
        }

        // Read voVidDec.dat from assets folder and get byte[] array
        byte[] licenseContent = new byte[32768];
        try {
            InputStream is = mContext.getAssets().open("voVidDec.dat");
            is.read(licenseContent);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setLicenseContent(licenseContent);

        if (mSetPreagreedLicense) {
            // Joins the trimmed text of two resources. getLicenseKey returns "" for a resource
            // that reads as null.
            String telviNexPreagreedLicense = getLicenseKey(R.drawable.mse_pull_64_64) + getLicenseKey(R.drawable.mse_pull_32_32);

            VO_OSMP_RETURN_CODE result = mMediaPlayer.setPreAgreedLicense(telviNexPreagreedLicense);


            if (result != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                ItvLog.e(TAG, String.format(Locale.US, "setPreAgreedLicense() failed with code %s", result));
                return;
            }
        }

        // set enable subtitle
        mMediaPlayer.enableSubtitle(mCcEnabled);

        // set preferred audio language
        String[] preferredAudios = TrackUtils.getPreferredAudioLanguages(mManagers.sessionData, getLastSelectedAudioLanguage());
        String[] preferredSubtitles = TrackUtils.getPreferredSubtitleLanguages(mManagers.sessionData, getLastSelectedSubtitleLanguage());
        mMediaPlayer.setPreferredAudioLanguage(preferredAudios);
        mMediaPlayer.setPreferredSubtitleLanguage(preferredSubtitles);

        // set http 302 redirect
        mMediaPlayer.addConfiguration(HTTP302REDIRECT_CONFIG_STRING);

        // The analytics export is attached to each newly configured engine and enabled, and it
        // also acts as its own listener.
        if (appAnalyticsExport != null) {
            appAnalyticsExport.setPlayer(mMediaPlayer);
            appAnalyticsExport.enableAnalyticsExport(true);
            appAnalyticsExport.setAnalyticsExportListener(appAnalyticsExport);
        }
    }

    /**
     * Optional OpenParams
     */
    private void setupOpenParameters() {
        int initialBitrate = PreferenceSetting.PLAYER_INITIAL_BITRATE.getValueAsInt(mContext);
        if (initialBitrate > 0) {
            mMediaPlayer.setInitialBitrate(initialBitrate + 1);
        }

        // Each buffering time reaches the engine only when its setting is positive; see
        // setPlayerSetting.
        setPlayerSetting(PreferenceSetting.PLAYER_INITIAL_BUFFERING_TIME, mMediaPlayer::setInitialBufferingTime, "setInitialBufferingTime()");
        setPlayerSetting(PreferenceSetting.PLAYER_PLAYBACK_BUFFERING_TIME, mMediaPlayer::setPlaybackBufferingTime, "setPlaybackBufferingTime()");
        setPlayerSetting(PreferenceSetting.PLAYER_MAX_BUFFER_TIME, mMediaPlayer::setMaxBufferingTime, "setMaxBufferingTime()");

        if (mContext.getResources().getBoolean(R.bool.setting_player_enable_dsp_clock)) {
            mMediaPlayer.enableDSPClock(true);
        }
    }

    /**
     * Reads the setting as an int and passes it to the consumer only when it is positive, so 0 or
     * a negative value leaves the engine's default in place.
     */
    private void setPlayerSetting(PreferenceSetting setting, Functions.Consumer<Integer> consumer, String debugStatement) {
        int value = setting.getValueAsInt(mContext);
        if (value > 0) {
            consumer.accept(value);
        }
    }

    /**
     * Creates the features object only when none exists. An ExecutionException is logged and
     * playback continues without features.
     */
    protected void initPlayerFeatures() {
        if (null == mPlayerFeatures) {
            try {
                mPlayerFeatures = new PlayerFeatures(mMediaPlayer, mManagers);
                reportStreamingAsset();
            } catch (ExecutionException e) {
                ItvLog.e(TAG, "Unable to start player analytics!", e);
            }
        }
    }

    private void setPlayerListenerEnabled(boolean enablePlayerListener) {
        ItvLog.d(TAG, "setPlayerListenerEnabled: " + enablePlayerListener);
        mEnablePlayerListener = enablePlayerListener;
    }

    private void playVideo(final String videoUrl) {
        // same url is already playing - avoid replay
        if (videoUrl.equals(mPlayerVideoUrl)) {
            ItvLog.d(TAG, "Already playing : " + videoUrl);
            notifyListener(Code.START);
            return;
        }

        // The engine is rebuilt so that setupParameters can install the other protocol's DRM
        // library. setVideoSurface then runs start and playVideo again with the same requested
        // URL, which is why mPlayerVideoUrl is checked afterwards.
        if (requestDRMLibraryChange()) {
            destroyPlayer();
            setVideoSurface(mSurface);
            // setVideoSurface starts playback on the new player, which may already have opened the url
            if (videoUrl.equals(mPlayerVideoUrl)) {
                return;
            }
        }

        // With a surface view the engine renders through the view; otherwise setVideoSurface has
        // already given it the Surface.
        if (mSurfaceView != null) {
            mMediaPlayer.setView(mSurfaceView);
        }
        setPlayerListenerEnabled(true);

        ItvLog.d(TAG, "Play video: " + videoUrl);
        VO_OSMP_SRC_FORMAT format = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
        VO_OSMP_SRC_FLAG flag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;

        // open parameters
        VOOSMPOpenParam vooOpenParam = new VOOSMPOpenParam();

        // Software video and audio decoding are the default, built by OR-ing the two flags. They
        // are replaced by hardware video with MediaCodec audio unless software decoding is
        // requested.
        int decoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue() | VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();

        // USE software decoder if enabled in settings or automatically set if playback error occurs
        if (!shouldUseSoftwareDecoder()) {
            decoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue() | VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
        } else {
            // Software decoding here consumes the one-shot retry flag, so a later open falls back
            // to the session setting alone.
            retryWithSWDecoder = false;
        }
        vooOpenParam.setDecoderType(decoderType);

        // Encrypted content is set up only when a CAS server is configured. Non-HLS streams get a
        // license manager built from the resource's license URL, while HLS gets the verification
        // info once per engine.
        if (mIsEncrypted && ItvEdgeManager.CAS_SERVER != null) {
            if (!mProtocol.equals(PlayableResource.Protocol.HLS)) {
                String licenseUrl = (String) mPlayableResource.getProtocolData("PROTOCOL_DATA_LICENSE_URL");
                vooOpenParam.setDrmLicenseManager(getDrmLicenseManager(licenseUrl));
            } else {
                initDRM();
            }
        }

        setupOpenParameters();
        // The open is asynchronous: success arrives later as VO_OSMP_SRC_CB_OPEN_FINISHED in
        // onVOEvent, which starts playback.
        mMediaPlayer.open(videoUrl, flag, format, vooOpenParam);

        // Recorded for the same-URL check above. Clearing the requested URL stops start() from
        // opening it again.
        mPlayerVideoUrl = videoUrl;
        mRequestedVideoUrl = null;
        // Analytics entries are cleared and enabled for each new stream, which reverses
        // resetAnalytics, and the content label and device IP are refreshed.
        if(analyticsEntriesContainer != null) {
            analyticsEntriesContainer.reset();
            analyticsEntriesContainer.setEnabled(true);
            setAnalyticsEntryContentURl();
            analyticsEntriesContainer.setDeviceIP(StbManager.getIpAddress(mContext));
        }
    }

    private VOOSMPDrmLicenseManager getDrmLicenseManager(String drmServerUrl) {
        // Builds a new license manager on each call. An empty URL is stored as a null LA_URL, and
        // custom data and the retriever are left null.
        HashMap<String, Object> preference = new HashMap<>();
        preference.put("DRM_TYPE", 2);
        if ("".equals(drmServerUrl)) {
            preference.put("LA_URL", null);
        } else {
            preference.put("LA_URL", drmServerUrl);
        }
        preference.put("CUSTOM_DATA", null);
        preference.put("LICENSE_RETRIEVER", null);

        VOOSMPDrmLicenseManager mLicenseManager = VOOSMPLicenseManager.newLicenseManager();
        mLicenseManager.addPreference(preference);
        return mLicenseManager;
    }

    /**
     * compares for change in DRM library
     *
     * @return <code>true</code>, if change in DRM library is required
     */
    private boolean requestDRMLibraryChange() {
        // For example, an engine configured for HLS that is now asked to play DASH gives true,
        // because the DASH library name differs from the stored one.
        String requestedDRMLibrary = mProtocol.equals(PlayableResource.Protocol.HLS)
                ? CasIdProvider.getHLSDRMLibraryName()
                : CasIdProvider.getDASHDRMLibraryName();
        return !requestedDRMLibrary.equals(selectedDRMLibrary);
    }

    private void setAnalyticsEntryContentURl() {
        // Label format is "url (contentId)". It is called both after an open and when details are
        // set, so the label is filled in whichever of the two comes last, provided both values
        // exist.
        if(analyticsEntriesContainer != null &&  videoDetails != null) {
            analyticsEntriesContainer.setContentUrl(String.format("%s (%s)", mPlayerVideoUrl, videoDetails.getContentId()));
        }
    }

    @Override
    protected void stopVideo() {
        setPlayerListenerEnabled(false);
        super.stopVideo();
    }

    @Override
    public boolean canStopVideoOnActivityStop() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
    }

    @Override
    public boolean isActive() {
        return (mMediaPlayer != null) && (mPlayerVideoUrl != null || mRequestedVideoUrl != null);
    }

    @Override
    public boolean isBuffering() {
        return mAudioBufferStart || mVideoBufferStart;
    }

    @Override
    public void uninitPlayer() {
        uninitPlayer(true, false);
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        if (Float.compare(currentPlaybackSpeed, playbackSpeed) != 0) {
            mMediaPlayer.setAudioPlaybackSpeed(playbackSpeed);
            currentPlaybackSpeed = playbackSpeed;
        }
    }

    @Override
    public boolean supportsPlaybackSpeed() {
        return allowPlaybackSpeed;
    }

    @Override
    public void destroyPlayer() {
        uninitPlayer(true, true);
    }

    /**
     * Does nothing without an engine. Otherwise it optionally closes the stream, then tears down
     * analytics export and player features, optionally destroys the engine, and finally drops the
     * reference and resets the flags that belong to one engine so that the next engine starts
     * clean.
     */
    protected void uninitPlayer(boolean closePlayerStream, boolean destroyPlayer) {
        if (null != mMediaPlayer) {
            if (closePlayerStream) {
                closePlayerStream();
            }


            if (appAnalyticsExport != null) {
                appAnalyticsExport.destroy();
            }

            destroyPlayerFeatures();

            if (destroyPlayer) {
                mMediaPlayer.destroy();
            }
            mMediaPlayer = null;
            mIsSuspended = false;
            mSuspendOccurred = false;
            mErrorOccurred = false;
            mIsSurfaceSet = false;
            mIsMuted = false;
            mIsDrmSet = false;
        }
    }

    @Override
    protected void onError(int errCode, int ext) {
        ItvLog.d(TAG, "onError()", new RuntimeException());
        if (null != mMediaPlayer) {
            // suppress further events
            mMediaPlayer.setOnEventListener(null);
        }
        mErrorOccurred = true;
        boolean willRetryPlayback = false;
        // check for the error codes which require to recreate the player
        isLastErrorRequiringRecreationOfPlayer = errCode > 0 && errCode < 68;
        // Error code ERROR_CODEC_NOT_SUPPORT is raised locally for VO_OSMP_CB_CODEC_NOT_SUPPORT. It
        // gets one software-decoder retry, and only when no retry has run yet and software decoding
        // is not already forced. retryWithSWDecoder guards against looping.
        if (errCode == ERROR_CODEC_NOT_SUPPORT && retryPlaybackCounter == 0 && !retryWithSWDecoder) {
            retryPlaybackCounter += 1;
            if (!mResetHWDecoder) {
                ItvSession.getInstance().setSoftwareDecoderEnabled(true, true);
            }
            retryWithSWDecoder = true;
            willRetryPlayback = true;
            ItvLog.d(TAG, "Retry playback with software decoder.");
        } else if (errCode == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.getValue()) {
            // retry playback on streaming/download fail errors
            retryPlaybackCounter += 1;
            willRetryPlayback = true;
            ItvLog.d(TAG, "Retry playback on download fail.");
        } else if (errCode != 0 && retryPlaybackCounter < 3) {
            // retry playback with delay that will increase with every new try, in case of any other playback failure
            retryPlaybackCounter += 1;
            willRetryPlayback = true;
            ItvLog.d(TAG, "Retry playback - " + retryPlaybackCounter + ".");
        }
        if (willRetryPlayback) {
            retryPlayback((Math.min(retryPlaybackCounter * 1000, mRetryDelayMaxMillis)));
        } else {
            retryPlaybackCounter = 0;
            super.onError(errCode, ext);
        }
    }

    @Override
    public void setVideoAspectRatio(float ratio) {
        super.setVideoAspectRatio(ratio);
        if (mMediaPlayer != null && ratio != 0) {
            if (ratio > 0.9F && ratio < 1.1F) {
                mMediaPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_11);
            } else if (ratio > 1.3F && ratio < 1.4F) {
                mMediaPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_43);
            } else if (ratio > 1.7F && ratio < 1.8F) {
                mMediaPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_169);
            } else if (ratio > 1.9F && ratio < 2.1F) {
                mMediaPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_21);
            } else if (ratio > 2.3F && ratio < 2.4F) {
                mMediaPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_2331);
            } else {
                throw new UnsupportedOperationException("Unsupported video aspect ratio by TelviNex player: " + ratio);
            }
        }
    }

    @Override
    public void setVideoSurface(Surface surface) {
        boolean surfaceHasChanged = surface != mSurface;
        mSurface = surface;
        if (surface != null && (!TextUtils.isEmpty(mRequestedVideoUrl) || !TextUtils.isEmpty(mPlayerVideoUrl))) {
            if (isLastErrorRequiringRecreationOfPlayer || lastPlaybackUsedSWDecoder != shouldUseSoftwareDecoder()) {
                isLastErrorRequiringRecreationOfPlayer = false;
                savePlaybackData();
                destroyPlayer();
                restoreSavedPlaybackData();
                lastPlaybackUsedSWDecoder = shouldUseSoftwareDecoder();
            }
            if (mMediaPlayer == null) {
                ItvLog.d(TAG, String.format(Locale.ROOT, "setVideoSurface(): DO INIT PLAYER", surface));
                initPlayer();
                setupParameters();
                initPlayerFeatures();
            }

            mMediaPlayer.setOnEventListener(MinervaPlayerImpl.this);
            ItvLog.d(TAG, String.format(Locale.ROOT, "setVideoSurface() do set surface (surface: %s)", surface));
            mSurfaceView = getSurfaceView();
            setVideoAspectRatio(mVideoAspectRatio);
            if (surfaceHasChanged || !mIsSurfaceSet) {
                // A view-based engine is resumed only after a suspend. Otherwise playVideo
                // attaches the view with setView.
                if (null != mSurfaceView) {
                    if (mIsSuspended) {
                        mMediaPlayer.resume(mSurfaceView);
                        // After a resume the engine can remain in OPENED without playing, so start
                        // is issued again.
                        if (mMediaPlayer.getPlayerState() == VO_OSMP_STATE.VO_OSMP_STATE_OPENED) {
                            ItvLog.d(TAG, "Call start() again due to VO_OSMP_STATE_OPENED state");
                            mMediaPlayer.start();
                        }
                        mMediaPlayer.setSurfaceChangeFinished();
                        mIsSuspended = false;
                    }
                } else {
                    mMediaPlayer.setSurface(surface);
                }
                mIsSurfaceSet = true;
                start();
                notifyListener(Code.BUFFERING_START);
            }
        } else if (surface == null) {
            mIsSurfaceSet = false;
            if (null != mSurfaceView) {
                mSurfaceView = null;
            } else if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(null);
            }
        }
    }

    @Override
    public void suspend(int suspendReason) {
        if (null == mMediaPlayer) {
            return;
        }

        if (isActive()) {
            long position = getCurrentPosition();
            mSurface = null;
            mSurfaceView = null;
            if (position != 0) {
                mPosition = position;
                setBookmark(position);
            }
        }

        // SUSPEND_ALL tears the stream down fully while keeping playback data for a later restart.
        // Any other reason suspends the player in place, once, guarded by mIsSuspended.
        if (suspendReason != SUSPEND_ALL) {
            if (!mIsSuspended) {
                mIsSuspended = true;
                mMediaPlayer.suspend(false);
                mSuspendOccurred = true;
            }
        } else {
            // Playback data is saved around stopVideo and the tracking release so that a later
            // setVideoSurface can restart the same content.
            savePlaybackData();
            stopVideo();
            releaseStream();
            restoreSavedPlaybackData();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    private void releaseStream() {
        // The tracking stream is released only if TrackingDataManager already exists, and an
        // InstantiationException is just logged.
        try {
            if (TrackingDataManager.isInstantiated()) {
                TrackingDataManager.getInstance().releaseStream();
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, "Unable to releaseStream", e);
        }
    }

    @Override
    public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
        logEvent(id, param1, param2, obj);

        if (!mEnablePlayerListener) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        boolean result = false;
        switch (id) {
            case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                // Size changes with a zero or negative dimension are ignored.
                if (param1 > 0 && param2 > 0) {
                    onVideoSizeChanged(param1, param2);
                }
                break;
            case VO_OSMP_CB_PLAYSTATE_CHANGED:
                notifyListener(Code.PLAY_STATE_CHANGED, param1, param2);
                break;
            case VO_OSMP_SRC_CB_OPEN_FINISHED:
                // Only a successful open that left the engine in OPENED starts playback.
                if (param1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                    if (mMediaPlayer.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_OPENED) {
                        playWatch("OPEN_FINISHED: ");

                        // Restart TV and recordings do not seek here; their seek happens on
                        // VO_OSMP_CB_VIDEO_RENDER_START. Live TV never seeks, and other content
                        // seeks to a stored position above 0 before starting.
                        if (isRestartTvStream() || isRecordingOrCUTV()) {
                            if (isRestartTvStream() && 0 == mPosition) {
                                mPosition = 1; // set as any number > 0 for restart TV to seek to live edge
                            }
                        } else if (!isLiveTv() && mPosition > 0) {
                            seekTo(mPosition);
                        }

                        // CC visibility is applied again after start. A failed start goes to
                        // onError with the engine's return code.
                        VO_OSMP_RETURN_CODE rv = mMediaPlayer.start();
                        displayCC();

                        if (rv == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                            notifyListener(Code.OPEN_FINISHED);
                        } else {
                            ItvLog.e(TAG, "VOCommonPlayer.start() failed with error: " + rv);
                            onError(rv.getValue(), 0);
                        }
                    }
                }
                break;
            // Every listed failure event goes through onError's retry logic with the engine's raw
            // parameters.
            case VO_OSMP_CB_ERROR:
            case VO_OSMP_SRC_CB_CONNECTION_FAIL:
            case VO_OSMP_SRC_CB_DRM_FAIL:
            case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
            case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
            case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
            case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
            case VO_OSMP_CB_LICENSE_FAIL:
                onError(param1, param2);
                break;
            case VO_OSMP_CB_VIDEO_RENDER_START: {
                notifyListener(Code.RENDER_START);
                if (isResumingRestartTV() || isRecordingOrCUTV()) {
                    // Uses mPosition when it is 0 or more; otherwise the content's stored position
                    // scaled by 1000, so a stored position of 120 becomes 120000.
                    long startPosition = mPosition >= 0 ? mPosition : 1000 * ((Playable) getCurrentContent()).getPosition();
                    // The ready event Code.START is held back until the seek completes, through the
                    // timer, so the first frames before the seek are not reported as playback start.
                    delayedStartEventTimer.start(PlaybackUtils.isOngoingRecording(getCurrentContent()), () -> notifyListener(Code.START));
                    seekTo(startPosition);
                } else {
                    notifyListener(Code.START);
                }
            }
            break;
            case VO_OSMP_CB_AUDIO_RENDER_START:
                notifyListener(Code.AUDIO_START);
                break;
            case VO_OSMP_CB_SEEK_COMPLETE:
                notifyListener(Code.SEEK_COMPLETE);

                // Only restart TV and recordings mark the seek as done. checkStart runs on every
                // seek completion, so the timer decides itself whether the held-back START is
                // released.
                if (isResumingRestartTV() || isRecordingOrCUTV()) {
                    // actual seek to position in stream is complete, so reset this value back to 0 in order not to force seek to
                    // position in stream on possible future player reset or on any further seek operation finished.
                    mPosition = 0;
                    delayedStartEventTimer.setSeekCompleted(true);
                }
                delayedStartEventTimer.checkStart();
                stopPlayWatch();
                break;
            case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
                notifyListener(Code.RENDER_START);
                break;
            case VO_OSMP_CB_VIDEO_START_BUFFER:
            case VO_OSMP_CB_AUDIO_START_BUFFER:
                // Video and audio buffering are tracked separately so that the end of buffering
                // can require both streams to finish.
                if (id == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER) {
                    mVideoBufferStart = true;
                } else {
                    mAudioBufferStart = true;
                }
                notifyListener(Code.BUFFERING_START);
                break;
            case VO_OSMP_CB_VIDEO_STOP_BUFFER:
            case VO_OSMP_CB_AUDIO_STOP_BUFFER:
                if (id == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER) {
                    mVideoBufferStart = false;
                } else {
                    mAudioBufferStart = false;
                }

                // For example, with video and audio both buffering, VIDEO_STOP_BUFFER alone sends
                // nothing; BUFFERING_END is sent only once AUDIO_STOP_BUFFER also arrives.
                if (!isBuffering()) {
                    notifyListener(Code.BUFFERING_END);
                }
                break;
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT infoCode = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(param1);
                // The last bitrate is stored as a preference, and setupOpenParameters uses it as
                // the initial bitrate of the next open.
                if (infoCode == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE) {
                    ItvLog.d(TAG, "Set last known bitrate to " + param2);
                    PreferenceSetting.PLAYER_INITIAL_BITRATE.setValue(mContext, String.valueOf(param2));
                }
                break;
            case VO_OSMP_CB_PLAY_COMPLETE:
                // The bookmark is reset before the listener hears about completion, so resuming
                // starts from the beginning. stopVideo then turns off event handling.
                setBookmark(0);
                mListener.onPlayComplete();
                stopVideo();
                break;
            case VO_OSMP_CB_CODEC_NOT_SUPPORT:
                // An unsupported codec is mapped to the local ERROR_CODEC_NOT_SUPPORT code, which
                // triggers the software-decoder retry in onError.
                onError(ERROR_CODEC_NOT_SUPPORT, param2);
                break;
            case VO_OSMP_CB_THUMBNAILS_REQUEST_UPDATE:
            case VO_OSMP_CB_THUMBNAILS_REQUEST_URI_UPDATE:
                // Thumbnail updates are dropped when no handler exists, for example after the seek
                // data has changed.
                if (null != mThumbnailHandler) {
                    mThumbnailHandler.onUpdated(obj);
                }
                break;
            case VO_OSMP_CB_THUMBNAILS_REQUEST_FINISH:
                if (null != mThumbnailHandler) {
                    // Any result other than FAILED counts as success. param1 is passed to the
                    // handler along with the result.
                    VO_OSMP_THUMBNAILS_REQUEST_RESULT thumbnailRequestResult = VO_OSMP_THUMBNAILS_REQUEST_RESULT.valueOf(param2);
                    result = thumbnailRequestResult != VO_OSMP_THUMBNAILS_REQUEST_RESULT.VO_OSMP_THUMBNAILS_REQUEST_FAILED;
                    if (!result) {
                        ItvLog.e(TAG, "Failed to download video thumbnails!");
                    }
                    mThumbnailHandler.onThumbnailRequestFinished(result, param1);
                }
                break;
        }

        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj) {

        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Applies the CAS server string as manual DRM verification info, once per engine.
     */
    private void initDRM() {
        if (mIsDrmSet)
            return;
        // set manual verification info
        VOOSMPVerificationInfo vi = new VOOSMPVerificationInfo();
        vi.setDataFlag(1);
        vi.setVerificationString(ItvEdgeManager.CAS_SERVER);
        mMediaPlayer.setDRMVerificationInfo(vi);
        mIsDrmSet = true;
    }

    @Override
    public void setCcEnabled(boolean ccEnabled) {
        super.setCcEnabled(ccEnabled);
        displayCC();
    }

    /**
     * Apply the current CC visibility to the player.
     */
    private void displayCC() {
        if (null != mMediaPlayer) {
            ItvLog.d(TAG, "enableSubtitle: " + mCcEnabled);
            mMediaPlayer.enableSubtitle(mCcEnabled);
        }
    }

    private void logEvent(final VO_OSMP_CB_EVENT_ID id, final int param1, final int param2, final Object obj) {
        // getEventSeverity returns only 0, 1 or 4, so only events mapped to 0 or 1 are logged.
        // Chunk, playlist and sample objects add a second line with their details.
        int severity = getEventSeverity(id);
        if (severity < 3) {
            String message = String.format(Locale.ROOT, "VO_Event %s (name: %s) (value: %d) (param1: %s) (param2: %d), (object: %s)", mEnablePlayerListener ? "" : "IGNORED", id.name(), id.getValue(), paramToString(id, param1), param2, String.valueOf(obj));
            ItvLog.log(severity, TAG, message, null);

            String additionalMessage = null;
            if (obj instanceof VOOSMPChunkInfo) {
                VOOSMPChunkInfo chunk = (VOOSMPChunkInfo) obj;
                additionalMessage = String.format(Locale.ROOT, "VO_Event %s (info.errorCode: %d) (info.url: %s)", id.name(), chunk.getErrorCode(), chunk.getURL());
            } else if (obj instanceof voOSChunkInfo) {
                voOSChunkInfo chunk = (voOSChunkInfo) obj;
                additionalMessage = String.format(Locale.ROOT, "VO_Event %s (info.PeriodSequenceNumber: %d) (info.url: %s) (info.startTime: %d) (info.duration: %d)", id.name(), chunk.PeriodSequenceNumber(), chunk.Url(), chunk.StartTime(), chunk.Duration());
            } else if (obj instanceof VOOSMPPlaylistData) {
                VOOSMPPlaylistData playList = (VOOSMPPlaylistData) obj;
                additionalMessage = String.format(Locale.ROOT, "VO_Event %s (playList.errorCode: %d) (playlistType: %s) (url: %s) (newUrl: %s)", id.name(), playList.getErrorCode(), playList.getPlaylistType(), playList.getUrl(), playList.getNewUrl());
            } else if (obj instanceof voOSChunkSample) {
                voOSChunkSample sample = (voOSChunkSample) obj;
                additionalMessage = String.format(Locale.ROOT, "VO_Event %s (chunk.periodSequenceNumber: %d) (chunk.startTime: %d) (chunk.sampleTime: %d)", id.name(), sample.getPeriodSequenceNumber(), sample.getChunkStartTime(), sample.getSampleTime());
            }

            if (null != additionalMessage) {
                ItvLog.log(severity, TAG, additionalMessage, null);
            }
        }
    }

    /**
     * Adaptive streaming error, info and warning events show the enum name followed by the raw
     * value, as in NAME(5); every other event shows only the decimal value.
     */
    private static String paramToString(final VO_OSMP_CB_EVENT_ID id, final int param) {
        Enum<?> enm;
        switch (id) {
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                enm = VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(param);
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                enm = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(param);
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING:
                enm = VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT.valueOf(param);
                break;

            default:
                return String.valueOf(param);
        }

        return String.format(Locale.ROOT, "%s(%d)", enm, param);
    }

    private static int getEventSeverity(final VO_OSMP_CB_EVENT_ID id) {
        // The mapping is keyed by the enum ordinal, so it depends on the declaration order of
        // VO_OSMP_CB_EVENT_ID. Ordinals not listed return 4, which logEvent does not log.
        switch (id.ordinal()) {
            case 0:
            case 11:
            case 21:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 69:
            case 70:
            case 76:
                return 0;

            case 77:
                return 1;

            default:
                return 4;
        }
    }

    /**
     * Fetch the needed license key from the application resources
     *
     * @param rawResId the raw resource id
     * @return the string representation of the raw resource, or empty string
     */
    private String getLicenseKey(int rawResId) {
        // get the license
        String licenseString = LayoutUtils.getFromStream(mContext, mContext.getResources().openRawResource(rawResId), 31);
        return licenseString != null ? licenseString.trim() : "";
    }

    @Override
    public String getPlayerVersion() {
        // Returns the SDK version with a "VO " prefix, or null when no engine exists.
        if (null == mMediaPlayer)
            return null;
        else
            return "VO " + mMediaPlayer.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
    }

    @Override
    public String getDrmVersion() {
        // Returns null when no engine exists.
        return (mMediaPlayer == null)
                ? null
                : mMediaPlayer.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
    }

    private boolean isThumbnailsAvailable() {
        return mMediaPlayer != null && mMediaPlayer.isThumbnailAvailable();
    }

    @Override
    protected void notifyListenerOnMainThread(int event, int param1, int param2) {
        // The superclass dispatch runs first. START also requests thumbnails and then falls
        // through, so START and SEEK_COMPLETE both make the display controller resign active.
        super.notifyListenerOnMainThread(event, param1, param2);
        switch (event) {
            case Code.START:
                requestThumbnails();
                // fall through
            case Code.SEEK_COMPLETE:
                if (null != mThumbnailDisplayController) {
                    mThumbnailDisplayController.resignActive();
                }
                break;
        }
    }

    @Override
    public byte[][] getThumbnailsData() {
        // Needs a thumbnail handler, which only requestThumbnails creates.
        return mThumbnailHandler.getThumbnailsData();
    }

    @Override
    public void setSeekData(SeekData seekData) {
        // New seek data makes the current thumbnail objects obsolete, so all three are released.
        // Non-null data starts a fresh request.
        super.setSeekData(seekData);
        if (null != mThumbnailRequester) {
            mThumbnailRequester.cancel();
            mThumbnailRequester = null;

            mThumbnailHandler = null;

            if (null != mThumbnailDisplayController) {
                mThumbnailDisplayController.resignActive();
                mThumbnailDisplayController = null;
            }
        }
        if (null != seekData) {
            requestThumbnails();
        }
    }

    /**
     * Does nothing when thumbnails are disabled by configuration, a requester already exists,
     * there is no seek data, or the engine has no thumbnails. Otherwise the handler reports to the
     * requester, to the external thumbnail listener and, when the thumbnail view is an ImageView,
     * to the display controller. A controller created while the user is already dragging begins
     * tracking at once.
     */
    private void requestThumbnails() {
        if (!configUseThumbs) {
            return;
        }

        if (null == mThumbnailRequester && null != getSeekData() && isThumbnailsAvailable()) {
            ItvLog.d(TAG, "requestThumbnails() started.");

            // VoD
            mThumbnailRequester = new BatchRangedThumbnailRequester(mMediaPlayer, this,
                    1, mSeekData);

            mThumbnailHandler = new EmbeddedThumbnailHandler(mContext, mSeekData, mMediaPlayer, this);
            mThumbnailHandler.addRequestFinishListener(mThumbnailRequester);
            mThumbnailHandler.addRequestFinishListener(new ThumbnailRequestResultListener() {
                @Override
                public void onThumbnailRequestResultUpdated(int i, byte[] bytes) {
                    if (null != mThumbnailListener) {
                        mThumbnailListener.thumbnailReceived(i, bytes);
                    }
                }

                @Override
                public void onThumbnailRequestResultFinished(boolean success, long duration) {
                }
            });

            // request setup for thumbnails
            View thumbnailView = getThumbnailView();
            if (thumbnailView instanceof ImageView) {
                mThumbnailDisplayController = new ThumbnailDisplayController(thumbnailView.getContext(),
                        mSeekData, mThumbnailHandler.getThumbnailsData(), mThumbnailRequester);
                mThumbnailHandler.addRequestFinishListener(mThumbnailDisplayController);

                mThumbnailDisplayController.setThumbnailView((ImageView) thumbnailView);
                if (mIsTrackingUserSeek) mThumbnailDisplayController.onStartTrackingTouch();
            }

            mThumbnailRequester.request();
        }
    }

    @Override
    public void onUserSeekStarted() {
        super.onUserSeekStarted();
        if (null != mThumbnailDisplayController) {
            mThumbnailDisplayController.onStartTrackingTouch();
        }
    }

    @Override
    public void onUserSeekPositionChanged(long position) {
        if (null != mThumbnailDisplayController) {
            if (!mThumbnailDisplayController.onUserSeekPositionChanged(position)) {
                if (null != mThumbnailRequester) {
                    mThumbnailRequester.onProgressChanged(position);
                }
            }
        }
    }

    @Override
    public void onUserSeekFinished(boolean isSeekTo) {
        super.onUserSeekFinished(isSeekTo);
        if (null != mThumbnailDisplayController) {
            mThumbnailDisplayController.onStopTrackingTouch();
        }
    }

    @Override
    public void setAnalyticsListener(AnalyticsListener analyticsListener) {
        super.setAnalyticsListener(analyticsListener);
        if(analyticsEntriesContainer != null) {
            analyticsEntriesContainer.setAnalyticsListener(analyticsListener);
        }
    }

    @Override
    public void setDetailsObject(CommonInfo object) {
        super.setDetailsObject(object);
        setAnalyticsEntryContentURl();
    }

    @Override
    public void resetAnalytics() {
        super.resetAnalytics();
        if(analyticsEntriesContainer != null) {
            analyticsEntriesContainer.reset();
            analyticsEntriesContainer.setEnabled(false);
        }
    }

    /**
     * Reads the license and decoder-reset flags from resources, and loads the CAS native library
     * only if its .so file exists in the native library directory; a name X is looked up as
     * libX.so. It copies cap.xml for setupParameters and creates the analytics objects only when
     * they are supported.
     */
    public MinervaPlayerImpl(Context context) {
        super(context);
        this.mSetPreagreedLicense = context.getResources().getBoolean(R.bool.telvinex_set_preagreed_license);
        this.mResetHWDecoder = context.getResources().getBoolean(R.bool.reset_decoder_on_every_playback);

        String cas = CasIdProvider.getDRMLibrarySOName();
        String casLib = CommonFunc.getUserNativeLibPath(context) + "/lib" + cas + ".so";
        if (new File(casLib).exists()) {
            ItvLog.d(TAG, "Before loadLibrary, lib" + cas);
            System.loadLibrary(cas);
            ItvLog.d(TAG, "After loadLibrary, lib" + cas);
        } else {
            ItvLog.d(TAG, "File " + casLib + " does not exist. Can't loadLibrary.");
        }
        CommonFunc.copyFile(context, "cap.xml", "cap.xml");

        if(playerAnalyticsSupported){
            analyticsEntriesContainer = new AnalyticsEntriesContainer(context, null);
            appAnalyticsExport = new AppAnalyticsExport(analyticsEntriesContainer);
        }
    }

    /**
     * True while the one-shot codec retry is pending or when the session setting enables software
     * decoding.
     */
    private boolean shouldUseSoftwareDecoder() {
        return retryWithSWDecoder || ItvSession.getInstance().isSoftwareDecoderEnabled();
    }
}
