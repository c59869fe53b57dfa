/*
 * Stand-in for the native ad manager library libvoAdsMgr.so, which VOOSMPAdMgrImpl loads with
 * voLoadJNI.loadProductLib and drives through its native methods. An ad service is not rebuilt here:
 * no ad is fetched or decoded. The library takes the Java side's native calls and answers an ad call
 * (VAST, VMAP, ADSXML, IMA) with one pre-roll ad break holding one linear ad made from the call: it
 * calls back the ad-event (onAdEventCallback), tracking-event (onTrackingEventCallback) and ad-view
 * (onAdsMgrEventCallback) callbacks the Java side declares, with parcels laid out as the Java side
 * reads them, and tells the enabled tracking adaptors of the ad's start and end. For IMA DAI and
 * MediaTailor calls the stream comes from their SDK, whose adaptor enableSDK started: the SDK events
 * the adaptor sends back are forwarded to the app as VO_OSMP_AD_EVENT_SDK_EVENT.
 * Its licence check follows the player engine stand-in's: with no licensed engine (only a test's own
 * call VOCommonPlayerImpl.markLicensedForTests marks it) init answers VO_OSMP_AD_ERR_LICENSE_FAIL.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ERR_NONE 0
#define ERR_UNINITIALIZE ((jint) 0x80000101)
#define ERR_LICENSE_FAIL ((jint) 0x80000011)

/* VOOSMPAdEventListener.VO_OSMP_AD_EVENT_ID */
enum { AD_BREAK_START = 0, AD_BREAK_END = 1, AD_POD_START = 2, AD_POD_END = 3, AD_START = 4, AD_END = 5,
       AD_CUE_POINTS = 6, SDK_EVENT = 7 };
/* VOOSMPTrackingEventListener.VO_OSMP_TRACKING_EVENT_ID */
enum { TE_OPEN_COMPLETE = 0, TE_START = 2, TE_END = 3, TE_SKIP_AD = 0xb };
/* VOOSMPTrackingEventInfoImpl flags */
enum { TEF_AD = 0x1, TEF_PREROLL = 0x2, TEF_SE_PERIOD = 0x10, TEF_SE_AD_BREAK = 0x20, TEF_SE_VIDEO = 0x40 };
/* VOOSMPAdMgrImpl.ADSMGR_EVENT_ID */
enum { ADSMGR_LOAD_AD_VIEW = 0, ADSMGR_START_AD_VIEW = 1, ADSMGR_CLEAR_AD_VIEW = 3 };
/* VOOSMPAdType.VO_OSMP_AD_CALL_TYPE and VO_OSMP_SDK_ID */
enum { CALL_VAST = 0, CALL_VMAP = 1, CALL_ADSXML = 2, CALL_IMA = 3, CALL_IMADAI = 4, CALL_MEDIATAILOR = 6 };
enum { SDK_ADOBE = 0, SDK_COMSCORE = 1, SDK_NIELSEN = 2, SDK_DW = 3, SDK_IMADAI = 4, SDK_MEDIATAILOR = 5, SDK_COUNT = 6 };

#define AD_DURATION_MS 15000

typedef struct {
    jobject mgr;                 /* global ref to the VOOSMPAdMgrImpl */
    jclass parcelClass;          /* android.os.Parcel, as the app's class loader sees it */
    jobject adaptors[SDK_COUNT]; /* global refs to the enabled tracking adaptors */
    int adEvents, trackingEvents;
    int inAd;
    char adId[64], adTitle[128], adUrl[1024];
    pthread_mutex_t lock;
} Ctx;


static Ctx *ctxOf(jlong c) { return (Ctx *) (intptr_t) c; }

/* ---------------------------------------------------------------- parcels */

static jobject parcelNew(JNIEnv *env, Ctx *c) {
    jmethodID obtain = (*env)->GetStaticMethodID(env, c->parcelClass, "obtain", "()Landroid/os/Parcel;");
    return (*env)->CallStaticObjectMethod(env, c->parcelClass, obtain);
}

static void pInt(JNIEnv *env, Ctx *c, jobject p, jint v) {
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c->parcelClass, "writeInt", "(I)V"), v);
}

static void pLong(JNIEnv *env, Ctx *c, jobject p, jlong v) {
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c->parcelClass, "writeLong", "(J)V"), v);
}

static void pDouble(JNIEnv *env, Ctx *c, jobject p, jdouble v) {
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c->parcelClass, "writeDouble", "(D)V"), v);
}

static void pString(JNIEnv *env, Ctx *c, jobject p, const char *s) {
    jstring js = s ? (*env)->NewStringUTF(env, s) : NULL;
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c->parcelClass, "writeString", "(Ljava/lang/String;)V"), js);
    if (js) (*env)->DeleteLocalRef(env, js);
}

static void pFloats(JNIEnv *env, Ctx *c, jobject p, const float *v, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c->parcelClass, "writeFloatArray", "([F)V"), a);
    (*env)->DeleteLocalRef(env, a);
}

/* Calls a private int/void callback of VOOSMPAdMgrImpl with the parcel. */
static void callback(JNIEnv *env, Ctx *c, const char *name, const char *sig, jobject p) {
    jclass cls = (*env)->GetObjectClass(env, c->mgr);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (sig[strlen(sig) - 1] == 'I') (*env)->CallIntMethod(env, c->mgr, m, p);
    else (*env)->CallVoidMethod(env, c->mgr, m, p);
    (*env)->DeleteLocalRef(env, p);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---------------------------------------------------------------- events */

static void adEvent(JNIEnv *env, Ctx *c, int id, int a, int b, int n) {
    if ((*env)->ExceptionCheck(env)) return; /* a callback threw: it reaches Java when the native call returns */
    if (!c->adEvents) return;
    jobject p = parcelNew(env, c);
    pInt(env, c, p, id);
    switch (id) {
        case AD_BREAK_START: /* type (0 pre-roll), has multiple pods, pod length */
            pInt(env, c, p, a);
            pInt(env, c, p, b);
            pInt(env, c, p, n);
            break;
        case AD_POD_START:
            pInt(env, c, p, a);
            break;
        case AD_START:
            pString(env, c, p, c->adId);
            pString(env, c, p, c->adTitle);
            pString(env, c, p, c->adId);          /* creative id */
            pLong(env, c, p, AD_DURATION_MS);
            pInt(env, c, p, a);                   /* position in pod */
            pInt(env, c, p, 0);                   /* not skippable */
            pLong(env, c, p, -1);
            pString(env, c, p, "");               /* no click-through */
            pInt(env, c, p, 0);                   /* not VPAID */
            pInt(env, c, p, 0);                   /* linear creative */
            break;
        case AD_CUE_POINTS: {
            float cue[1] = {0.0f};
            pInt(env, c, p, 1);
            pFloats(env, c, p, cue, 1);
            break;
        }
        default:
            break;
    }
    callback(env, c, "onAdEventCallback", "(Landroid/os/Parcel;)I", p);
}

static void sdkEvent(JNIEnv *env, Ctx *c, jstring json) {
    if ((*env)->ExceptionCheck(env)) return; /* a callback threw: it reaches Java when the native call returns */
    if (!c->adEvents) return;
    jobject p = parcelNew(env, c);
    pInt(env, c, p, SDK_EVENT);
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c->parcelClass, "writeString", "(Ljava/lang/String;)V"), json);
    callback(env, c, "onAdEventCallback", "(Landroid/os/Parcel;)I", p);
}

static void trackingEvent(JNIEnv *env, Ctx *c, int id, int flags, long pos) {
    if ((*env)->ExceptionCheck(env)) return; /* a callback threw: it reaches Java when the native call returns */
    if (!c->trackingEvents) return;
    jobject p = parcelNew(env, c);
    pInt(env, c, p, id);
    pInt(env, c, p, flags);
    pLong(env, c, p, -1);               /* trigger reached position */
    pDouble(env, c, p, -1);             /* trigger viewed percentage */
    pLong(env, c, p, AD_DURATION_MS);   /* duration */
    pLong(env, c, p, pos);              /* current position */
    pLong(env, c, p, pos);              /* ad position */
    pLong(env, c, p, 0);                /* content position */
    pLong(env, c, p, -1);               /* seek target */
    pInt(env, c, p, id == TE_SKIP_AD);
    pString(env, c, p, c->adUrl);
    pString(env, c, p, c->adId);
    pString(env, c, p, c->adId);
    pInt(env, c, p, -1);                /* VAST error code */
    pString(env, c, p, NULL);           /* VAST tracking url */
    pInt(env, c, p, 1);
    pInt(env, c, p, 1);
    pInt(env, c, p, -1);
    callback(env, c, "onTrackingEventCallback", "(Landroid/os/Parcel;)I", p);
}

static void adViewEvent(JNIEnv *env, Ctx *c, int id) {
    if ((*env)->ExceptionCheck(env)) return; /* a callback threw: it reaches Java when the native call returns */
    jobject p = parcelNew(env, c);
    pInt(env, c, p, id);
    if (id == ADSMGR_LOAD_AD_VIEW) {
        pString(env, c, p, c->adUrl);  /* ad */
        pString(env, c, p, "");        /* ad parameters */
        pString(env, c, p, "");        /* click-through */
        pString(env, c, p, NULL);      /* base url */
        pInt(env, c, p, -1);           /* skip offset */
        pInt(env, c, p, 1);            /* is url */
        pInt(env, c, p, 1);            /* display */
        pInt(env, c, p, 0);            /* not VPAID */
    }
    callback(env, c, "onAdsMgrEventCallback", "(Landroid/os/Parcel;)V", p);
}

/* Calls a method of an enabled adaptor, if it has one by that name and signature. */
static void adaptorCall(JNIEnv *env, Ctx *c, int sdk, const char *name, const char *sig, ...) {
    if ((*env)->ExceptionCheck(env)) return; /* a callback threw: it reaches Java when the native call returns */
    jobject a = c->adaptors[sdk];
    if (!a) return;
    jclass cls = (*env)->GetObjectClass(env, a);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (!m) {
        (*env)->ExceptionClear(env);
    } else {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, a, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void tellAdaptorsAdStart(JNIEnv *env, Ctx *c, jstring adCallUrl) {
    if ((*env)->ExceptionCheck(env)) return;
    jobject p = NULL;
    if (c->adaptors[SDK_ADOBE]) {
        /* the heartbeat data parcel holds the stream url, then the ad call url */
        p = parcelNew(env, c);
        pString(env, c, p, NULL);
        (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c->parcelClass, "writeString", "(Ljava/lang/String;)V"), adCallUrl);
        adaptorCall(env, c, SDK_ADOBE, "setAdobeHBTrackingData", "(Landroid/os/Parcel;)V", p);
        (*env)->DeleteLocalRef(env, p);
        adaptorCall(env, c, SDK_ADOBE, "trackAdStart", "()V");
    }
    adaptorCall(env, c, SDK_COMSCORE, "callCreatePlaybackSession", "(Landroid/os/Parcel;)V", (jobject) NULL);
    adaptorCall(env, c, SDK_COMSCORE, "callSetAsset", "(ZLandroid/os/Parcel;Z)V", JNI_TRUE, (jobject) NULL, JNI_FALSE);
    jstring play = (*env)->NewStringUTF(env, "Play");
    adaptorCall(env, c, SDK_COMSCORE, "callNotify", "(Ljava/lang/String;Landroid/os/Parcel;J)V", play, (jobject) NULL, (jlong) 0);
    (*env)->DeleteLocalRef(env, play);
    adaptorCall(env, c, SDK_NIELSEN, "callLoadMetadata", "(ZLandroid/os/Parcel;)V", JNI_TRUE, (jobject) NULL);
    adaptorCall(env, c, SDK_NIELSEN, "callPlay", "(Landroid/os/Parcel;)V", (jobject) NULL);
}

static void tellAdaptorsAdEnd(JNIEnv *env, Ctx *c) {
    if ((*env)->ExceptionCheck(env)) return;
    adaptorCall(env, c, SDK_ADOBE, "trackAdComplete", "()V");
    jstring end = (*env)->NewStringUTF(env, "End");
    adaptorCall(env, c, SDK_COMSCORE, "callNotify", "(Ljava/lang/String;Landroid/os/Parcel;J)V", end, (jobject) NULL, (jlong) AD_DURATION_MS);
    (*env)->DeleteLocalRef(env, end);
    adaptorCall(env, c, SDK_NIELSEN, "callSetPlayheadPosition", "(J)V", (jlong) (AD_DURATION_MS / 1000));
    adaptorCall(env, c, SDK_NIELSEN, "callStop", "()V");
}

/* ---------------------------------------------------------------- VOOSMPAdMgrImpl natives */

#define MGR(name) Java_com_telvinex_OSMPAdMgr_VOOSMPAdMgrImpl_##name

static void setLongField(JNIEnv *env, jobject o, const char *name, jlong v) {
    jclass cls = (*env)->GetObjectClass(env, o);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, cls, name, "J"), v);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jint JNICALL MGR(nativeInit)(JNIEnv *env, jobject thiz, jobject initParam) {
    (void) initParam;
    jclass engine = (*env)->FindClass(env, "com/telvinex/OSMPPlayerImpl/VOCommonPlayerImpl");
    jboolean licensed = JNI_FALSE;
    if (engine) {
        jfieldID f = (*env)->GetStaticFieldID(env, engine, "sLicensed", "Z");
        if (f) licensed = (*env)->GetStaticBooleanField(env, engine, f);
    }
    (*env)->ExceptionClear(env);
    if (!licensed) return ERR_LICENSE_FAIL;

    Ctx *c = calloc(1, sizeof(Ctx));
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&c->lock, &attr);
    c->mgr = (*env)->NewGlobalRef(env, thiz);
    jclass parcel = (*env)->FindClass(env, "android/os/Parcel");
    c->parcelClass = (*env)->NewGlobalRef(env, parcel);
    setLongField(env, thiz, "mNativeContext", (jlong) (intptr_t) c);
    setLongField(env, thiz, "mAdsService", (jlong) (intptr_t) c);
    return ERR_NONE;
}

JNIEXPORT jint JNICALL MGR(nativeUnInit)(JNIEnv *env, jobject thiz, jlong ctx) {
    Ctx *c = ctxOf(ctx);
    if (!c) return ERR_UNINITIALIZE;
    for (int i = 0; i < SDK_COUNT; i++) if (c->adaptors[i]) (*env)->DeleteGlobalRef(env, c->adaptors[i]);
    (*env)->DeleteGlobalRef(env, c->mgr);
    (*env)->DeleteGlobalRef(env, c->parcelClass);
    setLongField(env, thiz, "mNativeContext", 0);
    setLongField(env, thiz, "mAdsService", 0);
    free(c);
    return ERR_NONE;
}

JNIEXPORT jint JNICALL MGR(nativeOnAppNotify)(JNIEnv *env, jobject thiz, jlong ctx, jint id, jobject p1, jobject p2) {
    return ctxOf(ctx) ? ERR_NONE : ERR_UNINITIALIZE;
}

static jint enumValue(JNIEnv *env, jobject e) {
    if (!e) return -1;
    jclass cls = (*env)->GetObjectClass(env, e);
    jint v = (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, cls, "getValue", "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

JNIEXPORT jint JNICALL MGR(nativeSetAdCallUrl)(JNIEnv *env, jobject thiz, jlong ctx, jobject param) {
    Ctx *c = ctxOf(ctx);
    if (!c || !param) return ERR_UNINITIALIZE;
    jclass pc = (*env)->GetObjectClass(env, param);
    jstring url = (*env)->CallObjectMethod(env, param, (*env)->GetMethodID(env, pc, "getAdCallUrl", "()Ljava/lang/String;"));
    jint type = enumValue(env, (*env)->CallObjectMethod(env, param, (*env)->GetMethodID(env, pc, "getAdCallType", "()Lcom/telvinex/OSMPAdMgr/VOOSMPAdType$VO_OSMP_AD_CALL_TYPE;")));
    jobject view = (*env)->CallObjectMethod(env, param, (*env)->GetMethodID(env, pc, "getView", "()Landroid/view/View;"));
    if (!url) return ERR_UNINITIALIZE;

    if (type == CALL_IMADAI || type == CALL_MEDIATAILOR) {
        /* the adaptor, started by enableSDK, requests the stitched stream and sends its SDK events */
        return c->adaptors[type == CALL_IMADAI ? SDK_IMADAI : SDK_MEDIATAILOR] ? ERR_NONE : ERR_UNINITIALIZE;
    }
    if (type != CALL_VAST && type != CALL_VMAP && type != CALL_ADSXML && type != CALL_IMA) return ERR_UNINITIALIZE;

    /* the ad is made from the call: its url is the ad's media, its kind the title */
    static const char *kinds[] = {"VAST", "VMAP", "ADSXML", "IMA"};
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    pthread_mutex_lock(&c->lock);
    strncpy(c->adUrl, u, sizeof(c->adUrl) - 1);
    strncpy(c->adId, "1", sizeof(c->adId) - 1);
    strncpy(c->adTitle, kinds[type], sizeof(c->adTitle) - 1);
    strncat(c->adTitle, " ad", sizeof(c->adTitle) - strlen(c->adTitle) - 1);
    pthread_mutex_unlock(&c->lock);
    (*env)->ReleaseStringUTFChars(env, url, u);

    if (type == CALL_VMAP) adEvent(env, c, AD_CUE_POINTS, 0, 0, 0);
    adEvent(env, c, AD_BREAK_START, 0, 0, 1);
    trackingEvent(env, c, TE_START, TEF_AD | TEF_PREROLL | TEF_SE_PERIOD | TEF_SE_AD_BREAK, 0);
    adEvent(env, c, AD_POD_START, 1, 0, 0);
    if (view) {
        adViewEvent(env, c, ADSMGR_LOAD_AD_VIEW);
        adViewEvent(env, c, ADSMGR_START_AD_VIEW);
    }
    c->inAd = 1;
    adEvent(env, c, AD_START, 1, 0, 0);
    trackingEvent(env, c, TE_START, TEF_AD | TEF_PREROLL | TEF_SE_PERIOD | TEF_SE_VIDEO, 0);
    tellAdaptorsAdStart(env, c, url);
    tellAdaptorsAdEnd(env, c);
    trackingEvent(env, c, TE_END, TEF_AD | TEF_PREROLL | TEF_SE_PERIOD | TEF_SE_VIDEO, AD_DURATION_MS);
    adEvent(env, c, AD_END, 0, 0, 0);
    c->inAd = 0;
    adEvent(env, c, AD_POD_END, 0, 0, 0);
    if (view) adViewEvent(env, c, ADSMGR_CLEAR_AD_VIEW);
    trackingEvent(env, c, TE_END, TEF_AD | TEF_PREROLL | TEF_SE_PERIOD | TEF_SE_AD_BREAK, AD_DURATION_MS);
    adEvent(env, c, AD_BREAK_END, 0, 0, 0);
    return ERR_NONE;
}

JNIEXPORT void JNICALL MGR(nativeSendAdViewEvent)(JNIEnv *env, jobject thiz, jlong ctx, jint type, jlong param) {
}

JNIEXPORT jint JNICALL MGR(nativeEnableTrackingAdaptor)(JNIEnv *env, jobject thiz, jlong ctx, jint sdk, jobject adaptor) {
    Ctx *c = ctxOf(ctx);
    if (!c || sdk < 0 || sdk >= SDK_COUNT || !adaptor) return ERR_UNINITIALIZE;
    if (c->adaptors[sdk]) (*env)->DeleteGlobalRef(env, c->adaptors[sdk]);
    c->adaptors[sdk] = (*env)->NewGlobalRef(env, adaptor);
    jclass ac = (*env)->GetObjectClass(env, adaptor);
    (*env)->CallVoidMethod(env, adaptor, (*env)->GetMethodID(env, ac, "setNativeContext", "(J)V"), ctx);
    return ERR_NONE;
}

JNIEXPORT jint JNICALL MGR(nativeDisableTrackingAdaptor)(JNIEnv *env, jobject thiz, jlong ctx, jint sdk) {
    Ctx *c = ctxOf(ctx);
    if (!c || sdk < 0 || sdk >= SDK_COUNT || !c->adaptors[sdk]) return ERR_UNINITIALIZE;
    (*env)->DeleteGlobalRef(env, c->adaptors[sdk]);
    c->adaptors[sdk] = NULL;
    return ERR_NONE;
}

JNIEXPORT void JNICALL MGR(nativeEnableAdEventListener)(JNIEnv *env, jobject thiz, jlong ctx, jboolean enable) {
    if (ctxOf(ctx)) ctxOf(ctx)->adEvents = enable;
}

JNIEXPORT void JNICALL MGR(nativeEnableTrackingEventListener)(JNIEnv *env, jobject thiz, jlong ctx, jboolean enable, jboolean passVAST) {
    if (ctxOf(ctx)) ctxOf(ctx)->trackingEvents = enable;
}

JNIEXPORT jint JNICALL MGR(nativeRequestAdReachedPositionTrackingEvent)(JNIEnv *env, jobject thiz, jlong ctx, jlong pos) {
    return ctxOf(ctx) ? ERR_NONE : ERR_UNINITIALIZE;
}

JNIEXPORT jint JNICALL MGR(nativeRequestAdPercentageViewedTrackingEvent)(JNIEnv *env, jobject thiz, jlong ctx, jdouble pct) {
    return ctxOf(ctx) ? ERR_NONE : ERR_UNINITIALIZE;
}

/* Ads of the stand-in play out within the ad call, so there is never an ad left to skip. */
JNIEXPORT jint JNICALL MGR(nativeSkipAd)(JNIEnv *env, jobject thiz, jlong ctx) {
    return ctxOf(ctx) && ctxOf(ctx)->inAd ? ERR_NONE : ERR_UNINITIALIZE;
}

JNIEXPORT jboolean JNICALL MGR(nativeIsLive)(JNIEnv *env, jobject thiz, jlong ctx) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL MGR(nativeGetMainStreamDuration)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }
JNIEXPORT jlong JNICALL MGR(nativeGetContentDuration)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }
JNIEXPORT jboolean JNICALL MGR(nativeHasPreRoll)(JNIEnv *env, jobject thiz, jlong ctx) { return ctxOf(ctx) && ctxOf(ctx)->adId[0]; }
JNIEXPORT jboolean JNICALL MGR(nativeHasPostRoll)(JNIEnv *env, jobject thiz, jlong ctx) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL MGR(nativeGetNumberOfAdBreaks)(JNIEnv *env, jobject thiz, jlong ctx) { return ctxOf(ctx) && ctxOf(ctx)->adId[0] ? 1 : 0; }
JNIEXPORT jboolean JNICALL MGR(nativeCurrPeriodIsAd)(JNIEnv *env, jobject thiz, jlong ctx) { return ctxOf(ctx) && ctxOf(ctx)->inAd; }
JNIEXPORT jboolean JNICALL MGR(nativeCurrPeriodIsContent)(JNIEnv *env, jobject thiz, jlong ctx) { return !(ctxOf(ctx) && ctxOf(ctx)->inAd); }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrAdPos)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrContentPos)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrPos)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrPartNumber)(JNIEnv *env, jobject thiz, jlong ctx) { return 1; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrTotalParts)(JNIEnv *env, jobject thiz, jlong ctx) { return 1; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrAdBreakIdx)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrAdPosInPod)(JNIEnv *env, jobject thiz, jlong ctx) { return 1; }

static jstring str(JNIEnv *env, jlong ctx, int which) {
    Ctx *c = ctxOf(ctx);
    if (!c || !c->inAd) return (*env)->NewStringUTF(env, "");
    return (*env)->NewStringUTF(env, which == 0 ? c->adId : which == 1 ? c->adTitle : c->adUrl);
}

JNIEXPORT jstring JNICALL MGR(nativeGetCurrAdID)(JNIEnv *env, jobject thiz, jlong ctx) { return str(env, ctx, 0); }
JNIEXPORT jstring JNICALL MGR(nativeGetCurrAdTitle)(JNIEnv *env, jobject thiz, jlong ctx) { return str(env, ctx, 1); }
JNIEXPORT jstring JNICALL MGR(nativeGetCurrCreativeID)(JNIEnv *env, jobject thiz, jlong ctx) { return str(env, ctx, 0); }
JNIEXPORT jstring JNICALL MGR(nativeGetCurrAdMediaURL)(JNIEnv *env, jobject thiz, jlong ctx) { return str(env, ctx, 2); }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrAdDuration)(JNIEnv *env, jobject thiz, jlong ctx) { return ctxOf(ctx) && ctxOf(ctx)->inAd ? AD_DURATION_MS : 0; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrContentPeriodStartPos)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }
JNIEXPORT jlong JNICALL MGR(nativeGetCurrContentPeriodDuration)(JNIEnv *env, jobject thiz, jlong ctx) { return 0; }

JNIEXPORT void JNICALL MGR(nativeLockAdsMgr)(JNIEnv *env, jobject thiz, jlong ctx) {
    if (ctxOf(ctx)) pthread_mutex_lock(&ctxOf(ctx)->lock);
}

JNIEXPORT void JNICALL MGR(nativeUnlockAdsMgr)(JNIEnv *env, jobject thiz, jlong ctx) {
    if (ctxOf(ctx)) pthread_mutex_unlock(&ctxOf(ctx)->lock);
}

JNIEXPORT void JNICALL MGR(nativeUnRegisterPlayer)(JNIEnv *env, jobject thiz, jlong ctx) {
}

/* ---------------------------------------------------------------- tracking adaptors' natives */

JNIEXPORT jlong JNICALL Java_com_telvinex_OSMPAdMgr_VOOSMPDWTrackingAdaptor_nativeExecSDKAction(JNIEnv *env, jobject thiz, jlong ctx, jstring action) {
    return ctxOf(ctx) ? ERR_NONE : ERR_UNINITIALIZE;
}

/* An adaptor hands an SDK event (JSON) to the ad manager, which passes it on to the app. */
static void forwardSdkEvent(JNIEnv *env, jlong ctx, jstring json) {
    Ctx *c = ctxOf(ctx);
    if (c) sdkEvent(env, c, json);
}

JNIEXPORT void JNICALL Java_com_telvinex_OSMPAdMgr_VOOSMPIMADAITrackingAdaptor_nativeSendSDKEventToAdsMgr(JNIEnv *env, jobject thiz, jlong ctx, jstring data) {
    forwardSdkEvent(env, ctx, data);
}

JNIEXPORT void JNICALL Java_com_telvinex_OSMPAdMgr_VOOSMPIMADAITrackingAdaptor_nativeSendAdEventToAdsMgr(JNIEnv *env, jobject thiz, jlong ctx, jstring event, jstring data) {
    forwardSdkEvent(env, ctx, data);
}

JNIEXPORT void JNICALL Java_com_telvinex_OSMPAdMgr_VOOSMPIMADAITrackingAdaptor_nativeSetAdDetails(JNIEnv *env, jobject thiz, jlong ctx, jint index, jint pos, jboolean skip, jint skipOffset, jstring adId, jstring creativeId, jstring title) {
}

JNIEXPORT void JNICALL Java_com_telvinex_OSMPAdMgr_VOOSMPMediaTailorTrackingAdaptor_nativeSendSDKEventToAdsMgr(JNIEnv *env, jobject thiz, jlong ctx, jstring event) {
    forwardSdkEvent(env, ctx, event);
}
