/*
 * Plays a video ad from a URL with Android's MediaPlayer, inside a black RelativeLayout that holds
 * a SurfaceView, and reports progress and events back through the app ad interface. load() first
 * runs an HTTP HEAD check on a background task. Only if the check passes does it build the views
 * and the player on the UI thread, add them to the container and call prepareAsync. Playback
 * commands are posted to the UI thread, and start() waits through mExecPlayerStart until
 * surfaceCreated makes the surface valid. While the video plays, a timer sends the position every
 * 200 ms; after completion it sends the stored duration instead.
 */
package com.telvinex.OSMPAdMgr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telvinex.OSMPUtils.voLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class implements every MediaPlayer and SurfaceHolder callback itself, so playerPrepareSource
 * registers this one instance as the listener for all of them.
 */
class VOOSMPVideoViewPlayer extends VOOSMPAdViewPlayer
    implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback
{
    /**
     * These are the codes passed to mAppInf.onError; both the MediaPlayer errors and the HTTP
     * check failures are mapped onto these four values.
     */
    private static final int ERROR_UNKNOWN = 0x1;
    private static final int ERROR_NETWORK_NO_SOURCE = 0x2;
    private static final int ERROR_TIMEOUT = 0x3;
    private static final int ERROR_SRC_NOT_SUPPORTED= 0x4;
    private VOOSMPAdMgrImpl.AppAdViewInterface mAppInf = null;

    private RelativeLayout mLayout = null;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mHolder = null;
    private MediaPlayer mMediaPlayer = null;
    private AudioManager mAudioMgr = null;
    private Timer mPosTimer = null;
    private TimerTask mPosTimerTask = null;
    /**
     * Set to the clip duration on completion. Any positive value makes the position timer report
     * it instead of asking the player; -1 means not completed.
     */
    private double mOnCompletePos = -1.0f;
    /**
     * start() calls MediaPlayer.start only while mSurfaceIsValid is true; otherwise it sets
     * mExecPlayerStart so that surfaceCreated repeats the start.
     */
    private boolean mSurfaceHasNeverBeenCreated = true;
    private boolean mSurfaceIsValid = false;
    private boolean mExecPlayerStart = false;

    private static final String mTag = "@@@VOOSMPVideoViewPlayer";
    /**
     * This field is static, so a volume saved by muting is shared by all instances. A value of -1
     * means nothing is saved, and unmuting then uses the stream maximum.
     */
    private static int mVolumeLevel = -1;

    /**
     * appInf must be a VOOSMPAdMgrImpl.AppAdViewInterface, or the cast throws ClassCastException.
     */
    VOOSMPVideoViewPlayer(Context context, ViewGroup container, Object appInf) {

        super (context, container);

        mAppInf = (VOOSMPAdMgrImpl.AppAdViewInterface)appInf;
    }

    /**
     * Native video has no page script, so there is nothing to configure here.
     */
    public void configureUI(String appUI) { }

    /**
     * AdContent is always treated as a URL, whatever isUrl says, and baseUrl is not used. Setup
     * finishes asynchronously, so mMediaPlayer is still null right after this returns and playback
     * commands do nothing until then.
     */
    public void load(String AdContent, boolean isUrl, String baseUrl, boolean hidden) {

        VOOSMPCheckAndLoadUrlAsyncTask checkAndLoadUrlAsyncTask =
                new VOOSMPCheckAndLoadUrlAsyncTask(AdContent, hidden);

        checkAndLoadUrlAsyncTask.execute();
    }

    public void start() {

        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {

                if (mMediaPlayer != null) {

                        // This branch is reached only when start() comes before surfaceCreated has
                        // ever fired. The layout params match those used in playerPrepareSource.
                        if (mSurfaceHasNeverBeenCreated) {

                        voLog.i(mTag, "Starting voVideoView but surface has never been created");

                        if ((mLayout != null) && (mSurfaceView != null)) {

                            // Re-add the surface view so that its surface gets created
                            voLog.i(mTag, "Remove mSurfaceView and add it back again");
                            mLayout.removeView(mSurfaceView);
                            RelativeLayout.LayoutParams p =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            p.addRule(RelativeLayout.CENTER_IN_PARENT);
                            mLayout.addView(mSurfaceView, p);
                        }
                    }

                    // Without a valid surface the start is deferred: mExecPlayerStart makes
                    // surfaceCreated call start() again once the surface exists.
                    if (mSurfaceIsValid) {

                        mExecPlayerStart = false;

                        mMediaPlayer.start();
                        // startPosTimer builds a fresh Timer each time, because a cancelled
                        // java.util.Timer cannot be scheduled again.
                        startPosTimer();

                        // Remember audio manager for toggle audio
                        if (mAudioMgr == null) {
                            // toggleAudio does nothing until this is set, so muting works only
                            // once playback has started; stop() clears it.
                            mAudioMgr = (AudioManager) ((Activity) mContext).getSystemService(Context.AUDIO_SERVICE);
                        }

                    } else {
                        mExecPlayerStart = true;
                    }
                }
            }
        });
    }

    public void stop() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mMediaPlayer != null) {

                    // Clearing the audio manager turns toggleAudio into a no-op after a stop.
                    mAudioMgr = null;
                    stopPosTimer();
                    mMediaPlayer.stop();
                }
            }
        });
    }

    public void suspend() {

        pause();
    }

    public void resume() {

        // Going through start() means a resume while the surface is destroyed waits until
        // surfaceCreated.
        start();
    }

    public void playPause() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {

                if (mMediaPlayer != null) {
                    // pause() and start() post their own runnables, so the player changes state
                    // after this runnable ends, while onPause is reported at once.
                    if (mMediaPlayer.isPlaying()) {
                        pause();
                        mAppInf.onPause(true);
                    } else {
                        start();
                        mAppInf.onPause(false);
                    }
                }
            }
        });
    }

    public void toggleAudio() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {

                if (mAudioMgr != null) {

                    int streamType = AudioManager.STREAM_MUSIC;
                    int currVol = mAudioMgr.getStreamVolume(streamType);

                    // This changes the device's whole STREAM_MUSIC volume, not only this player.
                    // For example, volume 7 is saved and the stream is set to 0; the next toggle
                    // restores 7 and resets the saved value to -1. If the volume was already 0 and
                    // nothing was saved, it is raised to the stream maximum.
                    if (currVol != 0) {
                        mVolumeLevel = currVol;
                        mAudioMgr.setStreamVolume(streamType, 0, 0);
                    }
                    else {
                        int newVol = mVolumeLevel;
                        if (newVol == -1) {
                            newVol = mAudioMgr.getStreamMaxVolume(streamType);
                        }
                        mVolumeLevel = -1;
                        mAudioMgr.setStreamVolume(streamType, newVol, 0);
                    }
                }
            }
        });
    }

    public void pause() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mMediaPlayer != null) {
                    stopPosTimer();
                    mMediaPlayer.pause();
                }
            }
        });
    }

    public void seekTo(final int msec) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {

                // msec is in milliseconds, as MediaPlayer.seekTo expects.
                if (mMediaPlayer != null)
                    mMediaPlayer.seekTo(msec);
            }
        });
    }

    public void adjustUIOffset() {

        // Refits the video to the layout's current size.
        fitVideo();
    }

    /**
     * Runs on the calling thread, unlike the playback commands. Only the surface view is removed;
     * mLayout itself stays in mViewContainer.
     */
    public void destroyHelper() {

        voLog.i(mTag, "voVideoView destroyHelper");

        if (mMediaPlayer != null)
            mMediaPlayer.release();

        if (mSurfaceView != null) {
            if (mLayout != null) {
                mLayout.removeView(mSurfaceView);
            }
        }

        // stopPosTimer does nothing when no timer exists.
        stopPosTimer();
    }

    // OnPrepared
    @Override
    public void onPrepared(final MediaPlayer mp) {

        voLog.i(mTag, "voVideoView loaded");

        // This fires when prepareAsync finishes; playback does not begin here, and start() must
        // still be called.
        mAppInf.onAdLoaded();

        // The duration is in milliseconds, straight from MediaPlayer.getDuration.
        mAppInf.onDurationChanged(mp.getDuration());
    }

    // OnCompletion
    @Override
    public void onCompletion(MediaPlayer mp) {

        voLog.i(mTag, "voVideoView completed");

        // The duration in milliseconds is kept as a double and used as the final position.
        final double duration = mp.getDuration();

        stop();

        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {

                synchronized (this) {

                    // Once this is set, the position timer reports this value instead of the
                    // player's position.
                    mOnCompletePos = duration;

                    // Sends the exact duration as the last time update before onEnded, so the last
                    // position reported equals the duration.
                    mAppInf.onTimeUpdate(duration);
                    mAppInf.onEnded();
                }
            }
        });
    }

    // OnInfo
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // The info events are only logged, and returning true marks every one as handled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
            voLog.i(mTag, "Info: MEDIA_INFO_VIDEO_TRACK_LAGGING");
        } else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
            voLog.i(mTag, "Info: MEDIA_INFO_UNKNOWN");
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            voLog.i(mTag, "Info: MEDIA_INFO_VIDEO_RENDERING_START");
        } else if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
            voLog.i(mTag, "Info: MEDIA_INFO_BAD_INTERLEAVING");
        } else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
            voLog.i(mTag, "Info: MEDIA_INFO_METADATA_UPDATE");
        } else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            voLog.i(mTag, "Info: MEDIA_INFO_NOT_SEEKABLE");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            voLog.i(mTag, "Info: MEDIA_INFO_BUFFERING_START");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            voLog.i(mTag, "Info: MEDIA_INFO_BUFFERING_END");
        } else if (what == MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT) {
            voLog.i(mTag, "Info: MEDIA_INFO_SUBTITLE_TIMED_OUT");
        } else if (what == MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE) {
            voLog.i(mTag, "Info: MEDIA_INFO_UNSUPPORTED_SUBTITLE");
        }

        return true;
    }

    // OnError
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // The detailed codes (IO, MALFORMED, UNSUPPORTED, TIMED_OUT) arrive in extra and are
        // checked first; the general what codes come after. For example, what=MEDIA_ERROR_UNKNOWN
        // with extra=MEDIA_ERROR_IO reports ERROR_NETWORK_NO_SOURCE. Returning true keeps
        // MediaPlayer from also calling onCompletion.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            voLog.i(mTag, "Error: MEDIA_ERROR_IO");
            mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            voLog.i(mTag, "Error: MEDIA_ERROR_MALFORMED");
            mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            voLog.i(mTag, "Error: MEDIA_ERROR_UNSUPPORTED");
            mAppInf.onError(ERROR_SRC_NOT_SUPPORTED);
        }
        else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            voLog.i(mTag, "Error: MEDIA_ERROR_TIMED_OUT");
            mAppInf.onError(ERROR_TIMEOUT);
        }
        else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            voLog.i(mTag, "Error: MEDIA_ERROR_SERVER_DIED");
            mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
        }
        else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            voLog.i(mTag, "Error: MEDIA_ERROR_UNKNOWN");
            mAppInf.onError(ERROR_UNKNOWN);
        }

        return true;
    }

    // OnVideoSizeChanged
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        // This fires once the player knows the video's dimensions, so the first fit happens here.
        fitVideo();
    }

    // Surface
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        voLog.i(mTag, "voVideoView surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        voLog.i(mTag, "voVideoView surfaceCreated");

        mSurfaceHasNeverBeenCreated = false;
        mSurfaceIsValid = true;

        if (mMediaPlayer != null) {

            // The display is attached only here, once the holder has a real surface.
            mMediaPlayer.setDisplay(mHolder);

            // Repeats a start() that arrived before the surface existed.
            if (mExecPlayerStart) {
                start();
                // mExecPlayerStart = false is done when start() is executed
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        voLog.i(mTag, "voVideoView surfaceDestroyed");

        // Only marks the surface invalid; playback is not paused, but a later start() waits until
        // the surface comes back.
        mSurfaceIsValid = false;
    }

    // Member functions

    private void initPosTimer() {

        // Creates the Timer and its task but does not schedule them; startPosTimer does that. Each
        // new Timer has its own background thread, so the ticks run off the UI thread.
        mPosTimer = new Timer();
        mPosTimerTask = new TimerTask() {

            @Override
            public void run() {

                int position;

                synchronized(this) {

                    // Any positive completion position takes priority over the live position, so
                    // after onEnded the reported time stays at the duration.
                    if (mOnCompletePos > 0.0f) {
                        voLog.i(mTag, "mOnCompletePos " + mOnCompletePos);
                        mAppInf.onTimeUpdate(mOnCompletePos);
                    } else {
                        position = mMediaPlayer.getCurrentPosition();
                        voLog.i(mTag, "mMediaPlayer position " + position);
                        mAppInf.onTimeUpdate(position);
                    }
                }
            }
        };
    }

    private void startPosTimer() {

        initPosTimer();

        voLog.i(mTag, "Start position timer");
        // The first update comes after 200 ms and then every 200 ms, which is five position
        // reports per second.
        mPosTimer.schedule(mPosTimerTask, 200, 200);
    }

    private void stopPosTimer() {

        // Timer.cancel cannot be undone, so both fields are nulled and the next start builds new
        // ones.
        if (mPosTimer != null) {
            voLog.i(mTag, "Cancel position timer");

            mPosTimer.cancel();

            mPosTimer = null;
            mPosTimerTask = null;
        }
    }

    /**
     * checkUrl does network I/O, which Android forbids on the UI thread, so it runs in
     * doInBackground; onPostExecute then builds the player on the UI thread.
     */
    private class VOOSMPCheckAndLoadUrlAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private String mUrl = null;
        private boolean mHideView = false;

        VOOSMPCheckAndLoadUrlAsyncTask(String url, boolean hide) {
            super();

            mUrl = url;
            mHideView = hide;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return checkUrl(mUrl);
        }

        protected void onPostExecute(Boolean success) {

            // On failure checkUrl has already called onError in the cases that report one, so
            // nothing more is done here.
            if (success == true)
                playerPrepareSource(mUrl, mHideView);
        }
    }

    /**
     * Returns true if the source looks reachable. HTTP and HTTPS URLs get a HEAD request: 404
     * reports ERROR_NETWORK_NO_SOURCE, any other code of 400 or more reports ERROR_UNKNOWN, and
     * lower codes pass. For example, 403 gives ERROR_UNKNOWN. Non-HTTP URLs pass without a check.
     * onError is called on the AsyncTask thread here.
     */
    private boolean checkUrl(String url) {

        boolean success = false;

        try {
            URL _url = new URL(url);
            URLConnection conn = _url.openConnection();
            if(conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("HEAD");
                httpConn.connect();
                int resp = httpConn.getResponseCode();
                voLog.i(mTag, "HTTP response code " + resp);
                if (resp == HttpURLConnection.HTTP_NOT_FOUND) {
                    mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
                } else if (resp >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    mAppInf.onError(ERROR_UNKNOWN);
                } else {
                    success = true;
                }
            }
            else {
                success = true;
            }
        }
        catch (MalformedURLException e) {
            voLog.i(mTag, "MalformedURLException");
            mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
        }
        catch (ProtocolException e) {
            voLog.i(mTag, "ProtocolException");
            mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
        }
        catch (SecurityException e) {
            voLog.i(mTag, "SecurityException");

        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this handler must come
            // before the general one.
            voLog.i(mTag, "SocketTimeoutException");
            mAppInf.onError(ERROR_TIMEOUT);
        }
        catch (IOException e) {
            voLog.i(mTag, "IOException");
            mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
        }

        return success;
    }

    /**
     * Builds a black layout holding a centred, full-size surface view, registers this instance for
     * every player and surface callback, then starts asynchronous preparation.
     */
    private void playerPrepareSource(String url, boolean hidden) {
        mLayout = new RelativeLayout(mContext);
        mSurfaceView = new SurfaceView(mContext);
        mMediaPlayer = new MediaPlayer();
        mHolder = mSurfaceView.getHolder();

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mHolder.addCallback(this);

        mViewPlayer = mLayout;
        mLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams p =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLayout.addView(mSurfaceView, p);
        mLayout.setBackgroundColor(Color.BLACK);

        // INVISIBLE keeps the layout's space in the container, unlike GONE.
        if (hidden == true)
            mLayout.setVisibility(View.INVISIBLE);

        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();

            // The layout is added only after setDataSource and prepareAsync succeed, so a failed
            // source never reaches the container.
            mViewContainer.addView(mLayout);

            initPosTimer();
        }
        catch (Exception ex) {
            ex.printStackTrace();

            voLog.i(mTag, "voVideoView failed to load " + url);
            // With these fields cleared, the playback commands, which all check mMediaPlayer, do
            // nothing.
            mLayout = null;
            mMediaPlayer = null;
            mSurfaceView = null;
            mHolder = null;

            mAppInf.onError(ERROR_NETWORK_NO_SOURCE);
        }
    }

    /**
     * Scales the surface view to the largest centred size that keeps the video's aspect ratio and
     * fits inside the layout, leaving black bars on two sides.
     */
    private void fitVideo() {

        if (mLayout == null) {
            return;
        }

        int dw;    // canvas width
        int dh;    // canvas height
        int vw;    // video width
        int vh;    // video height

        // Before the layout is measured these sizes are 0, so the surface gets size 0 until a
        // later call.
        dw = mLayout.getWidth();
        dh = mLayout.getHeight();
        vw = mMediaPlayer.getVideoWidth();
        vh = mMediaPlayer.getVideoHeight();

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();

        p.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Fit video to canvas
        if ((dw * vh) > (vw * dh)) {
            // When the layout is relatively wider than the video, the height fills and the width
            // scales. For example, a 1920x1080 layout and a 640x480 video give 1920*480 >
            // 640*1080, so the height is 1080 and the width is 640*1080/480 = 1440.
            p.height = dh;
            p.width = (int)((double)(vw * dh) / vh);
        }
        else {
            // Otherwise the width fills. For example, a 1080x1920 layout and a 1280x720 video give
            // width 1080 and height 1080*720/1280 = 607.
            p.width = dw;
            p.height = (int)((double)(dw * vh) / vw);
        }

        mSurfaceView.setLayoutParams(p);
    }

    /**
     * Logs the visibility of the layout, the surface view and every child of the container, to
     * show which views are on screen.
     */
    private void printChild() {

        String str;
        String visibility;

        str = "not visible";
        if (mLayout.getVisibility() == View.VISIBLE)
            str = "visible";
        voLog.i(mTag, "HHH mLayout: " + mLayout + " (" + str + ")");

        visibility = "not visible";
        if (mSurfaceView.getVisibility() == View.VISIBLE)
            visibility = "visible";
        voLog.i(mTag, "HHH mSurfaceView: " + mSurfaceView + " (" + visibility + ")");

        for (int i = 0; i < mViewContainer.getChildCount(); i++) {
            View child = mViewContainer.getChildAt(i);
            str = "not visible";
            if (child.getVisibility() == View.VISIBLE)
                str = "visible";
            voLog.i(mTag, "HHH Child " + i + ": " + child + " (" + str + ")");
        }
    }
}
