/*
 * Connects the IMA ads SDK to a native player. It builds the ads loader and a display container,
 * requests ads from a tag URL, and turns SDK ad events into native callbacks keyed by
 * mNativeContext, while the public player* methods forward ad and content playback commands to
 * native code. Every SDK-facing step (init, request, start, skip, destroy) runs at once on the
 * main thread or is posted to EventHandler as a message. Callers need the order init, then
 * requestAds, then startPlay once an ads manager has loaded. After destroyIMA sets mDestroy, most
 * native calls are skipped and the getters return their last cached values.
 */
package com.telvinex.OSMPAdMgr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.telvinex.OSMPUtils.voLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

class VOOSMPIMAPlayerController {

    private static final String TAG = "@@@VOOSMPIMAPlayerController";
    private AdsLoader mAdsLoader = null;
    private AdsManager mAdsManager = null;
    private ImaSdkFactory mSdkFactory = null;
    private VOOSMPIMAPlayerWithAdPlayback mVideoPlayerWithAdPlayback = null;
    private View mView = null;
    private Context mContext = null;
    private long mNativeContext = 0; // accessed by native methods
    private AdsRenderingSettings mRenderSettings = null;
    private String mAdTagUrl = null;
    /**
     * Set by destroyIMA. Once it is true, the player* commands, the completion, skip and error
     * callbacks and the LOADED handling all return without calling native code.
     */
    private boolean mDestroy = false;
    /**
     * Set by resume(). The next playerPlayAd turns into playerResumeAd and clears it again, so a
     * resumed ad is not restarted.
     */
    private boolean mResume = false;
    /**
     * Set together with mAdStarted on the first progress event of a break, and cleared by
     * notifyAdPodEnd or CONTENT_RESUME_REQUESTED. It lets a resume that arrives without a pod end
     * still send nativeSendAdPodEnd.
     */
    private boolean mAdBreakStarted = false;
    /**
     * True from the first STARTED or quartile event of an ad until adComplete. It makes
     * nativeSendAdStart fire once per ad and gates playerPauseAd.
     */
    private boolean mAdStarted = false;
    /**
     * Set by notifyError. While it is set, ad-start notifications are suppressed; LOADED,
     * adComplete and a content resume clear it.
     */
    private boolean mAdHasError = false;
    /**
     * Cached results of the native getters, returned instead of a native call once mDestroy is
     * set. They stay -1 if the getter was never called before teardown.
     */
    private long mLastAdDuration = -1;
    private long mLastAdPos = -1;
    private long mLastContentDuration = -1;
    private long mLastContentPos = -1;
    /**
     * Set when IMA reports SKIPPED, which has already sent nativeSkipAd, so that the following
     * adComplete does not also send nativeSendAdEnd.
     */
    private boolean mAdSkipped = false;
    /**
     * Guarded by mMutex. It is true once startPlayInt has started the current ads manager, and
     * requestAds resets it for the next manager.
     */
    private boolean mAdManagerStarted = false;
    /**
     * Guarded by mMutex. It records a CONTENT_RESUME_REQUESTED that came before the manager was
     * started, so startPlayInt can replay it; CONTENT_PAUSE_REQUESTED cancels it.
     */
    private boolean mResumeContentAfterStart = false;
    private final static String AdsErrTAG = "[Ads Error]";
    /**
     * Makes the read-modify-write of mAdManagerStarted and mResumeContentAfterStart atomic across
     * startPlayInt, requestAds and the content pause/resume events.
     */
    private final ReentrantLock mMutex = new ReentrantLock();
    private EventHandler mEventHandler = null;
    /**
     * Message codes for EventHandler. Each one maps to the matching *Int method.
     */
    private final static int msgInit = 1;
    private final static int msgReqAds = 2;
    private final static int msgDestroy = 3;
    private final static int msgStartPlay = 4;
    private final static int msgSkipAds = 5;

    /**
     * Binds the handler to the calling thread's looper if it has one, and otherwise to the main
     * looper. Posted work therefore runs on the caller's own thread when that thread has a looper;
     * if neither looper exists, mEventHandler stays null.
     */
    private void initEventHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(looper);
            voLog.v(TAG, "Looper.myLooper()");
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(looper);
            voLog.v(TAG, "getMainLooper()");
        } else {
            mEventHandler = null;
        }
    }

    /**
     * Does nothing until an ads manager has loaded, and again after destroyIMAInt clears it.
     */
    private void pause() {
        if (mAdsManager == null) {
            return;
        }
        mAdsManager.pause();
    }

    /**
     * Marks the resume so the next playerPlayAd call is sent to native code as a resume, not a
     * fresh play.
     */
    private void resume() {
        if (mAdsManager == null) {
            return;
        }
        mResume = true;
        mAdsManager.resume();
    }

    /**
     * On the main thread it skips at once; from any other thread it posts msgSkipAds so that
     * skipAdsInt runs on the handler's looper.
     */
    private void skipAds() {
        if (Looper.myLooper() == Looper.getMainLooper()) //UI Thread
        {
            voLog.i(TAG, "skipAds: Immediately");
            skipAdsInt();
        } else {
            voLog.i(TAG, "skipAds: send to handler");
            mEventHandler.sendMessage(mEventHandler.obtainMessage(msgSkipAds, 0, 0, this));
        }
    }

    private void skipAdsInt() {
        if (mAdsManager == null) {
            return;
        }
        mAdsManager.skip();
    }

    /**
     * Sends an end of stream at time 0 to the playback wrapper before destroying the manager. It
     * then nulls the manager so that later pause, resume, skip and pod-info calls return early.
     */
    private void destroyIMAInt() {
        if (mAdsManager == null) {
            return;
        }

        voLog.i(TAG, "destroyIMAInt");

        notifyEOS(0);
        mAdsManager.destroy();
        mAdsManager = null;
    }

    /**
     * mDestroy is set on the calling thread whether the teardown ran now or was posted, so native
     * callbacks stop from this point on.
     */
    private void destroyIMA() {
        if (Looper.myLooper() == Looper.getMainLooper()) // Main Thread 
        {
            voLog.i(TAG, "destroyIMA: Immediately");
            destroyIMAInt();
        } else {
            voLog.i(TAG, "destroyIMA: send to handler");
            mEventHandler.sendMessage(mEventHandler.obtainMessage(msgDestroy, 0, 0, this));
        }

        mDestroy = true;
    }

    /**
     * Asks the playback wrapper to stop content for an ad break; it does nothing before
     * setupVideoPlayerWithAdPlayback has run.
     */
    private void pauseContent() {
        if (mVideoPlayerWithAdPlayback != null) {
            mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
            voLog.i(TAG, "VOOSMPIMAPlayerController::pauseContent");
        }
    }

    /**
     * Counterpart of pauseContent that hands playback back to the content; also a no-op without a
     * wrapper.
     */
    private void resumeContent() {
        if (mVideoPlayerWithAdPlayback != null) {
            mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
            voLog.i(TAG, "VOOSMPIMAPlayerController::resumeContent");
        }
    }

    /**
     * Needs a loaded ads manager. Taking mMutex means a concurrent CONTENT_RESUME_REQUESTED either
     * sees the started flag and resumes content itself, or leaves mResumeContentAfterStart set for
     * this method to replay after start().
     */
    private void startPlayInt() {

        mMutex.lock();
        // Only the first call for each loaded ads manager starts it; later calls, queued or
        // direct, do nothing until requestAds loads a new one.
        if (!mAdManagerStarted) {
            mAdManagerStarted = true;
            mAdsManager.start();
            if (mResumeContentAfterStart) {
                mResumeContentAfterStart = false;
                resumeContent();
            }
        }
        mMutex.unlock();
    }

    /**
     * Same dispatch pattern as skipAds: it runs directly on the main thread and posts msgStartPlay
     * from any other thread.
     */
    private void startPlay() {
        if (Looper.myLooper() == Looper.getMainLooper()) //UI Thread
        {
            voLog.i(TAG, "startPlay: Immediately");
            startPlayInt();
        } else {
            voLog.i(TAG, "startPlay: send to handler");
            mEventHandler.sendMessage(mEventHandler.obtainMessage(msgStartPlay, 0, 0, this));
        }
    }

    /**
     * Clears the per-ad flags and sends nativeSendAdEnd unless the ad was skipped. For example,
     * SKIPPED followed by COMPLETED yields only nativeSkipAd. After destroy it does nothing and
     * leaves the flags as they are.
     */
    private void adComplete() {
        voLog.i(TAG, "adComplete");
        if (!mDestroy) {
            mAdStarted = false;
            mAdHasError = false;
            if (!mAdSkipped)
                nativeSendAdEnd(mNativeContext);

            mAdSkipped = false;
        }
    }

    /**
     * Forwards ALL_ADS_COMPLETED to native code unless teardown has started.
     */
    private void allComplete() {
        voLog.i(TAG, "allComplete");
        if (!mDestroy)
            nativeSendAllComplete(mNativeContext);
    }

    /**
     * Records the skip before notifying native code, so the COMPLETED that may follow sends no
     * second ad-end.
     */
    private void skipAdFromIMA() {
        voLog.i(TAG, "skipAdFromIMA");
        if (!mDestroy) {
            mAdSkipped = true;
            nativeSkipAd(mNativeContext);
        }
    }

    /**
     * Forwards a click on the ad to native code unless teardown has started.
     */
    private void learnBtnOnClicked() {
        voLog.i(TAG, "learnBtnOnClicked");
        if (!mDestroy) {
            nativeLearnBtnOnClicked(mNativeContext);
        }
    }

    /**
     * Builds a new display container for every request, using the wrapper's ad player and mView's
     * parent, which must be a ViewGroup, as the ad container. It attaches the wrapper's content
     * progress provider. The result arrives later in AdsLoadedListener or in the loader error
     * listener.
     */
    private void requestAdsInt() {
        mAdsLoader.contentComplete();

        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
        adDisplayContainer.setAdContainer((ViewGroup) mView.getParent());

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(mAdTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());
        mAdsLoader.requestAds(request);
    }

    /**
     * A null or empty URL reports nativeSendAdError and returns without touching the current ads
     * manager. A valid URL is stored for requestAdsInt, which runs at once on the main thread or
     * is posted as msgReqAds.
     */
    public void requestAds(String adTagUrl) {
        if (adTagUrl == null || adTagUrl.equals("")) {
            voLog.i(TAG, AdsErrTAG + " Empty adTagUrl ");
            if (!mDestroy)
                nativeSendAdError(mNativeContext);
            return;
        }

        mAdTagUrl = adTagUrl;

        if (mAdsManager != null) {
            // Release the previous ads manager before requesting again
            mAdsManager.destroy();
            // The next loaded ads manager must be started again by startPlayInt.
            mMutex.lock();
            mAdManagerStarted = false;
            mMutex.unlock();
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestAdsInt();
        } else {
            mEventHandler.sendMessage(mEventHandler.obtainMessage(msgReqAds, 0, 0, this));
        }
    }

    /**
     * Hides all of the SDK's ad UI elements by passing an empty set, and limits ad media to MP4.
     * AdsLoadedListener passes these settings to the manager's init, so this must run before ads
     * load.
     */
    private void createAdsRenderSettings() {
        mRenderSettings = mSdkFactory.createAdsRenderingSettings();

        if (mRenderSettings != null) {
            mRenderSettings.setUiElements(new HashSet<>());

            mRenderSettings.setMimeTypes(Arrays.asList("video/mp4"));
        }
    }

    /**
     * Failures of the loader itself, such as a bad tag or network error, are reported as
     * nativeSendServiceOpenFailed. Errors from a loaded manager go to nativeSendAdError instead.
     */
    private void loaderAddErrorListener() {
        mAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            public void onAdError(AdErrorEvent event) {
                voLog.i(TAG, AdsErrTAG + " " + "AdsLoader %s\t %s\t %s ", event.getError().getErrorCode().toString(),
                        event.getError().getErrorType().toString(), event.getError().getMessage());
                if (!mDestroy)
                    nativeSendServiceOpenFailed(mNativeContext);
            }
        });
    }

    private void loaderAddAdsLoadedListener() {
        mAdsLoader.addAdsLoadedListener(new AdsLoadedListener());
    }

    /**
     * Reuses an existing wrapper but calls init(this) on each setup. It wires the wrapper's
     * content-complete signal to the loader so the SDK learns when content has ended.
     */
    private void setupVideoPlayerWithAdPlayback() {
        if (mVideoPlayerWithAdPlayback == null) {
            mVideoPlayerWithAdPlayback = new VOOSMPIMAPlayerWithAdPlayback();
        }

        mVideoPlayerWithAdPlayback.init(this);

        VOOSMPIMAPlayerWithAdPlayback.OnContentCompleteListener contentCompleteListener = new VOOSMPIMAPlayerWithAdPlayback.OnContentCompleteListener() {
            @Override
            public void onContentComplete() {
                mAdsLoader.contentComplete();
            }
        };

        mVideoPlayerWithAdPlayback.setOnContentCompleteListener(contentCompleteListener);
    }

    /**
     * Needs mSdkFactory and mContext from init. Both listeners are added before any request can be
     * made, and the render settings exist before an ads manager can load.
     */
    private void initInt() {
        mAdsLoader = mSdkFactory.createAdsLoader(mContext);
        loaderAddErrorListener();
        loaderAddAdsLoadedListener();
        setupVideoPlayerWithAdPlayback();
        createAdsRenderSettings();
    }

    /**
     * The handler is created first because the path off the main thread posts msgInit through it.
     */
    public void init(View myView, Context context) {

        initEventHandler();

        mView = myView;
        mContext = context;
        mSdkFactory = ImaSdkFactory.getInstance();

        // The ads loader is created on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initInt();
        } else {
            mEventHandler.sendMessage(mEventHandler.obtainMessage(msgInit, 0, 0, this));
        }
    }

    /**
     * Marks the current ad as failed, which blocks nativeSendAdStart until the flag is reset, and
     * passes the error on to the playback wrapper.
     */
    private void notifyError() {
        voLog.i(TAG, AdsErrTAG + " JNI notifyError ");
        mAdHasError = true;
        if (mVideoPlayerWithAdPlayback != null) {
            mVideoPlayerWithAdPlayback.notifyError();
        }
    }

    /**
     * Passes the end-of-stream time to the playback wrapper; it is ignored before setup.
     */
    public void notifyEOS(int time) {
        if (mVideoPlayerWithAdPlayback != null) {
            mVideoPlayerWithAdPlayback.notifyEOS(time);
        }
    }

    /**
     * Clears both flags so that a later CONTENT_RESUME_REQUESTED sends neither a forced pod end
     * nor a pod end.
     */
    public void notifyAdPodEnd() {
        mAdStarted = mAdBreakStarted = false;
    }

    /**
     * Like every player* command below, this returns without calling native code once mDestroy is
     * set.
     */
    public void playerLoadAd(String adUrl) {
        if (mDestroy)
            return;

        nativeLoadAd(mNativeContext, adUrl);
    }

    public boolean isResume() {
        return mResume;
    }

    /**
     * Consumes mResume once. After resume(), the first call here sends nativeResumeAd and later
     * calls send nativePlayAd again.
     */
    public void playerPlayAd() {
        if (mDestroy)
            return;

        if (mResume) {
            voLog.i(TAG, "playerPlayAd calls playerResumeAd");
            playerResumeAd();
            mResume = false;
        } else
            nativePlayAd(mNativeContext);
    }

    public void playerResumeAd() {
        if (mDestroy)
            return;

        nativeResumeAd(mNativeContext);
    }

    public void playerPlayContent() {
        if (mDestroy)
            return;

        nativePlayContent(mNativeContext);
    }

    public void playerStopAd() {
        if (mDestroy)
            return;

        nativeStopAd(mNativeContext);
    }

    public void playerStopContent() {
        if (mDestroy)
            return;

        nativeStopContent(mNativeContext);
    }

    /**
     * Ignored until nativeSendAdStart has fired for the current ad, and again after adComplete.
     */
    public void playerPauseAd() {
        if (mDestroy)
            return;

        if (!mAdStarted) {
            voLog.i(TAG, "playerPauseAd ignored (ad is not started)");
            return;
        }

        nativePauseAd(mNativeContext);
    }

    public void playerPauseContent() {
        if (mDestroy)
            return;

        nativePauseContent(mNativeContext);
    }

    /**
     * Each getter reads from native code and caches the result, so after teardown it returns the
     * last value it read, or -1 if it never read one.
     */
    public long playerGetAdDuration() {
        if (mDestroy)
            return mLastAdDuration;

        mLastAdDuration = nativeGetAdDuration(mNativeContext);
        return mLastAdDuration;
    }

    public long playerGetContentDuration() {
        if (mDestroy)
            return mLastContentDuration;

        mLastContentDuration = nativeGetContentDuration(mNativeContext);
        return mLastContentDuration;
    }

    public void playerSetContentPosition(long position) {
        if (mDestroy)
            return;

        nativeSetContentPosition(mNativeContext, position);
    }

    public long playerGetAdPosition() {
        if (mDestroy)
            return mLastAdPos;

        mLastAdPos = nativeGetAdPosition(mNativeContext);
        return mLastAdPos;
    }

    public long playerGetContentPosition() {
        if (mDestroy) {
            voLog.i(TAG, " mLastContentPos " + mLastContentPos);
            return mLastContentPos;
        }

        mLastContentPos = nativeGetContentPosition(mNativeContext);
        return mLastContentPos;
    }

    /**
     * Returns 0 after teardown instead of a cached value.
     */
    public int playerGetVolume() {
        if (mDestroy)
            return 0;

        return nativeGetVolume(mNativeContext);
    }

    /**
     * This getter and the ones that follow need a non-null mAdsManager. When no ad is current,
     * they return null, 0 or false.
     */
    private String getCurAdId() {
        Ad currentAd = mAdsManager.getCurrentAd();

        if (currentAd == null)
            return null;
        else
            return currentAd.getAdId();
    }

    private String getCurAdTitle() {
        Ad currentAd = mAdsManager.getCurrentAd();

        if (currentAd == null)
            return null;
        else
            return currentAd.getTitle();
    }

    private double getCurAdDuration() {
        Ad currentAd = mAdsManager.getCurrentAd();

        if (currentAd == null)
            return 0;
        else
            return currentAd.getDuration();
    }

    private boolean isCurAdSkippable() {
        Ad currentAd = mAdsManager.getCurrentAd();

        if (currentAd == null)
            return false;
        else
            return currentAd.isSkippable();
    }

    /**
     * Converts the SDK's skip offset from seconds to milliseconds, truncating toward zero; for
     * example, 5.5 becomes 5500.
     */
    private long getCurAdSkipTimeOffset() {
        Ad currentAd = mAdsManager.getCurrentAd();

        if (currentAd == null)
            return 0;
        else {
            return (long) (currentAd.getSkipTimeOffset() * 1000);
        }
    }

    /**
     * This is the only current-ad helper that checks for a missing ads manager. It returns null
     * both then and when no ad is current.
     */
    private AdPodInfo getCurrentPodInfo() {
        if (mAdsManager == null) {
            return null;
        }

        Ad currentAd = mAdsManager.getCurrentAd();

        if (currentAd == null) {
            voLog.e(TAG, "No current Ad");
            return null;
        } else {
            return currentAd.getAdPodInfo();
        }
    }

    /**
     * Returns 0 when there is no pod info.
     */
    private int getTotalAdsInCurPod() {
        AdPodInfo podInfo = getCurrentPodInfo();

        return (podInfo == null) ? 0 : podInfo.getTotalAds();
    }

    private int getAdPositionInCurPod() {
        AdPodInfo podInfo = getCurrentPodInfo();

        return (podInfo == null) ? 0 : podInfo.getAdPosition();
    }

    private int getCurrentPodIndex() {
        AdPodInfo podInfo = getCurrentPodInfo();

        return (podInfo == null) ? 0 : podInfo.getPodIndex();
    }

    private List<Float> getAdCuePoints() {
        List<Float> cuePoints = mAdsManager.getAdCuePoints();
        return cuePoints;
    }

    /**
     * Returns -1.0 when there is no current pod; otherwise it returns the pod's time offset as
     * reported by the SDK.
     */
    private double getCurrentCuePoint() {
        AdPodInfo podInfo = getCurrentPodInfo();
        if (podInfo == null) {
            voLog.e(TAG, "No current pod info");
            return -1.0;
        } else {
            double cp = podInfo.getTimeOffset();
            voLog.i(TAG, "getCurrentCuePoint: " + cp);
            return cp;
        }
    }

    /**
     * Returns -1.0f for any index outside the cue point list.
     */
    private float getCuePoint(int index) {
        List<Float> cuePoints = mAdsManager.getAdCuePoints();

        if (index >= 0 && index < cuePoints.size()) {
            return cuePoints.get(index);
        } else {
            return -1.0f;
        }
    }

    /**
     * A first cue point of 0.0 means pre-roll, a last cue point of -1.0 means post-roll, and any
     * positive value means mid-roll. For example, [0.0, 30.0, -1.0] reports all three and [-1.0]
     * reports only post-roll. An empty list, no manager or an unknown code returns false.
     */
    private boolean hasPreMidPostRoll(int pmpr)  // 0: pre-roll; 1: mid-roll; 2: post-roll
    {
        if (mAdsManager == null) {
            return false;
        }

        List<Float> cuePoints = mAdsManager.getAdCuePoints();

        final int count = cuePoints.size();
        voLog.i(TAG, "Cue points count: " + count);

        if (count == 0) {
            return false;
        }

        if (0 == pmpr) {  //pre-roll
            return (0.0f == cuePoints.get(0)) ? true : false;
        } else if (2 == pmpr)   //post-roll
        {
            return (-1.0f == cuePoints.get(count - 1)) ? true : false;
        } else if (1 == pmpr)   // mid-roll
        {
            for (int i = 0; i < cuePoints.size(); i++) {
                if (cuePoints.get(i) > 0.0f) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private boolean hasPreRoll() {
        return hasPreMidPostRoll(0);
    }

    private boolean hasPostRoll() {
        return hasPreMidPostRoll(2);
    }

    private boolean hasMidRoll() {
        return hasPreMidPostRoll(1);
    }

    /**
     * Each native method takes mNativeContext to pick its native object.
     */
    private native void nativeSendServiceOpenFailed(long nativeContext);

    private native void nativeSendServiceOpenFinished(long nativeContext);

    private native void nativeAdMetaIsRetrieved(long nativeContext);

    private native void nativeSendAdStart(long nativeContext);

    private native void nativeSendAdEnd(long nativeContext);

    private native void nativeSendAdPodEnd(long nativeContext);

    private native void nativeForceAdPodEnd(long nativeContext);

    private native void nativeSendAllComplete(long nativeContext);

    private native void nativeSendAdError(long nativeContext);

    private native void nativePauseAd(long nativeContext);

    private native void nativePauseContent(long nativeContext);

    private native void nativePlayAd(long nativeContext);

    private native void nativePlayContent(long nativeContext);

    private native void nativeResumeAd(long nativeContext);

    private native void nativeStopAd(long nativeContext);

    private native void nativeLoadAd(long nativeContext, String adUrl);

    private native void nativeStopContent(long nativeContext);

    private native long nativeGetAdDuration(long nativeContext);

    private native long nativeGetContentDuration(long nativeContext);

    private native void nativeSetContentPosition(long nativeContext, long contentPos);

    private native int nativeGetVolume(long nativeContext);

    private native long nativeGetAdPosition(long nativeContext);

    private native long nativeGetContentPosition(long nativeContext);

    private native void nativeSkipAd(long nativeContext);

    private native void nativeLearnBtnOnClicked(long nativeContext);

    /**
     * Stores the loaded manager and attaches its error and event listeners before init, so events
     * raised once it is initialised reach them. It then reports the service as open unless
     * teardown has started.
     */
    private class AdsLoadedListener implements com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener {
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            mAdsManager = adsManagerLoadedEvent.getAdsManager();
            mAdsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                public void onAdError(AdErrorEvent adErrorEvent) {
                    voLog.i(TAG, AdsErrTAG + " AdsManager: " + adErrorEvent.getError().getMessage());
                    if (!mDestroy)
                        nativeSendAdError(mNativeContext);
                }
            });
            mAdsManager.addAdEventListener(new AdEvent.AdEventListener() {
                public void onAdEvent(AdEvent event) {
                    voLog.i(TAG, "Fire Event:  " + event.getType().toString());

                    switch (event.getType()) {

                        case LOG: {
                            // LOG events carry extra ad data; log every entry
                            Map<String, String> adData = event.getAdData();
                            if (adData != null) {
                                Iterator<Map.Entry<String, String>> it = adData.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, String> entry = it.next();

                                    voLog.i(TAG, "Fire event LOG: " + entry.getKey() + " : " + entry.getValue());
                                }
                            }
                            break;
                        }

                        case LOADED:
                            if (!mDestroy) {
                                // Keep the native call sequence loaded->started->complete:
                                // an ad still marked as started is completed first.
                                if (mAdStarted) {
                                    voLog.i(TAG, "Getting LOADED without COMPLETED");
                                    adComplete();
                                }

                                // A newly loaded ad starts without an error, so its start events
                                // can reach native code.
                                mAdHasError = false;

                                List<Float> cuePoints = mAdsManager.getAdCuePoints();
                                if (cuePoints.isEmpty()) // if no cue point list, we add pre-roll only.
                                {
                                    cuePoints.add(new Float(0.0f));
                                }

                                nativeAdMetaIsRetrieved(mNativeContext);  // send MetaIsRetrieved
                            }
                            break;

                        case CLICKED:
                            learnBtnOnClicked();
                            break;

                        // STARTED logs and then falls through. A start or any quartile sends
                        // nativeSendAdStart once per ad, so a missed STARTED is still covered by a
                        // later quartile unless the ad is marked as failed.
                        case STARTED:
                            voLog.i(TAG, "mAdHasError: " + mAdHasError + " mAdStarted: " + mAdStarted);
                        case FIRST_QUARTILE:
                        case MIDPOINT:
                        case THIRD_QUARTILE: {
                            if (!mAdHasError) {
                                if (!mAdStarted) {
                                    mAdBreakStarted = mAdStarted = true;
                                    nativeSendAdStart(mNativeContext);
                                }
                            } else {
                                voLog.i(TAG, "Ad has an error. Do not play");
                            }
                            break; 
                        }

                        case COMPLETED:
                            adComplete();
                            break;
                        case ALL_ADS_COMPLETED:
                            allComplete();
                            break;
                        case SKIPPED:
                            skipAdFromIMA();
                            break;
                        // Cancels any resume that was deferred before start, under the same lock
                        // that startPlayInt uses.
                        case CONTENT_PAUSE_REQUESTED:
                            mMutex.lock();
                            mResumeContentAfterStart = false;
                            pauseContent();
                            mMutex.unlock();
                            break;
                        // Before startPlayInt has run, the resume is only recorded and replayed
                        // later. After start, a still-started ad gets a forced pod end plus
                        // completion, an open break gets a pod end, and content then resumes.
                        case CONTENT_RESUME_REQUESTED:
                            mMutex.lock();
                            if (!mAdManagerStarted) {
                                mResumeContentAfterStart = true;
                            } else {
                                if (!mDestroy) {
                                    // COMPLETED may be missed before CONTENT_RESUME_REQUESTED,
                                    // so fire complete and pod end here.
                                    if (mAdStarted) {
                                        voLog.i(TAG, "Getting CONTENT_RESUME_REQUESTED without COMPLETED");
                                        nativeForceAdPodEnd(mNativeContext);
                                        adComplete();
                                    } else if (mAdBreakStarted) {
                                        voLog.i(TAG, "Getting CONTENT_RESUME_REQUESTED without ending ad break");
                                        nativeSendAdPodEnd(mNativeContext);
                                    }
                                    // Reset the ad break flags.
                                    mAdBreakStarted = mAdHasError = mAdSkipped = false;
                                }
                                resumeContent();
                            }

                            mMutex.unlock();
                            break;

                        default:
                            break;
                    }
                }
            });

            mAdsManager.init(mRenderSettings);

            if (!mDestroy)
                nativeSendServiceOpenFinished(mNativeContext);

        }
    }

    /**
     * Runs the *Int method for each message code on the handler's looper and ignores unknown
     * codes; the message's object argument is not read.
     */
    public class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msgInit == msg.what) {
                initInt();
            } else if (msgReqAds == msg.what) {
                requestAdsInt();
            } else if (msgDestroy == msg.what) {
                destroyIMAInt();
            } else if (msgStartPlay == msg.what) {
                startPlayInt();
            } else if (msgSkipAds == msg.what) {
                skipAdsInt();
            }
        }
    }
}
