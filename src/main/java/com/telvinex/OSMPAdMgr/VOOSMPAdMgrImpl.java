/*
 * Connects an Android app to a native ad-management library through JNI. A single shared instance
 * loads the library, forwards app calls such as init, player attach, ad call URL, tracking SDK
 * control and position queries to native methods that all take mNativeContext, and unpacks Parcels
 * that native sends back into listener events or AdView actions. Linear ads play in AdView players
 * held in three slots: loadAdView fills the next slot, startAdView promotes it and hides the
 * content view, and the replaced player is destroyed once the new ad reports a non-zero time.
 * Nonlinear image ads become an ImageButton at the bottom centre of the content view's
 * RelativeLayout parent. Most public methods first check mJNILoaded, so init must succeed before
 * anything else does real work.
 */
package com.telvinex.OSMPAdMgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.telvinex.OSMPAdMgr.VOOSMPAdBreakInfoImpl.VOOSMP_AD_BREAK_TYPE;
import com.telvinex.OSMPAdMgr.VOOSMPAdEventListener.VO_OSMP_AD_EVENT_ID;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_CREATIVE_TYPE;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_RETURN_CODE;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_APP_NOTIFICATION_ID;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_SDK_ID;
import com.telvinex.OSMPAdMgr.VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID;
import com.telvinex.OSMPUtils.voLoadJNI;
import com.telvinex.OSMPUtils.voLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

/**
 * One shared instance, created eagerly and reached through getInstance. It listens for global
 * layouts so that, after a view-size notification, it can watch the content view's parent settle
 * and then re-position the running AdViews.
 */
class VOOSMPAdMgrImpl implements VOOSMPAdMgr, ViewTreeObserver.OnGlobalLayoutListener{

    private static final String TAG = "@@@VOOSMPAdMgrImpl";
    /**
     * Library name handed to voLoadJNI.loadProductLib together with the optional path from the
     * init parameters.
     */
    private static final String LIB_NAME = "voAdsMgr";
    /**
     * Static, so the library is loaded at most once per process. Nearly every method checks it and
     * returns an error code or a default value while it is false.
     */
    private static boolean mJNILoaded = false;

    /**
     * Built when the class is initialised. The private constructor keeps this the only instance.
     */
    private static VOOSMPAdMgrImpl mAdMgr = new VOOSMPAdMgrImpl();
    /**
     * Handle passed as the first argument to every per-instance native call. This class never
     * assigns it in Java.
     */
    private long mNativeContext;

    /**
     * Handed to the attached player in setPlayer as a Long parameter.
     */
    private long mAdsService;
    private long mAdsCtrlCallback;
    private long mAdsInfoCallback;

    // Ad event listener, may change from time to time
    private VOOSMPAdEventListener mAdEventListener = null;
    /**
     * Receives tracking events decoded by onTrackingEventCallback. Its handleVASTEvents answer is
     * sent to native when the listener is registered.
     */
    private VOOSMPTrackingEventListener mTrackingEventListener = null;

    // SDK ID to tracking adaptor map
    private HashMap< VO_OSMP_SDK_ID, VOOSMPTrackingAdaptorBase> mTrackingAdaptors =
            new HashMap<VO_OSMP_SDK_ID, VOOSMPTrackingAdaptorBase>();

    // View related information
    private Object mPlayerSet = null;
    /**
     * Cast to Activity for runOnUiThread and for starting click-through activities, so it must be
     * an Activity whenever those paths run.
     */
    private Context mCtxt = null;
    /**
     * Content view taken from the ad call parameters. Its parent is used as the container for
     * AdViews and must be a RelativeLayout for the nonlinear button.
     */
    private View mView = null;
    /**
     * Makes hideContentView and unhideContentView idempotent, so a second hide cannot overwrite
     * the saved translation with the off-screen value.
     */
    private boolean mViewIsHidden = false;
    /**
     * Translation the content view had before it was moved off screen. unhideContentView restores
     * it.
     */
    private float mViewTranslationX = 0;
    private RelativeLayout mrl = null;
    /**
     * Button currently added to the parent layout, or null. eraseImageButton removes it before a
     * new one is drawn.
     */
    private ImageButton mImgBtn = null;
    private int mCC = 0;
    /**
     * Downloaded nonlinear bitmap. It stays null until the background download in
     * setImageBitmapFromUrl succeeds for the current URL.
     */
    private Bitmap mBm = null;
    /**
     * Non-null only while a nonlinear creative is active. It is set from the ad-start parcel and
     * cleared in handleAdEnd, and it also lets the download drop results for a URL that is no
     * longer current.
     */
    private String mNonLinearUrl = null;
    /**
     * Creative's declared size. drawImageButton fits this size into the parent layout.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * When set, the button is sized to the fitted box and the bitmap is rescaled. Otherwise the
     * bitmap's own pixel size is used.
     */
    private boolean mScalable = false;
    private boolean mMaintainRatio = false;
    private String mNonLinearClickThroughUrl = null;
    /**
     * Cleared in setAdCallUrl and not otherwise read or written in this class.
     */
    private boolean mIsContentViewHidden = false;
    /**
     * Last pause state reported by the ad view through onPause. It makes startAdView pause a newly
     * started ad and stops resumeAdView from resuming a user-paused one.
     */
    private boolean mIsAdViewPaused = false;

    //VPAID
    private String mVPAIDPage = null;
    /**
     * Passed as the VPAID data when the ad parcel carries inline data instead of a URL.
     */
    private String mVPAIDAdWrap= null;
    /**
     * Slot for the AdView that is playing now.
     */
    private VOOSMPAdViewPlayer mAdViewPlayer = null;
    /**
     * Slot for an AdView that is loaded but not yet started. loadAdView replaces it and
     * startAdView promotes it.
     */
    private VOOSMPAdViewPlayer mNextAdViewPlayer = null;
    /**
     * Stopped AdView whose destruction is deferred by endLatestAdView. It is destroyed when the
     * next ad reports a non-zero time, or in clearAdView.
     */
    private VOOSMPAdViewPlayer mAdViewPlayerToBeRemoved = null;
    /**
     * JSON UI configuration applied to the next player in onAdLoaded. An empty string skips that
     * step.
     */
    private String mVPAIDUIConf = "";

    // handling layout change
    private int mLayoutObserveCnt = 0;
    /**
     * Parent size last seen. startAdView records it and onGlobalLayout compares against it to
     * detect a real size change.
     */
    private int mParentWidth = 0;
    private int mParentHeight = 0;

    /**
     * Codes sent as the parameter of an ad-view error event. onTimeout sends
     * ADS_AD_VIEW_ERROR_TIMEOUT; onError passes the player's own code instead.
     */
    private static final long ADS_AD_VIEW_ERROR_UNKNOWN            = 1;
    private static final long ADS_AD_VIEW_ERROR_TIMEOUT            = 2;
    private static final long ADS_AD_VIEW_ERROR_SRC_NOT_SUPPORTED  = 3;
    private static final long ADS_AD_VIEW_ERROR_NETWORK_NO_SOURCE  = 2;

    /**
     * Message codes handled by EventHandler. They let image-button work started off the main
     * thread run on the handler's looper.
     */
    private static final int msgDrawImgButton = 1;
    private static final int msgEraseImgButton = 2;

    /**
     * While false, setAdCallUrl replaces the app's VPAID UI configuration with one that turns off
     * the pause, mute, skip and learn-more controls.
     */
    private boolean mHasVPAIDLicense = false;
    private EventHandler mEventHandler = null;

    /**
     * Commands native sends as the first int of an ads-manager parcel. They are dispatched in
     * onAdsMgrEventCallback.
     */
    private enum ADSMGR_EVENT_ID {
        ADSMGR_EVENT_LOAD_AD_VIEW(0),
        ADSMGR_EVENT_START_AD_VIEW(1),
        ADSMGR_EVENT_ABORT_AD_VIEW(2),
        ADSMGR_EVENT_CLEAR_AD_VIEW(3),
        ADSMGR_EVENT_SUSPEND_AD_VIEW(4),
        ADSMGR_EVENT_RESUME_AD_VIEW(5),
        ADSMGR_EVENT_MUTE_AD_VIEW(6),
        ADSMGR_EVENT_UNMUTE_AD_VIEW(7),
        ADSMGR_EVENT_PAUSE_AD_VIEW(8),
        ADSMGR_EVENT_UNPAUSE_AD_VIEW(9),
        ADSMGR_EVENT_SKIP_AD_VIEW(10),
        ADSMGR_EVENT_CHECK_VPAID_CAPABILITY(11),
        ADSMGR_EVENT_CHECK_FORCE_VPAID(12),
        ADSMGR_EVENT_VIEW_SIZE_CHANGED(13),
        ADSMGR_EVENT_MAX(Integer.MAX_VALUE);

        private int value;

        private ADSMGR_EVENT_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants. For example, 13 gives ADSMGR_EVENT_VIEW_SIZE_CHANGED
         * and any unlisted value such as 42 gives ADSMGR_EVENT_MAX, which the dispatcher ignores.
         * This overloads the enum's built-in valueOf(String).
         */
        public static ADSMGR_EVENT_ID valueOf(int value) {
            for (int i = 0; i < ADSMGR_EVENT_ID.values().length; i++) {
                if (ADSMGR_EVENT_ID.values()[i].getValue() == value) {
                    return ADSMGR_EVENT_ID.values()[i];
                }
            }
            return ADSMGR_EVENT_MAX;
        }
    };

	private VOOSMPAdMgrImpl() {
	}
	
    /**
     * Prefers the calling thread's looper, so handler messages run on the thread that called init
     * when it has one. Otherwise the main looper is used.
     */
    private void initEventHandler() {
        Looper looper = null;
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

	public static VOOSMPAdMgrImpl getInstance() {
		return mAdMgr;
	}
	
	/** {@inheritDoc} */
	@Override
	public VO_OSMP_AD_RETURN_CODE init(VOOSMPAdInitParam initParam) {
        // A null parameter is rejected before anything is loaded, so the log library and JNI stay
        // untouched.
        boolean bInit = true;
        if (initParam == null) {
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        // The log library and JNI are loaded only on the first successful init. Later calls skip
        // straight to handler setup and native init.
        if (!mJNILoaded) {
            String libPath = null;
            if (null != initParam) {
                libPath = initParam.getLibraryPath();
            }
            // The log library is set up first so that a JNI load failure can still be logged.
            voLog.initLogLib(libPath); //init log lib first.
            bInit = loadJNI(libPath);
            if (!bInit) {
                return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
            }
        }

        // Rebuilt on every init, so the looper is taken from whichever thread made the latest init
        // call.
        initEventHandler();

        voLog.i(TAG, "Calling nativeInit");
        // call native init
        return VO_OSMP_AD_RETURN_CODE.valueOf(
                nativeInit(initParam));
	}
	
	/** {@inheritDoc} */
	@Override
	public VO_OSMP_AD_RETURN_CODE unInit() {
	    // Drops the Java-side adaptor map before native uninit, so a later enableSDK starts from
	    // an empty map.
	    if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }
        mTrackingAdaptors.clear();
        return VO_OSMP_AD_RETURN_CODE.valueOf(nativeUnInit(mNativeContext));
	}
	
	/** {@inheritDoc} */
	@Override
	public VO_OSMP_AD_RETURN_CODE setPlayer (Object player) {
	    // Attach and detach alternate. A null player detaches and a non-null one attaches, and
	    // each is refused with UNINITIALIZE when the current state does not match.
	    if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }
	    voLog.i(TAG, "in setPlayer("+player+")");
        if (player == null) {
            if (mPlayerSet == null) {
                voLog.e(TAG, "setPlayer(null) called when there is no player attached");
                return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
            }
            // remove player
            mPlayerSet = null;
            voLog.i(TAG, "mPlayerSet = null;");
            nativeUnRegisterPlayer(mNativeContext);
        } else {
            // A second player cannot replace the first. The caller must pass null first to detach
            // it.
            if (mPlayerSet != null) {
                voLog.e(TAG, "setPlayer(player) called when there is a player attached");
                return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
            }
            // hand the ads service over to the player via reflection
            try{
                // The player class is looked up by name at run time. Any failure, such as a
                // missing class, a missing method or an exception from invoke, returns
                // UNINITIALIZE without recording the player.
                Class<?> Player = Class.forName("com.telvinex.OSMPPlayer.VOCommonPlayer");
                if (!Player.isInstance(player)) {
                    return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
                }

                Method getRit = Player.getMethod("setParameter", int.class, Object.class);
                voLog.i(TAG, "mAdsService "+Long.toHexString(mAdsService));
                // Gives the player the ads service handle through its generic setParameter(int,
                // Object). The parameter ID is used as given.
                getRit.invoke(player, 65568, new Long(mAdsService));

            } catch (Exception e){
                return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
            }

            // Recorded only after the reflective call succeeded, so a failed attach leaves the
            // manager detached.
            mPlayerSet = player;
            voLog.i(TAG, "mPlayerSet = "+player+";");
        }
        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
	}
	
	/** {@inheritDoc} */
	@Override
	public VO_OSMP_AD_RETURN_CODE enableSDK(VO_OSMP_SDK_ID sdkID, HashMap<String, Object> params) {
	    // Enabling runs in steps: reject duplicates, build the adaptor for the ID, pass params,
	    // check SDK availability, register with native, add to the map, then initialise the Java
	    // SDK. A failure at any step returns early; only the last step also undoes the earlier
	    // ones.
	    if (!mJNILoaded) {
	        voLog.e(TAG, "AdsMgr JNI was not loaded");
	        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
	    }

	    VOOSMPTrackingAdaptorBase adaptor = mTrackingAdaptors.get(sdkID);
	    if (adaptor != null) {
	        voLog.e(TAG, "Tracking was already enabled for " + sdkID);
	        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
	    }

        // SDK IDs without a case leave the adaptor null and are rejected just below.
        switch (sdkID) {
            case VO_OSMP_SDK_ADOBE_HEARTBEAT:
                adaptor = new VOOSMPAdobeHBTrackingController();
                break;
            case VO_OSMP_SDK_COMSCORE:
                adaptor = new VOOSMPComScoreTrackingAdaptor();
                break;
            case VO_OSMP_SDK_NIELSEN:
                adaptor = new VOOSMPNielsenTrackingAdaptor();
                break;
            case VO_OSMP_SDK_DW:
                adaptor = new VOOSMPDWTrackingAdaptor();
                break;
            case VO_OSMP_SDK_IMADAI:
                adaptor = new VOOSMPIMADAITrackingAdaptor();
                break;
            case VO_OSMP_SDK_MEDIATAILOR:
                adaptor = new VOOSMPMediaTailorTrackingAdaptor();
                break;
            default:
                break;
        }

        if (adaptor == null) {
	        voLog.e(TAG, "SDK adaptor not implemented for " + sdkID);
	        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        // Pass parameters to the SDK adaptor
        adaptor.setParams(params);

        // Checked after setParams, so the adaptor already holds the caller's parameters when it
        // reports availability.
        boolean isAvailableSDK = adaptor.isSDKAvailable();
        if (isAvailableSDK == false) {
            voLog.e(TAG, "Java SDK not available for " + sdkID);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        int ret = nativeEnableTrackingAdaptor(mNativeContext, sdkID.getValue(), adaptor);
        VO_OSMP_AD_RETURN_CODE result = VO_OSMP_AD_RETURN_CODE.valueOf(ret);
        if (result != VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE) {
            voLog.e(TAG, "Tracking adaptor initialization failed for " + sdkID +
                ". Returned value=" + ret + " (" + result + ")");
            return result;
        }

        // Add SDK adapter object to the tracking adaptors map
        mTrackingAdaptors.put(sdkID,adaptor);

        // Initialize Java SDK
        boolean initValue = adaptor.initializeJavaSDK();
        // On Java SDK failure the native registration and the map entry are both undone, so a
        // later enableSDK for the same ID can try again.
        if (!initValue) {
            nativeDisableTrackingAdaptor(mNativeContext, sdkID.getValue());
            voLog.e(TAG, "Java SDK initialization failed for " + sdkID);
            mTrackingAdaptors.remove(sdkID);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }
		return result;
	}

    /** {@inheritDoc} */
    @Override
    public Object getSDKParam(VO_OSMP_SDK_ID sdkID, String name) {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return null;
        }
        // A missing adaptor is allowed here, because the "enabled" query must answer false for
        // SDKs that were never enabled.
        VOOSMPTrackingAdaptorBase adaptor = mTrackingAdaptors.get(sdkID);

        // Answers from the map alone. It returns Boolean.TRUE only while the SDK sits in the map,
        // that is, between a successful enableSDK and disableSDK.
        if (name.equals("enabled")) {
            return new Boolean(adaptor != null);
        }

        // all other "get" requests are forwarded to the SDK "get" function
        if (adaptor == null) {
            return null;
        }

        return adaptor.getParam(name);
    }

    /** {@inheritDoc} */
    @Override
    public VO_OSMP_AD_RETURN_CODE setSDKParams(VO_OSMP_SDK_ID sdkID, HashMap<String, Object> params) {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }

        // Parameters can only reach SDKs that are currently enabled. Others get UNINITIALIZE.
        VOOSMPTrackingAdaptorBase adaptor = mTrackingAdaptors.get(sdkID);
        if (adaptor == null) {
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        adaptor.setParams(params);

        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    /** {@inheritDoc} */
    @Override
    public VO_OSMP_AD_RETURN_CODE setSDKParam(VO_OSMP_SDK_ID sdkID, String name, Object value) {

        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }

        VOOSMPTrackingAdaptorBase adaptor = mTrackingAdaptors.get(sdkID);
        if (adaptor == null) {
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        // Pass parameter to SDK
        adaptor.setParam(name,value);

        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    /** {@inheritDoc} */
    @Override
    public VO_OSMP_AD_RETURN_CODE execSDKAction(VO_OSMP_SDK_ID sdkID, String eventName) {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }

        VOOSMPTrackingAdaptorBase adaptor = mTrackingAdaptors.get(sdkID);
        if (adaptor == null) {
            voLog.w(TAG, "Could not find adaptor for " + sdkID);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        voLog.i(TAG, "Calling " + sdkID + " execSDKAction(" + eventName + ")");

        // Returns the adaptor's own result code unchanged.
        return adaptor.execSDKAction(eventName);
    }

	/** {@inheritDoc} */
	@Override
    public VO_OSMP_AD_RETURN_CODE disableSDK(VO_OSMP_SDK_ID sdkID) {
        // Native deregistration and map removal happen before the Java SDK is uninitialised. If
        // that last step fails, the SDK is still treated as disabled but UNINITIALIZE is returned
        // instead of the native result.
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }
        VOOSMPTrackingAdaptorBase adaptor = mTrackingAdaptors.get(sdkID);
        if (adaptor == null) {
            voLog.e(TAG, "SDK was not enabled: " + sdkID);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }

        int nativeRet = nativeDisableTrackingAdaptor(mNativeContext, sdkID.getValue());
        mTrackingAdaptors.remove(sdkID);
        voLog.i(TAG, "Disabled SDK: " + sdkID);

        // Uninitialize Java SDK
        boolean unInitValue = adaptor.unInitializeJavaSDK();
        if (!unInitValue) {
            voLog.e(TAG, "Java SDK unInitialization failed for " + sdkID);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        } else {
            voLog.i(TAG, "Uninitialized SDK: " + sdkID);
        }

		return VO_OSMP_AD_RETURN_CODE.valueOf(nativeRet);
	}
	
	/** {@inheritDoc} */
	@Override
	public VO_OSMP_AD_RETURN_CODE setAdCallUrl(VOOSMPAdCallParam adCallParam) {
	    if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }

        if (adCallParam == null) {
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_UNINITIALIZE;
        }
        // The view and context stored here are used later by AdView loading, content hiding and
        // image-button drawing, so this call must come before native starts sending ads-manager
        // events.
        mView = adCallParam.getView();
        mCtxt = adCallParam.getContext();

        if(mHasVPAIDLicense == false){
            mVPAIDUIConf = "{\"pause\":false, \"mute\":false, \"skipAd\":false, \"learnMore\":false}";
        } else{
            mVPAIDUIConf = adCallParam.getVPAIDUIConfiguration();
        }

        // A new ad call starts with content visible in bookkeeping terms and no pending pause.
        mIsContentViewHidden = false;
        mIsAdViewPaused = false;
        return VO_OSMP_AD_RETURN_CODE.valueOf(
                 nativeSetAdCallUrl(mNativeContext, adCallParam));
	}
	
	/** {@inheritDoc} */
	@Override
	public VO_OSMP_AD_RETURN_CODE setAdEventListener(
	        VOOSMPAdEventListener listener) {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }
	    mAdEventListener = listener;
        // Tells native whether a listener is present. Passing null clears the listener and reports
        // false.
        nativeEnableAdEventListener(mNativeContext, listener != null);
		return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
	}

    /** {@inheritDoc} */
    @Override
    public VO_OSMP_AD_RETURN_CODE setTrackingEventListener(
            VOOSMPTrackingEventListener listener) {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }
        mTrackingEventListener = listener;
        // handleVASTEvents is asked once, here. A change in its answer takes effect only when the
        // listener is registered again.
        boolean handledByApp = mTrackingEventListener != null ? mTrackingEventListener.handleVASTEvents() : false;
        nativeEnableTrackingEventListener(mNativeContext, mTrackingEventListener != null, handledByApp);
        return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
    }

    /** {@inheritDoc} */
    @Override
    public VO_OSMP_AD_RETURN_CODE requestAdReachedPositionTrackingEvent(long msecPosition) {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }

        int ret = nativeRequestAdReachedPositionTrackingEvent(mNativeContext, msecPosition);
        return VO_OSMP_AD_RETURN_CODE.valueOf(ret);
    }

    /** {@inheritDoc} */
    @Override
    public VO_OSMP_AD_RETURN_CODE requestAdPercentageViewedTrackingEvent(double nPercentage) {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }

        int ret = nativeRequestAdPercentageViewedTrackingEvent(mNativeContext, nPercentage);
        return VO_OSMP_AD_RETURN_CODE.valueOf(ret);
    }

    /** {@inheritDoc} */
    @Override
    public VO_OSMP_AD_RETURN_CODE skipAd() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }

        int ret = nativeSkipAd(mNativeContext);
        return VO_OSMP_AD_RETURN_CODE.valueOf(ret);
    }

    /** {@inheritDoc} */
    @Override
    public long getAdPosition() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        // getCurrAdPos checks mJNILoaded again before calling native.
        return getCurrAdPos();
    }
	
	public boolean isLive() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return false;
        }
        return nativeIsLive(mNativeContext);
	}	
	
	public long getMainStreamDuration() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetMainStreamDuration(mNativeContext);
	}
	
    public long getContentDuration() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetContentDuration(mNativeContext);
    }

    public boolean hasPreRoll() {

        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return false;
        }
        return nativeHasPreRoll(mNativeContext);
    }

    public boolean hasPostRoll() {

        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return false;
        }
        return nativeHasPostRoll(mNativeContext);
    }

    public long getNumberOfAdBreaks() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return 0;
        }
        return nativeGetNumberOfAdBreaks(mNativeContext);
    }

    public boolean currPeriodIsAd() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return false;
        }
        return nativeCurrPeriodIsAd(mNativeContext);
    }

    public boolean currPeriodIsContent() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            // Unlike the other queries, this one reports true when JNI is missing, so callers
            // treat the stream as content by default.
            return true;
        }
        return nativeCurrPeriodIsContent(mNativeContext);
    }

    public long getCurrAdPos() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrAdPos(mNativeContext);
    }

    public long getCurrContentPos() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrContentPos(mNativeContext);
    }

    /**
     * Holds the native lock across both the period check and the position read so the two agree.
     * For example, it will not report a content position for a period that has just switched to an
     * ad.
     */
    public long getCurrAdOrContentPos() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        long pos = -1;
        try {
            lockAdsMgr();

            if (currPeriodIsAd())
                pos = getAdPosition();
            else
                pos = getCurrContentPos();
        } finally {
            // Runs even if a native call throws, so the lock is always released.
            unlockAdsMgr();
        }

        return pos;
    }

    public long getCurrPos() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrPos(mNativeContext);
    }

    public long getCurrPartNumber() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return 0;
        }
        return nativeGetCurrPartNumber(mNativeContext);
    }

    public long getCurrTotalParts() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return 0;
        }
        return nativeGetCurrTotalParts(mNativeContext);
    }

    public long getCurrAdBreakIdx() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrAdBreakIdx(mNativeContext);
    }

    public long getCurrAdPosInPod() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrAdPosInPod(mNativeContext);
    }

    public String getCurrAdID() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return null;
        }
        return nativeGetCurrAdID(mNativeContext);
    }

    public String getCurrAdTitle() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return null;
        }
        return nativeGetCurrAdTitle(mNativeContext);
    }

    public String getCurrCreativeID() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return null;
        }
        return nativeGetCurrCreativeID(mNativeContext);
    }

    public String getCurrAdMediaURL() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return null;
        }
        return nativeGetCurrAdMediaURL(mNativeContext);
    }

    public long getCurrAdDuration() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrAdDuration(mNativeContext);
    }

    public long getCurrContentPeriodStartPos() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrContentPeriodStartPos(mNativeContext);
    }

    public long getCurrContentPeriodDuration() {
        if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return -1;
        }
        return nativeGetCurrContentPeriodDuration(mNativeContext);
    }

    /** {@inheritDoc} */
	@Override
	public VO_OSMP_AD_RETURN_CODE onAppNotify(VO_OSMP_APP_NOTIFICATION_ID id,
			Object para1, Object para2) {
	    if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_JNI;
        }
        // View-size changes are handled in Java and never reach native. All other notifications
        // are forwarded with their two parameters.
        if ( VO_OSMP_APP_NOTIFICATION_ID.VO_OSMP_APP_NOTIFICATION_VIEW_SIZE_CHANGE == id) {
            // Combined with the size check in onGlobalLayout, this stops observation at the first
            // real size change or after five unchanged passes.
            mLayoutObserveCnt = 5; 	// observe a few layout passes for a change in the parent's size
            ((View) mView.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(this);
            // para1 may be a Configuration, which makes drawImageButton choose width and height by
            // orientation. A non-null para1 also keeps the existing bitmap, so no new download
            // starts.
            drawImageButton(true, true, para1);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        }
        else {
            return VO_OSMP_AD_RETURN_CODE.valueOf(
                    nativeOnAppNotify(mNativeContext, id.getValue(), para1, para2));
        }
	}
		
	/**
	 * Decodes an ad event parcel from native and passes it to the app listener. The listener's
	 * return code goes back to native as an int.
	 */
	private int onAdEventCallback(Parcel p) {
		// With no listener the parcel is neither read nor recycled.
		if (mAdEventListener == null) {
			voLog.i(TAG, "mAdEventListener is null");
			return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE.getValue();
		}
		
		if (p == null) {
			return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE.getValue();
		}
		
		// Rewinds the parcel so the event ID is read from the start. The info readers below then
		// consume the following fields in the order native wrote them.
		p.setDataPosition(0);
		VO_OSMP_AD_EVENT_ID id = VO_OSMP_AD_EVENT_ID.valueOf(
				p.readInt());
		
		voLog.i(TAG, "onAdEventCallback " + id);
		VOOSMPAdEventInfo info = null;
		switch (id) {
		  case VO_OSMP_AD_EVENT_AD_BREAK_START:
		      info = getAdBreakInfo(p);
		      break;
		  case VO_OSMP_AD_EVENT_AD_POD_START:
              info = getAdPodInfo(p);
              break;
		  case VO_OSMP_AD_EVENT_AD_START:
		      info = getAdInfo(p);
			  break;
		  // Ad-end and ad-break-end events clean up local UI state and reach the listener with
		  // null info.
		  case VO_OSMP_AD_EVENT_AD_END:
              handleAdEnd();
			  break;
          case VO_OSMP_AD_EVENT_AD_BREAK_END:
              handleAdBreakEnd();
              break;
		  case VO_OSMP_AD_EVENT_AD_CUE_POINTS:
              info = getAdCuePoints(p);
			  break;
		  case VO_OSMP_AD_EVENT_SDK_EVENT:
			  info = getSDKEvent(p);
			  break;
          case VO_OSMP_AD_EVENT_NO_AD_VAST:
              info = getNoAdVASTInfo(p);
		  default:
			  break;		
		}
		
		// The parcel must not be used after this point.
		p.recycle();
		
		return mAdEventListener.onAdEvent(id, info).getValue();
	}

	/**
	 * Reads three ints in order: break type, multiple-pods flag and pod length. Type 0 is
	 * pre-roll, 1 is mid-roll and 2 is post-roll; any other value gives the MAX type. The flag is
	 * true only when it equals 1.
	 */
	private VOOSMPAdEventInfo getAdBreakInfo(Parcel p) {
	    int type = p.readInt();
	    VOOSMP_AD_BREAK_TYPE adBreakType = VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_TYPE_MAX;
        if (type == 0)
            adBreakType = VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_PRE_ROLL;
        else if (type == 1)
            adBreakType = VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_MID_ROLL;
        else if (type == 2)
            adBreakType = VOOSMP_AD_BREAK_TYPE.VO_OSMP_AD_BREAK_POST_ROLL;

        boolean hasMultiplePods = p.readInt() == 1;
        int podLength = p.readInt();

        VOOSMPAdBreakInfoImpl adBreakInfo = new VOOSMPAdBreakInfoImpl(
                adBreakType, podLength, hasMultiplePods);

		return adBreakInfo;
	}

	private VOOSMPAdEventInfo getAdPodInfo(Parcel p) {
	    int position = p.readInt();
	    VOOSMPAdPodInfoImpl podInfo = new VOOSMPAdPodInfoImpl(position);
	    return podInfo;
    }

	/**
	 * Acts only while a nonlinear creative is active. It clears the creative fields and the
	 * bitmap, then removes the button on the main thread, either directly or through the handler.
	 * Message arg1 is 0, so the handler also clears the bitmap.
	 */
	private void handleAdEnd() {
		if (mNonLinearUrl != null) {
			mNonLinearUrl = null;
			mWidth = 0;
			mHeight = 0;
			mScalable = false;
			mMaintainRatio = false;
			mNonLinearClickThroughUrl = null;
			mBm = null;
			if (Looper.myLooper() == Looper.getMainLooper()) {
				eraseImageButton(true);
			} else {
				// Needs mEventHandler, which exists only after init.
				mEventHandler.sendMessage(mEventHandler.obtainMessage(msgEraseImgButton, 0, 0, this));
			}
		}
	}

    /**
     * Destroys the current AdView but leaves the next one alone, because a back-to-back break may
     * already have loaded it. It then restores the content view and forgets any pause state.
     */
    private void handleAdBreakEnd() {
        // Free the current AdView
        if (mAdViewPlayer != null) {
            destroyAdView(mAdViewPlayer);
            mAdViewPlayer = null;
        }

        // The next AdView may already be loaded in case of back-to-back AdBreak.
        if (mNextAdViewPlayer != null) {
            voLog.i(TAG, "mNextAdViewPlayer is not null (back-to-back Ad break?)");
        }

        // Unhide the main content
        unhideContentView();

        // Reset the AdView status
        mIsAdViewPaused = false;
    }

    /**
     * Field order must match native exactly: ad ID, title, creative ID, duration, pod position,
     * skippable flag with its long value, click-through URL, VPAID flag, then creative type. Six
     * more fields follow only when the type is nonlinear.
     */
    private VOOSMPAdEventInfo getAdInfo(Parcel p) {
		VOOSMPAdInfoImpl adInfo = new VOOSMPAdInfoImpl();
		adInfo.setAdId(p.readString());
		adInfo.setAdTitle(p.readString());
		adInfo.setCreativeId(p.readString());
		adInfo.setDuration(p.readLong());
        adInfo.setAdPodPos(p.readInt());
		adInfo.setSkippable((p.readInt() == 1), p.readLong());
		adInfo.setClickThroughUrl(p.readString());
        boolean isVPAID = p.readInt() == 1;
        adInfo.setVPAID(isVPAID);
		
		// creative
		if (p.readInt() == VO_OSMP_AD_CREATIVE_TYPE.VO_OSMP_AD_CREATIVE_NONLINEAR.getValue()) {
			mNonLinearUrl = p.readString();
			mWidth = p.readInt();
			mHeight = p.readInt();
			mScalable = p.readInt() == 1;
			mMaintainRatio = p.readInt() == 1;
			mNonLinearClickThroughUrl = p.readString();
			voLog.i(TAG, "NonLinear info mNonLinearUrl " + mNonLinearUrl +
					" mWidth " + mWidth +
					" mHeight " + mHeight +
					" mScalable " + mScalable +
					" mMaintainRatio " + mMaintainRatio +
					" mNonLinearClickThroughUrl " + mNonLinearClickThroughUrl);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// Null object means a fresh draw, which clears any old bitmap and starts a
				// download of mNonLinearUrl.
				drawImageButton(true, true, null);			
			} else {
				mEventHandler.sendMessage(mEventHandler.obtainMessage(msgDrawImgButton, 0, 0, this));			
			}
		}
		return adInfo;
	}

	/**
	 * Parcel.readFloatArray reads its own length prefix and throws if it differs from the array
	 * size. The count read first must therefore match the stored array.
	 */
	private VOOSMPAdEventInfo getAdCuePoints(Parcel p) {
		VOOSMPAdCuePointsInfoImpl adCuePointsInfo = new VOOSMPAdCuePointsInfoImpl();
		int cuePointsCount = p.readInt();
		float[] adCuePoints = new float[cuePointsCount];
		p.readFloatArray(adCuePoints);
		adCuePointsInfo.setAdCuePoints(adCuePoints);
		return adCuePointsInfo;
	}

	private VOOSMPAdEventInfo getSDKEvent(Parcel p) {
        String listenerEvent = p.readString();
		VOOSMPSDKEventInfoImpl sdkInfo
		    = new VOOSMPSDKEventInfoImpl(this, listenerEvent);
		return sdkInfo;
	}

    private VOOSMPAdEventInfo getNoAdVASTInfo(Parcel p) {
        String errMsg = p.readString();
        VOOSMPNoAdVASTInfoImpl info
                = new VOOSMPNoAdVASTInfoImpl(errMsg);
        return info;
    }

    /**
     * Reads seventeen values after the event ID, in this fixed order. Any change on the native
     * side must keep the same order and types, or every later field is misread.
     */
    private VOOSMPTrackingEventInfo getTrackingEventInfo(VO_OSMP_TRACKING_EVENT_ID eventId, Parcel p) {
        VOOSMPTrackingEventInfoImpl trackingInfo = new VOOSMPTrackingEventInfoImpl();

        trackingInfo.setType(eventId);
        trackingInfo.setFlag(p.readInt());

        trackingInfo.setTriggerReachedPosition(p.readLong());
        trackingInfo.setTriggerViewedPercentage(p.readDouble());

        trackingInfo.setDuration(p.readLong());
        trackingInfo.setCurrPos(p.readLong());

        trackingInfo.setAdPos(p.readLong());
        trackingInfo.setContentPos(p.readLong());
        trackingInfo.setSeekTarget(p.readLong());
        trackingInfo.setIsAdSkipped((p.readInt()==1));
        trackingInfo.setAssetUrl(p.readString());
        trackingInfo.setAdId(p.readString());
        trackingInfo.setCreativeId(p.readString());
        trackingInfo.setVASTErrorCode(p.readInt());
        trackingInfo.setVASTTrackingUrl(p.readString());
        trackingInfo.setPartNumber(p.readInt());
        trackingInfo.setTotalParts(p.readInt());
        trackingInfo.setOpenCompleteStatus(p.readInt());

        return trackingInfo;
    }

    /**
     * Same flow as onAdEventCallback: no listener or a null parcel returns NONE at once. Otherwise
     * the parcel is rewound, decoded, recycled, and the listener's code is returned.
     */
    private int onTrackingEventCallback(Parcel p) {
        if (mTrackingEventListener == null) {
            voLog.i(TAG, "mTrackingEventListener is null");
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE.getValue();
        }

        if (p == null) {
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE.getValue();
        }

        p.setDataPosition(0);
        VO_OSMP_TRACKING_EVENT_ID id = VO_OSMP_TRACKING_EVENT_ID.valueOf(
                p.readInt());

        voLog.i(TAG, "onTrackingEventCallback " + id);
        VOOSMPTrackingEventInfo info = getTrackingEventInfo(id, p);

        p.recycle();

        return mTrackingEventListener.onTrackingEvent(id, info).getValue();
    }

	/**
	 * Runs AdView commands from native. Unlike the listener callbacks it has no null check, so
	 * native must always pass a parcel.
	 */
	private void onAdsMgrEventCallback(Parcel p) {
    	p.setDataPosition(0);
		ADSMGR_EVENT_ID id = ADSMGR_EVENT_ID.valueOf(p.readInt());
		voLog.i(TAG, "onAdsMgrEventCallback " + id);
		switch (id) {
			case ADSMGR_EVENT_LOAD_AD_VIEW:
				loadAdView(p);
				break;
			case ADSMGR_EVENT_START_AD_VIEW:
				startAdView();
				break;
			case ADSMGR_EVENT_ABORT_AD_VIEW:
				abortAdView();
				break;
            case ADSMGR_EVENT_CLEAR_AD_VIEW:
                clearAdView();
                break;
            case ADSMGR_EVENT_SUSPEND_AD_VIEW:
                suspendAdView();
                break;
            case ADSMGR_EVENT_RESUME_AD_VIEW:
                resumeAdView();
                break;
            // Mute and unmute both call one toggle, as do pause and unpause. The resulting state
            // therefore depends on the player's current state, not on which ID arrived.
            case ADSMGR_EVENT_MUTE_AD_VIEW:
            case ADSMGR_EVENT_UNMUTE_AD_VIEW:
                toggleAdViewAudio();
                break;
            case ADSMGR_EVENT_PAUSE_AD_VIEW:
            case ADSMGR_EVENT_UNPAUSE_AD_VIEW:
                playPauseAdView();
                break;
            // Skip stops the current AdView with deferred destruction and then reports the skip
            // back to native.
            case ADSMGR_EVENT_SKIP_AD_VIEW:
                skipAdView();
                // send back AD_SKIP to let it proceed to the next Ad in native
                nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_SKIP.getValue(), 0);
                break;
			// The VPAID capability, force-VPAID and view-size commands reach this default and are
			// ignored.
			default:
				break;
		}
        p.recycle();
	}

    @Override
    public void onGlobalLayout() {
        // Registered only by onAppNotify after a view-size notification, and removed below once it
        // fires for a change or the countdown ends.
        View parent = ((View) mView.getParent());

        if (parent != null) {
            int width = parent.getWidth();
            int height = parent.getHeight();

            // Refresh only if the width or height changed. Use counter to limit the notifications.
            if ((width != mParentWidth || height != mParentHeight) || (--mLayoutObserveCnt == 0)) {
                mParentWidth = width;
                mParentHeight = height;
                mLayoutObserveCnt = 0;

                // Stop observing
                if (checkSDKLevel(Build.VERSION_CODES.JELLY_BEAN)) {
                    ((View) mView.getParent()).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    ((View) mView.getParent()).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Re-position the currently running AdView
                if (mAdViewPlayer != null) {
                    // Both the running and the preloaded AdView are re-positioned, so a
                    // back-to-back ad also starts at the right offset.
                    mAdViewPlayer.adjustUIOffset();
                }
                if (mNextAdViewPlayer != null) {
                    mNextAdViewPlayer.adjustUIOffset();
                }
            }
        }
    }

    private boolean checkSDKLevel(int sdkVersion) {
        return (Build.VERSION.SDK_INT >= sdkVersion);
    }

	/**
	 * Runs on the looper chosen in initEventHandler. Draw messages redraw with a null object,
	 * which forces a fresh download, and erase messages with arg1 0 also clear the bitmap.
	 */
	public class EventHandler extends Handler {
    	public EventHandler(Looper looper) {
    		super(looper);
    	}
    	
		@Override
		public void handleMessage(Message msg) {
			if (msgDrawImgButton == msg.what) {
				drawImageButton(true, true, null);
			} else if (msgEraseImgButton == msg.what) {
				eraseImageButton(msg.arg1 == 0 ? true : false);
			}
		}
	}

    public class AppAdViewInterface {

        // The object can be passed to JavaScript environment. It provides UI-related interface for
        // VPAID. It also signals back to native to notify about the current status of AdView.
        // Private data for VPAID usage
        String mAdParameters = null;
        String mVPAIDUrl = null;
        String mVPAIDDData = null;
        String mClickThroughUrl = null;
        /**
         * Skip offset in whole seconds. loadAdView divides the parcel's value by 1000, so 5500
         * becomes 5.
         */
        int mSkipOffset = 0;
        /**
         * Per-instance guard for onEnded. Each loaded ad gets a new interface, so each ad can
         * report its end once.
         */
        boolean mIsEnded = false;

        public AppAdViewInterface(String adParameters, String vpaidUrl, String vpaidData, String clickThruUrl, int skipOffset) {
            mAdParameters = adParameters;
            mVPAIDUrl = vpaidUrl;
            mVPAIDDData = vpaidData;
            mClickThroughUrl = clickThruUrl;
            mSkipOffset = skipOffset;
        }

        @JavascriptInterface
        public String getVPAIDUrl() {
            // return VPAID URL
            return mVPAIDUrl;
        }

        @JavascriptInterface
        public String getVPAIDData() {
            // return VPAID data passed to the web player for embedding
            return mVPAIDDData;
        }

        @JavascriptInterface
        public String getAdParameters() {
            // return Ad parameters
            return mAdParameters;
        }

        @JavascriptInterface
        public String getClickThroughUrl() {
            // return click through Url
            return mClickThroughUrl;
        }

        @JavascriptInterface
        public int getSkipOffset() {
            return mSkipOffset;
        }

        @JavascriptInterface
        public void onTimeUpdate(double time) {
            // Floors the reported time, so 12.7 is sent to native as 12.
            final long encodedPosition = (long)Math.floor(time);

            voLog.i(TAG, "AppAdViewInterface.onTimeUpdate(): " + encodedPosition);

            // Send the position time to native
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_POSITION.getValue(), encodedPosition);

            // Destroy the previous AdView (if any) once the current Ad has started playing
            if ((mAdViewPlayerToBeRemoved != null) && (time != 0)) {
                VOOSMPAdMgrImpl.this.destroyAdView(mAdViewPlayerToBeRemoved);
                mAdViewPlayerToBeRemoved = null;
            }
        }

        @JavascriptInterface
        public void onAdLoaded() {
            voLog.i(TAG, "AppAdViewInterface.onAdLoaded()");

            // Configure the VPAID UI if there was a new one set
            if (mNextAdViewPlayer != null && !mVPAIDUIConf.isEmpty()) {
                mNextAdViewPlayer.configureUI(mVPAIDUIConf);
            }

            // Notify native that the Ad has loaded
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_LOADED.getValue(), 0);
        }

        @JavascriptInterface
        public void onEvent(String event) {
            voLog.i(TAG, "AppAdViewInterface.onEvent(): " + event);
            // Only AD_CLICKED is acted on. A null or empty click-through URL ignores the click.
            if (event.equals("AD_CLICKED")) {
                if ((mClickThroughUrl != null) && (!mClickThroughUrl.equals(""))) {
                    // Reported through onAppNotify, which forwards it to native because it is not
                    // a view-size notification. The browser intent is then started from the
                    // Activity context.
                    VOOSMPAdMgrImpl.this.onAppNotify(VO_OSMP_APP_NOTIFICATION_ID.VO_OSMP_APP_NOTIFICATION_CLICK_THROUGH, mClickThroughUrl, null);
                    Uri webpage = Uri.parse(mClickThroughUrl);
                    Intent webintent = new Intent(Intent.ACTION_VIEW, webpage);
                    ((Activity) mCtxt).startActivity(webintent);
                }
            }
        }

        @JavascriptInterface
        public void onDurationChanged(double time) {
            // Rounds rather than floors, so 29.6 is sent as a duration of 30.
            final long duration = Math.round(time);
            voLog.i(TAG, "AppAdViewInterface.onDurationChanged duration: " + duration);
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_DURATION.getValue(), duration);
        }

        @JavascriptInterface
        public void onStart() {
            voLog.i(TAG, "AppAdViewInterface.onStart()");
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_START.getValue(), 0);
        }

        @JavascriptInterface
        public void onPlay() {
            voLog.i(TAG, "AppAdViewInterface.onPlay()");
        }

        @JavascriptInterface
        public void onStop() {
            voLog.i(TAG, "AppAdViewInterface.onStop()");
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_STOP.getValue(), 0);
        }

        @JavascriptInterface
        public void onPause(boolean isPaused) {
            voLog.i(TAG, "AppAdViewInterface.onPause() " + isPaused);
            // Stored so that startAdView pauses a newly promoted ad and resumeAdView does not undo
            // a user pause. Native receives 1 for paused and 0 for playing.
            mIsAdViewPaused = isPaused;
            final long pausedVal = isPaused ? 1 : 0;
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_PAUSE.getValue(), pausedVal);
        }

        @JavascriptInterface
        public void onEnded() {
            // Guard against double reporting of onEnded().
            if (mIsEnded) {
                voLog.i(TAG, "onEnded(): AdView has already ended (skip).");
                return;
            }

            // Report the end of the AdView to native once.
            voLog.i(TAG, "AppAdViewInterface.onEnded()");
            mIsEnded = true;
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_END.getValue(), 0);
        }

        @JavascriptInterface
        public void onSkipAd() {
            voLog.i(TAG, "AppAdViewInterface.onSkipAd()");
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_SKIP.getValue(), 0);
        }

        @JavascriptInterface
        public void onMute(boolean isMuted) {
            voLog.i(TAG, "AppAdViewInterface.onMute() " + isMuted);
            final long mutedVal = isMuted ? 1 : 0;
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_MUTE.getValue(), mutedVal);
        }

        @JavascriptInterface
        public void onTimeout() {
            voLog.i(TAG, "AppAdViewInterface.onTimeout()");
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_ERROR.getValue(), ADS_AD_VIEW_ERROR_TIMEOUT);
        }

        @JavascriptInterface
        public void onError(long errCode) {
            voLog.i(TAG, "AppAdViewInterface.onError()");
            // The player's own code is passed through unchanged, unlike onTimeout's fixed code.
            nativeSendAdViewEvent(mNativeContext, AD_VIEW_EVENT_ID.AD_VIEW_EVENT_AD_ERROR.getValue(), errCode);
        }

        @JavascriptInterface
        public void onJSLog(String msg) {
            // Log JS log messages
            voLog.i("JSConsole:", msg);
        }
    }

    /**
     * Parcel order after the command ID: ad URL or data, ad parameters, click-through URL, base
     * URL, skip offset in ms, URL flag, display flag and VPAID flag. Any earlier preloaded AdView
     * is destroyed, and the new one takes the next slot without starting.
     */
    private void loadAdView(Parcel p) {

        String ad = p.readString();
        String adParameters = p.readString();
        String clickThroughUrl = p.readString();
        String baseUrl = p.readString();
        int skipOffset = p.readInt();
        int isUrl = p.readInt();
        int display = p.readInt();
        int isVPAID = p.readInt();
        boolean bVPAID = (isVPAID != 0);

        // Destroy the previous pending Ad if there is any
        if (mNextAdViewPlayer != null) {
            destroyAdView(mNextAdViewPlayer);
            mNextAdViewPlayer = null;
        }

        voLog.i(TAG, "isUrl: " + isUrl + " display: " + display);
        voLog.i(TAG, "urlOrData: " + ad);
        voLog.i(TAG, "adParam: " + adParameters);
        voLog.i(TAG, "clickThroughUrl: " + clickThroughUrl);
        voLog.i(TAG, "baseUrl: " + baseUrl);
        voLog.i(TAG, "skipOffset: " + skipOffset);
        voLog.i(TAG, "isVPAID: " + isVPAID);


        // AdViews are added to the content view's parent, so the content view must already be
        // attached to a ViewGroup.
        ViewGroup vg = (ViewGroup) mView.getParent();
        AppAdViewInterface adInterface;

        if (bVPAID)  {
            // VPAID
            // Send Ad data or vpaid url to be passed to the WebView player
            if (isUrl == 1) {
                adInterface = new AppAdViewInterface(adParameters, ad, null, clickThroughUrl, skipOffset/1000);
            } else {
                adInterface = new AppAdViewInterface(adParameters, null, mVPAIDAdWrap, clickThroughUrl, skipOffset/1000);
            }

            mNextAdViewPlayer = new VOOSMPWebViewPlayer(mCtxt, vg, adInterface);
            // The web player loads the VPAID page against the parcel's base URL. The ad itself is
            // reached through the interface's getters.
            mNextAdViewPlayer.load(mVPAIDPage, false, baseUrl, true);
        }
        else {
            // VAST
            adInterface = new AppAdViewInterface(adParameters, null, null, clickThroughUrl, skipOffset/1000);
            mNextAdViewPlayer = new VOOSMPVideoViewPlayer(mCtxt, vg, adInterface);
            mNextAdViewPlayer.load(ad, true, null, true);
        }
    }

    /**
     * Order matters: hide content, stop any playing AdView with deferred destruction, promote the
     * next AdView, record the parent size for onGlobalLayout, then show and start. It does nothing
     * if no AdView has been loaded.
     */
    private void startAdView() {

        if (mNextAdViewPlayer == null) {
            voLog.i(TAG, "mNextAdViewPlayer is not ready (null)");
            return;
        }

        // Hide the content view
        hideContentView();

        // End the AdView if there is something playing already
        endLatestAdView();

        // Make the next AdView the current one
        mAdViewPlayer = mNextAdViewPlayer;
        mNextAdViewPlayer = null;

        mParentWidth = ((View)mView.getParent()).getWidth();
        mParentHeight = ((View)mView.getParent()).getHeight();

        // Show and start the AdView
        mAdViewPlayer.unhide();
        mAdViewPlayer.start();

        // Pause once the Ad starts if there was a pending request
        if (mIsAdViewPaused) {
            playPauseAdView();
        }
    }

    /**
     * Destroys only the current AdView. The content view stays hidden and the next slot is kept.
     */
    private void abortAdView() {
        // Destroy the current AdView
        if (mAdViewPlayer != null) {
            destroyAdView(mAdViewPlayer);
            mAdViewPlayer = null;
        }
    }

    /**
     * Full reset: content restored and all three AdView slots destroyed and cleared.
     */
    private void clearAdView() {

        // Unhide the content
        unhideContentView();

        // Free the AdView if a delayed Destroy (see endLatestAdView()) is pending
        if (mAdViewPlayerToBeRemoved != null) {
            destroyAdView(mAdViewPlayerToBeRemoved);
            mAdViewPlayerToBeRemoved = null;
        }
        // Free the current AdView
        if (mAdViewPlayer != null) {
            destroyAdView(mAdViewPlayer);
            mAdViewPlayer = null;
        }

        // Free the pending AdView
        if (mNextAdViewPlayer != null) {
            destroyAdView(mNextAdViewPlayer);
            mNextAdViewPlayer = null;
        }
    }

    private void suspendAdView() {

        // Suspend the current AdView
        if (mAdViewPlayer != null) {
            mAdViewPlayer.suspend();
        }
    }

    private void resumeAdView() {

        // Resume the current AdView unless it was paused
        if (mAdViewPlayer != null && !mIsAdViewPaused) {
            mAdViewPlayer.resume();
        }
    }

    private void playPauseAdView() {

        if (mAdViewPlayer != null) {
            mAdViewPlayer.playPause();
        }
    }

    private void toggleAdViewAudio() {

        if (mAdViewPlayer != null) {
            mAdViewPlayer.toggleAudio();
        }
    }

    private void skipAdView() {

        endLatestAdView();
    }

    /**
     * At most one player waits for deferred destruction. An older waiting one is destroyed before
     * the newly stopped player takes its place. The waiting player is destroyed by onTimeUpdate or
     * clearAdView.
     */
    private void endLatestAdView() {
        // Stop the current AdView now and defer its destruction.
        if (mAdViewPlayer != null) {
            // Stop the current AdView
            mAdViewPlayer.stop();

            // Destroy the pending AdView if there is a previous request pending already
            if (mAdViewPlayerToBeRemoved != null) {
                destroyAdView(mAdViewPlayerToBeRemoved);
                mAdViewPlayerToBeRemoved = null;
            }

            // Destroyed later once the next Ad reports a non-zero position.
            mAdViewPlayerToBeRemoved = mAdViewPlayer;
            mAdViewPlayer = null;
        }
    }

    /**
     * Stops before destroying. Callers null their own slot afterwards.
     */
    private void destroyAdView(VOOSMPAdViewPlayer player) {
        player.stop();
        player. destroy();
    }

    private void hideContentView() {
        ((Activity) mCtxt).runOnUiThread(new Runnable() {
            public void run() {
                if ((mView != null) && (!mViewIsHidden)) {
                    WindowManager wm = (WindowManager) mCtxt.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);
                    mViewTranslationX = mView.getTranslationX();
                    // Move the content view off screen
                    mView.setTranslationX(dm.widthPixels + mView.getWidth());
                    mViewIsHidden = true;
                }
            }
        });
    }

    private void unhideContentView() {
        ((Activity) mCtxt).runOnUiThread(new Runnable() {
            public void run() {
                // Restores the saved translation and resets the saved value, so the next hide
                // records a fresh one.
                if ((mView != null) && (mViewIsHidden)) {
                    mView.setTranslationX(mViewTranslationX);
                    mViewTranslationX = 0;
                    mViewIsHidden = false;
                }
            }
        });
    }
	
	/**
	 * Must be paired with unlockAdsMgr; getCurrAdOrContentPos does this in a finally block.
	 * Without JNI both calls do nothing.
	 */
	public void lockAdsMgr() {
	    if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return;
        }
		nativeLockAdsMgr(mNativeContext);
	}
	
	public void unlockAdsMgr() {
		if (!mJNILoaded) {
            voLog.e(TAG, "AdsMgr JNI was not loaded");
            return;
        }
		nativeUnlockAdsMgr(mNativeContext);
	}
	
	/**
	 * The download runs on its own thread. On success mBm is set on the main looper and the button
	 * is drawn there. A failure only prints the message and leaves mBm null.
	 */
	private void setImageBitmapFromUrl(final String localUrlStr) {
		// Cleared synchronously, so drawImageButton sees no bitmap and waits until the download
		// posts one.
		mBm = null;
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(localUrlStr);
			        Object ob = url.getContent();
			        final Bitmap bm = BitmapFactory.decodeStream((InputStream) ob);
			        if (bm != null) {
			        	new Handler(Looper.getMainLooper()).post(new Runnable() {
			        		public void run() {
			        			// Drops the result if the creative changed or ended during the
			        			// download, because handleAdEnd nulls mNonLinearUrl and a new ad
			        			// replaces it.
			        			if (localUrlStr.equals(mNonLinearUrl)) {
			        				mBm = bm;
			        				// A non-null object keeps the bitmap just stored through the
			        				// erase step, and no second download starts.
			        				drawImageButton(true, true, bm);
			        			}
			        		}
			        	});
			        }
			    } catch (MalformedURLException e) {
			    	System.out.print(e.getMessage());
			    } catch (IOException e) {
			    	System.out.print(e.getMessage());
			    }
			}
		}).start();
	}

	/**
	 * Removes the current button from the content view's RelativeLayout parent. With erasebm false
	 * the bitmap is kept, so a redraw can reuse it without another download.
	 */
	private void eraseImageButton(boolean erasebm) {
		if (mView == null) {
			voLog.i(TAG, "View is not available " + mView);
			return;
		}
		voLog.i(TAG, "eraseImageButton starts");		
		RelativeLayout parentLayout = (RelativeLayout) mView.getParent();
        if (mImgBtn != null) {
            parentLayout.removeView(mImgBtn);
            mImgBtn = null;
        }
			
        if (true == erasebm) {
        	mBm = null;
        }
	}
	
	/**
	 * Must run on the main thread because it adds views. With draw false it only shows or hides
	 * mrl. Otherwise it removes the old button and builds a new one. A null object clears the
	 * bitmap and always starts a new download; a non-null object reuses the bitmap or waits.
	 */
	private void drawImageButton(boolean show, boolean draw, Object object) {
		// Draw Image Button
		//
		if ((mView == null) || (mCtxt == null) || (mNonLinearUrl == null)) {
			voLog.i(TAG, "View or context or non linear url is not available " +
			        mView + " " + mCtxt + " " + mNonLinearUrl);
			return;
		}

		voLog.i(TAG, "drawImageButton starts");

        if (draw == false) {
        	if (mrl != null) {
        		if (show) {
        			mrl.setVisibility(RelativeLayout.VISIBLE);
        		} else {
        			mrl.setVisibility(RelativeLayout.GONE);
        		}
        	}
        	return;
        }

		eraseImageButton(object == null ? true : false);

		mImgBtn = new ImageButton(mCtxt);


		if ((object == null) && (mBm == null)) {
			setImageBitmapFromUrl(mNonLinearUrl);
		}

		// Until the background download in setImageBitmapFromUrl stores mBm, nothing is drawn; the
		// download draws the button itself once it succeeds. If it fails, mBm stays null.
		if (mBm == null) {
				voLog.i(TAG, "Wait for ImageButton");
				return;
		}

		int bm_width = mBm.getWidth();
		int bm_height = mBm.getHeight();
		voLog.i(TAG, "BITMAP width "+mBm.getWidth()+" height "+mBm.getHeight());

		RelativeLayout parentLayout = (RelativeLayout) mView.getParent();
        RelativeLayout.LayoutParams prlp = (RelativeLayout.LayoutParams) parentLayout.getLayoutParams();

		int prlpWidth = parentLayout.getWidth();
		int prlpHeight = parentLayout.getHeight();

		// A Configuration picks width and height from the parent's sides by orientation instead of
		// their current values. For a 1920x1080 parent and a portrait configuration, prlpWidth
		// becomes 1080 and prlpHeight 1920.
		if (object instanceof Configuration) {
			boolean isPortrait = ((Configuration)object).orientation == Configuration.ORIENTATION_PORTRAIT ? true: false;
			if (isPortrait == true) {
				prlpWidth = parentLayout.getWidth() >= parentLayout.getHeight() ? parentLayout.getHeight(): parentLayout.getWidth();
				prlpHeight = parentLayout.getWidth() >= parentLayout.getHeight() ? parentLayout.getWidth(): parentLayout.getHeight();
			} else {
				prlpWidth = (parentLayout.getWidth() >= parentLayout.getHeight()) ? parentLayout.getWidth(): parentLayout.getHeight();
				prlpHeight = (parentLayout.getWidth() >= parentLayout.getHeight()) ? parentLayout.getHeight(): parentLayout.getWidth();
			}
		}
		voLog.i(TAG, "prlpWidth "+prlpWidth+" prlpHeight "+prlpHeight);

		// Set aspect ratio constrained position
		int prlp_rw = mWidth;
		int prlp_rh = mHeight;
		if (mWidth >= prlpWidth && mHeight >= prlpHeight) {
			if (prlpWidth >= prlpHeight) {
				prlp_rh = mHeight * prlpWidth / mWidth;
				prlp_rw = prlpWidth;
			} else {
				prlp_rw = mWidth * prlpHeight / mHeight;
				prlp_rh = prlpHeight;
			}
		} else if (mHeight >= prlpHeight) {
			prlp_rw = mWidth * prlpHeight / mHeight;
			prlp_rh = prlpHeight;
		} else if (mWidth >= prlpWidth) {
			prlp_rw = prlpWidth;
			prlp_rh = mHeight * prlpWidth / mWidth;
		}

		RelativeLayout.LayoutParams pilp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (mScalable) {
			pilp.height = prlp_rh;
			pilp.width = prlp_rw;
        	int outWidth = prlp_rw;
        	int outHeight = prlp_rh;
	        // Rescales the bitmap to its own aspect ratio from the fitted width. A 300x50 bitmap
	        // at width 480 gets height 80. A 100x200 bitmap at width 480 becomes 240 wide and 480
	        // high.
	        if (mMaintainRatio) {
	        	outWidth = outHeight < prlp_rh ? prlp_rh : outWidth;
	        	if (bm_width >= bm_height) {
	        		outHeight = bm_height * outWidth / bm_width;
	        	} else {
	        		outHeight = outWidth;
	        		outWidth = bm_width * outWidth / bm_height;
	        	}
	        }
            voLog.i(TAG, "outWidth "+outWidth+" outHeight "+outHeight);
    		// Filtered scaling. The stored mBm keeps its original size, so later redraws scale
    		// from the downloaded bitmap.
    		Bitmap bmResize = Bitmap.createScaledBitmap(mBm, outWidth, outHeight, true);   		
    		mImgBtn.setImageBitmap(bmResize);    		
		} else {
			pilp.height = bm_height;
			pilp.width = bm_width;
			mImgBtn.setImageBitmap(mBm);
		}		
		// The button is centred horizontally and pinned to the bottom of the parent layout.
		pilp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pilp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		mImgBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				if (mNonLinearClickThroughUrl != null) {
					onAppNotify(VO_OSMP_APP_NOTIFICATION_ID.VO_OSMP_APP_NOTIFICATION_CLICK_THROUGH, mNonLinearClickThroughUrl, null);
					Uri uri = Uri.parse(mNonLinearClickThroughUrl);
				    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    // The intent is started only if some activity resolves it. With no handler the
				    // click is still reported but nothing opens.
				    if (intent.resolveActivity(mCtxt.getPackageManager()) != null) {
				    	mCtxt.startActivity(intent);
				    }
				}
    		}
		});

		parentLayout.addView(mImgBtn, pilp);
	}

    /**
     * Base64-decodes the input, gunzips it in 1 KB chunks, and returns the text in the platform
     * default charset. An IOException while unzipping returns an empty string.
     */
    private String VPAIDDec(String data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        try {
            byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
            GZIPInputStream gis = new GZIPInputStream(bais);

            byte[] readBuf = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = gis.read(readBuf)) > 0) {
                baos.write(readBuf, 0, bytesRead);
            }
            gis.close();
        } catch (IOException e) {
            voLog.i(TAG, "VPAIDDec exception");
            return "";
        }

        return baos.toString();
    }

    /**
     * Native entry points. Every per-instance call takes mNativeContext first, and int results are
     * mapped through VO_OSMP_AD_RETURN_CODE.valueOf.
     */
    private native int nativeInit (VOOSMPAdInitParam apiInitParam);
    private native int nativeUnInit (long nativeContext);

    private native int nativeOnAppNotify (long nativeContext, int id,
            Object para1, Object para2);

    private native int  nativeSetAdCallUrl (long nativeContext, VOOSMPAdCallParam adCallParam);

    /**
     * Carries AdView state from the JavaScript bridge and the skip command to native as an event
     * ID plus one long parameter.
     */
    private native void nativeSendAdViewEvent (long nativeContext,
            int eventType, long param1);

    private native int  nativeEnableTrackingAdaptor (long nativeContext, int sdkId, Object adAdaptor);
    private native int  nativeDisableTrackingAdaptor (long nativeContext, int sdkId);

    private native void nativeEnableAdEventListener (long nativeContext, boolean enable);

    private native void nativeEnableTrackingEventListener (long nativeContext, boolean enable,
                                                           boolean passVASTEventToApp);

    private native int nativeRequestAdReachedPositionTrackingEvent(long nativeContext, long nPosition);
    private native int nativeRequestAdPercentageViewedTrackingEvent(long nativeContext, double nPercentage);
    private native int nativeSkipAd(long nativeContext);


    private native boolean nativeIsLive (long nativeContext);
    private native long nativeGetMainStreamDuration (long nativeContext);
    private native long nativeGetContentDuration (long nativeContext);
    private native boolean nativeHasPreRoll (long nativeContext);
    private native boolean nativeHasPostRoll (long nativeContext);
    private native long nativeGetNumberOfAdBreaks (long nativeContext);

    private native boolean nativeCurrPeriodIsAd (long nativeContext);
    private native boolean nativeCurrPeriodIsContent (long nativeContext);
    private native long nativeGetCurrAdPos (long nativeContext);
    private native long nativeGetCurrContentPos (long nativeContext);
    private native long nativeGetCurrPos (long nativeContext);

    private native long nativeGetCurrPartNumber (long nativeContext);
    private native long nativeGetCurrTotalParts (long nativeContext);

    private native long nativeGetCurrAdBreakIdx (long nativeContext);
    private native long nativeGetCurrAdPosInPod (long nativeContext);
    private native String nativeGetCurrAdID (long nativeContext);
    private native String nativeGetCurrAdTitle (long nativeContext);
    private native String nativeGetCurrCreativeID (long nativeContext);
    private native String nativeGetCurrAdMediaURL (long nativeContext);

    private native long nativeGetCurrAdDuration (long nativeContext);
    private native long nativeGetCurrContentPeriodStartPos (long nativeContext);
    private native long nativeGetCurrContentPeriodDuration (long nativeContext);

	private native void nativeLockAdsMgr (long nativeContext);
	private native void nativeUnlockAdsMgr (long nativeContext);
    private native void nativeUnRegisterPlayer (long nativeContext);

    /**
     * Returns at once if the library is already loaded. A failed load leaves mJNILoaded false, so
     * a later init tries again.
     */
    private static boolean loadJNI(String path) {
        voLog.i(TAG, LIB_NAME + " load JNI library");
        if (mJNILoaded) {
            return mJNILoaded;
        }
        else {
            mJNILoaded = voLoadJNI.loadProductLib(path,LIB_NAME);
        }
        if(mJNILoaded == false){
            voLog.e(TAG, "Fail to load JNI library");
        }
        voLog.i(TAG, LIB_NAME + " JNI library mJNILoaded is " + mJNILoaded);
        return mJNILoaded;
    }
}
