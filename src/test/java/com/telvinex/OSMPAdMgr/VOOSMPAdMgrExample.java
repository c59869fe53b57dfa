package com.telvinex.OSMPAdMgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.comscore.streaming.StreamingAnalytics;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.nielsen.app.sdk.AppSdk;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_CALL_TYPE;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_RETURN_CODE;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_SDK_ID;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The ad manager joined to its stand-in hosts: the native ad manager (target/native/libvoAdsMgr.so),
 * the player engine, and the tracking SDKs. It initialises behind the licence check (the example's own
 * call marks the engine licensed), attaches to a player, enables tracking adaptors, makes a VAST, a VMAP
 * and an IMA DAI ad call, and prints the ad and tracking events and what each SDK stand-in received.
 * Run: mvn -q test -Dtest=VOOSMPAdMgrExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class VOOSMPAdMgrExample {

    @Test
    public void run() throws Exception {
        // The licence flag is process-wide; it is set before init and cleared again after unInit
        // so later tests in the same JVM start unlicensed.
        VOCommonPlayerImpl.markLicensedForTests(true);
        // setup() drives the activity through create, start and resume, so it can serve as the
        // context for the player, the UI settings and the SDK adaptors.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout playerParent = new RelativeLayout(activity);
        View videoView = new View(activity);
        playerParent.addView(videoView);
        activity.setContentView(playerParent);

        VOOSMPAdMgr adMgr = VOOSMPAdMgr.getInstance();
        VOOSMPAdInitParam initParam = new VOOSMPAdInitParam();
        // The native ad manager is loaded from the application's native library directory.
        initParam.setLibraryPath(activity.getApplicationInfo().nativeLibraryDir);
        System.out.println("init: " + adMgr.init(initParam));

        VOCommonPlayerImpl player = new VOCommonPlayerImpl();
        VOOSMPInitParam playerInit = new VOOSMPInitParam();
        playerInit.setContext(activity);
        player.init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, playerInit);
        // The player is initialised before it is attached; the printed parameter 65568 shows what
        // setPlayer handed to it.
        System.out.println("setPlayer: " + adMgr.setPlayer(player) + ", ads service handed to the player: " + player.getParameter(65568));

        // One callback carries break, ad and SDK infos, so the detail depends on the info's
        // runtime type; any other info prints with no detail.
        adMgr.setAdEventListener((id, info) -> {
            String detail = "";
            if (info instanceof VOOSMPAdBreakInfo) detail = " preroll=" + ((VOOSMPAdBreakInfo) info).isPreroll();
            if (info instanceof VOOSMPAdInfo) detail = " " + ((VOOSMPAdInfo) info).getAdTitle() + ", " + ((VOOSMPAdInfo) info).getAdDuration() + " ms";
            if (info instanceof VOOSMPSDKEventInfo) detail = " " + ((VOOSMPSDKEventInfo) info).getJSONObject();
            System.out.println("ad event " + id + detail);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        });
        adMgr.setTrackingEventListener(new VOOSMPTrackingEventListener() {
            @Override
            public VO_OSMP_AD_RETURN_CODE onTrackingEvent(VO_OSMP_TRACKING_EVENT_ID eventId, VOOSMPTrackingEventInfo info) {
                System.out.println("tracking event " + eventId + (info.isAdBreakStart() ? " (ad break start)" : "")
                        + (info.isAdBreakEnd() ? " (ad break end)" : "") + " ad=" + info.getAdId());
                return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
            }

            @Override
            public boolean handleVASTEvents() {
                return true;
            }
        });

        // Adobe, Nielsen and IMA DAI get the activity under "context"; comScore and DW are enabled
        // with empty maps.
        HashMap<String, Object> adobe = new HashMap<>();
        adobe.put("context", activity);
        System.out.println("enable Adobe heartbeat: " + adMgr.enableSDK(VO_OSMP_SDK_ID.VO_OSMP_SDK_ADOBE_HEARTBEAT, adobe));
        System.out.println("enable comScore: " + adMgr.enableSDK(VO_OSMP_SDK_ID.VO_OSMP_SDK_COMSCORE, new HashMap<>()));
        HashMap<String, Object> nielsen = new HashMap<>();
        nielsen.put("context", activity);
        // JSONObject.put returns the same object, so the config is built in one chain.
        nielsen.put("appSdkConfig", new JSONObject().put("appid", "example-app").put("appname", "VOOSMPAdMgrExample"));
        System.out.println("enable Nielsen: " + adMgr.enableSDK(VO_OSMP_SDK_ID.VO_OSMP_SDK_NIELSEN, nielsen));
        System.out.println("enable DW: " + adMgr.enableSDK(VO_OSMP_SDK_ID.VO_OSMP_SDK_DW, new HashMap<>()));
        HashMap<String, Object> dai = new HashMap<>();
        dai.put("context", activity);
        dai.put("isLive", true);
        dai.put("assetKey", "sn-live-1");
        dai.put("apiKey", "");
        System.out.println("enable IMA DAI: " + adMgr.enableSDK(VO_OSMP_SDK_ID.VO_OSMP_SDK_IMADAI, dai));

        for (VO_OSMP_AD_CALL_TYPE type : new VO_OSMP_AD_CALL_TYPE[]{VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_VAST,
                VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_VMAP, VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_IMADAI}) {
            VOOSMPAdUISettings ui = new VOOSMPAdUISettings();
            ui.setContext(activity);
            // Only the VAST call gets the video view; the VMAP and IMA DAI calls pass null.
            ui.setVideoView(type == VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_VAST ? videoView : null);
            VOOSMPAdCallParam call = new VOOSMPAdCallParam();
            call.setAdCallType(type);
            // Each type gets its own path, e.g. VO_OSMP_AD_CALL_VMAP gives
            // /ads/vo_osmp_ad_call_vmap.xml.
            call.setAdCallUrl("http://127.0.0.1:1/ads/" + type.name().toLowerCase() + ".xml");
            call.setUISettings(ui);
            System.out.println("--- ad call " + type + ": " + adMgr.setAdCallUrl(call));
            // Runs the tasks queued on the main looper before the next call is made.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Each calls list is static on its SDK class and holds everything recorded since it was
        // last cleared.
        System.out.println("Adobe heartbeat received: " + VideoPlayerPlugin.calls);
        System.out.println("comScore received: " + StreamingAnalytics.calls);
        System.out.println("Nielsen received: " + AppSdk.calls);
        System.out.println("IMA received: " + ImaSdkFactory.calls);
        // The player is detached before the manager is uninitialised.
        adMgr.setPlayer(null);
        adMgr.unInit();
        VOCommonPlayerImpl.markLicensedForTests(false);
    }
}
