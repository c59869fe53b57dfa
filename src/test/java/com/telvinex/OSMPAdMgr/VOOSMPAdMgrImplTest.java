/*
 * Tests the ad manager from VOOSMPAdMgr.getInstance under Robolectric through its public calls.
 * Each test marks the player licensed, runs init with the activity's native library directory, may
 * enable a tracking adaptor, and then issues a VAST ad call; the adaptor has to be enabled before
 * the ad it reports. Results are read from the registered listener or from the call logs of
 * StreamingAnalytics and AppSdk, which are cleared after init. tearDown undoes both init and the
 * licence.
 */
package com.telvinex.OSMPAdMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.comscore.streaming.StreamingAnalytics;
import com.nielsen.app.sdk.AppSdk;
import com.telvinex.OSMPAdMgr.VOOSMPAdEventListener.VO_OSMP_AD_EVENT_ID;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_CALL_TYPE;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_AD_RETURN_CODE;
import com.telvinex.OSMPAdMgr.VOOSMPAdType.VO_OSMP_SDK_ID;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The ad manager through its interface, joined to the native ad manager stand-in (target/native). */
@RunWith(RobolectricTestRunner.class)
public class VOOSMPAdMgrImplTest {
    /**
     * Whatever init and enableSDK leave on this manager is undone only by unInit in tearDown.
     */
    private final VOOSMPAdMgr adMgr = VOOSMPAdMgr.getInstance();
    /**
     * Gives the UI context for ad calls and for the Nielsen adaptor, and the nativeLibraryDir that
     * init passes on.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        adMgr.unInit();
        VOCommonPlayerImpl.markLicensedForTests(false);
    }

    private VO_OSMP_AD_RETURN_CODE init() {
        VOOSMPAdInitParam initParam = new VOOSMPAdInitParam();
        initParam.setLibraryPath(activity.getApplicationInfo().nativeLibraryDir);
        return adMgr.init(initParam);
    }

    private void adCall(VO_OSMP_AD_CALL_TYPE type) {
        VOOSMPAdUISettings ui = new VOOSMPAdUISettings();
        ui.setContext(activity);
        VOOSMPAdCallParam call = new VOOSMPAdCallParam();
        call.setAdCallType(type);
        call.setAdCallUrl("http://127.0.0.1:1/ads/preroll.xml");
        call.setUISettings(ui);
        // The tests read the listener and the logs right after this returns, without waiting, so
        // the whole ad sequence is delivered before setAdCallUrl returns.
        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE, adMgr.setAdCallUrl(call));
    }

    @Test
    public void adCallProducesAdBreakEventsAtTheListener() {
        VOCommonPlayerImpl.markLicensedForTests(true);
        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE, init());
        List<VO_OSMP_AD_EVENT_ID> events = new ArrayList<>();
        List<VOOSMPAdEventInfo> infos = new ArrayList<>();
        // Both lists grow together, so infos.get(n) belongs to events.get(n): index 0 is the break
        // start and index 2 is the ad start.
        adMgr.setAdEventListener((id, info) -> {
            events.add(id);
            infos.add(info);
            return VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE;
        });

        adCall(VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_VAST);

        // Break, pod and ad open in that order and close in reverse order, six events in all.
        assertEquals(Arrays.asList(VO_OSMP_AD_EVENT_ID.VO_OSMP_AD_EVENT_AD_BREAK_START, VO_OSMP_AD_EVENT_ID.VO_OSMP_AD_EVENT_AD_POD_START,
                VO_OSMP_AD_EVENT_ID.VO_OSMP_AD_EVENT_AD_START, VO_OSMP_AD_EVENT_ID.VO_OSMP_AD_EVENT_AD_END,
                VO_OSMP_AD_EVENT_ID.VO_OSMP_AD_EVENT_AD_POD_END, VO_OSMP_AD_EVENT_ID.VO_OSMP_AD_EVENT_AD_BREAK_END), events);
        assertTrue(((VOOSMPAdBreakInfo) infos.get(0)).isPreroll());
        assertEquals(15000, ((VOOSMPAdInfo) infos.get(2)).getAdDuration());
    }

    @Test
    public void trackingAdaptorForwardsTheAdStartToItsSdk() {
        VOCommonPlayerImpl.markLicensedForTests(true);
        init();
        // Cleared after init so the log holds only what enableSDK and the ad call cause.
        StreamingAnalytics.calls.clear();
        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, String> adLabels = new HashMap<>();
        adLabels.put("ns_st_ad", "1");
        params.put("adAssetLabels", adLabels);
        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE, adMgr.enableSDK(VO_OSMP_SDK_ID.VO_OSMP_SDK_COMSCORE, params));

        adCall(VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_VAST);

        assertTrue(StreamingAnalytics.calls.toString(), StreamingAnalytics.calls.contains("session.setAsset {ns_st_ad=1}"));
        // The entry right after setAsset must be notifyPlay at position 0, so the asset is set
        // before play is reported.
        assertEquals("notifyPlay 0", StreamingAnalytics.calls.get(StreamingAnalytics.calls.indexOf("session.setAsset {ns_st_ad=1}") + 1));
    }

    /** Enables the Nielsen adaptor for the test app with these further parameters, then makes an ad call. */
    private void measureAnAdWithNielsen(HashMap<String, Object> params) throws Exception {
        VOCommonPlayerImpl.markLicensedForTests(true);
        init();
        AppSdk.calls.clear();
        // Added to the caller's map, so the caller's own entries, such as adMetadata, reach
        // enableSDK along with these.
        params.put("context", activity);
        params.put("appSdkConfig", new JSONObject().put("appid", "test-app"));
        assertEquals(VO_OSMP_AD_RETURN_CODE.VO_OSMP_AD_ERR_NONE, adMgr.enableSDK(VO_OSMP_SDK_ID.VO_OSMP_SDK_NIELSEN, params));
        // the adaptor builds its AppSdk on a thread of its own
        for (int i = 0; i < 100 && AppSdk.calls.isEmpty(); i++) Thread.sleep(20);

        // The wait above polls at most 100 times 20 ms, about 2 s, and does not fail on timeout;
        // the later assertions do.
        adCall(VO_OSMP_AD_CALL_TYPE.VO_OSMP_AD_CALL_VAST);
    }

    /** The Nielsen adaptor is available only with Play services' advertising-id client on the class path. */
    @Test
    public void nielsenAdaptorMeasuresTheAd() throws Exception {
        measureAnAdWithNielsen(new HashMap<>());

        // With no adMetadata given, the log must hold the constructor with the config, then
        // exactly these four calls.
        assertEquals(Arrays.asList("AppSdk {\"appid\":\"test-app\"}", "loadMetadata {}", "play {}", "setPlayheadPosition 15", "stop"), AppSdk.calls);
    }

    @Test
    public void nielsenAdaptorMeasuresTheAdWithEmptyAdMetadata() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("adMetadata", new JSONObject());
        measureAnAdWithNielsen(params);

        assertTrue(AppSdk.calls.toString(), AppSdk.calls.contains("loadMetadata {}"));
    }
}
