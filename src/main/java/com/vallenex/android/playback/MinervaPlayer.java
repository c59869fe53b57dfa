/*
 * Contract for the app's player wrapper. It covers loading content with setVideo or setVideoUrl,
 * transport control, audio and subtitle track selection, user seeking with thumbnail previews,
 * suspension, and registering listeners for events, analytics and thumbnails. The error-code
 * constants mix small negative values with larger positive ones. The suspend constants are bit
 * flags.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.view.Surface;
import android.view.View;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.models.PlayerAnalyticsEntry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface MinervaPlayer {
	int ERROR_PRM_CONCURRENCY = -2;
	int ERROR_PARENTALLY_RESTRICTED = -1;
	int ERROR_GENERIC = -3;
	int ERROR_DEVICE_NOT_IN_WHITE_LIST = 35;
	int ERROR_DEVICE_ROOTED = 47;
	int ERROR_ASSET_NOT_ALLOWED_ON_DEVICE = 48;
	int ERROR_CODEC_NOT_SUPPORT = 99990;
	int ERROR_LIVE_PROGRAM_NOT_PURCHASED = 99991;
	int ERROR_LIVE_PROGRAM_PURCHASED = 99992;
	int ERROR_LIVE_PROGRAM_PURCHASE_LIMIT_EXCEEDED = 99993;

	/**
	 * String key for the closed-caption enabled flag.
	 */
	String IS_CC_ENABLED = "ccEnabled";

	void checkPreferredLanguages();

	int SUSPEND_KEEP_AUDIO = 0x001;
	int SUSPEND_KEEP_STREAM = 0x002;
	/**
	 * Equals SUSPEND_KEEP_AUDIO | SUSPEND_KEEP_STREAM (0x001 | 0x002 = 0x003), so the modes can be
	 * combined or tested bit by bit.
	 */
	int SUSPEND_ALL = 0x003;

	/**
	 * Has SOURCE retention and lists no allowed values, so nothing checks that suspend() receives
	 * one of the suspend constants.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface SuspendMode {
	}

	void addPlayerListener(MinervaPlayerCallback cb);

	long getBufferedPosition();

	CommonInfo getCurrentContent();

	long getCurrentPosition();

	String getDrmVersion();

	long getDuration();

	Exception getErrorDetails();

	SeekData getSeekData();

	PlayMode getMode();

	PlayMode getPreviousMode();

	String getPlayerVersion();

	CommonInfo getPreviousContent();

	long getPlayerDuration();

	View getSubtitleView();

	Track[] getSubtitleOptions();

	Track[] getAudioOptions();

	boolean hasAudioTracks();

	boolean hasSubtitleTracks();

	String[] getAudioTracks();

	String[] getSubtitleTracks();

	int getSelectedSubtitleTrack();

	void setSelectedSubtitleTrack(Track subtitleTrack);

	void setCcEnabled(boolean isCcEnabled);

	boolean isCcEnabled();

	int getSelectedAudioTrack();

	void setSelectedAudioTrack(Track audioTrack);

	boolean isPaused();

	boolean isPlaying();

	boolean isActive();

	boolean isBuffering();

	boolean isMuted();

	boolean isSeekEnabled();

	void pause();

	void resume();

	void start();

	void uninitPlayer();

	void destroyPlayer();

	void mute();

	void unmute();

	void removePlayerListener(MinervaPlayerCallback cb);

	void setAnalyticsListener(AnalyticsListener analyticsListener);

	void setDetailsObject(CommonInfo detailsObject);

	void setVideo(CommonInfo content, PlayableResource resource, PlayMode mode, long start, boolean forceSoftwareDecoder);

	void setVideoSurface(Surface surface);

	void setVideoUrl(PlayableResource video, PlayMode mode, long timeshiftOffset);

	void setVideoAspectRatio(float videoAspectRatio);

	void onFullscreenModeChanged();

	void setVideoSizing(final int sizing);

	void onUserSeekStarted();

	void onUserSeekPositionChanged(long position);

	void onUserSeekFinished(boolean isSeekBarTouched);

	/**
	 * SeekData carries the sorted seek positions that the thumbnail classes use to index thumbnail
	 * slots.
	 */
	void setSeekData(SeekData seekData);

	void onAttach(Activity a);

	void setThumbnailListener(ThumbnailListener listener);

	byte[][] getThumbnailsData();

	void seekTo(long position);

	void setVolume(final float volume);

	Activity getActivity();

	void stopPlayback();

	void cancelPlaybackRequest();

	boolean canStopVideoOnActivityStop();

	boolean supportsPlaybackSpeed();

	void setPlaybackSpeed(final float speed);

	/**
	 * Check if playback is being resumed after a session timeout.
	 */
	boolean isPlayerSessionTimeoutResume();

	/**
	 * Mark whether playback is being resumed after a session timeout.
	 */
	void setIsPlayerSessionTimeoutResume(boolean playerSessionTimeoutResume);

	void updateBookmark();

	void suspend(@SuspendMode int mode);

	void zoomOut();

	void zoomIn();

	/**
	 * Receives a thumbnail's position as an int, while positions elsewhere in this interface are
	 * long.
	 */
	interface ThumbnailListener {
		void thumbnailReceived(int position, byte[] thumbData);
	}

	interface AnalyticsListener {
		void onAnalyticsEvent(List<PlayerAnalyticsEntry> entryList);
	}
}
