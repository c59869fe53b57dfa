package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionResultTest {

    /**
     * There are four end points. rs has an empty baseUrl and the third has no name, so only edge
     * and analytics are kept.
     */
    private static final String SESSION = "{"
            + "\"deviceName\": \"Tablet\", \"purchaseAllowed\": true,"
            + "\"serverData\": {\"serverVersion\": \"10.5.7.1\", \"quotaWarningThreshold\": 250},"
            + "\"endPoints\": ["
            + "  {\"name\": \"edge\", \"baseUrl\": \"https://edge.example:4446/\"},"
            + "  {\"name\": \"rs\", \"baseUrl\": \"\"},"
            + "  {\"baseUrl\": \"https://nameless.example/\"},"
            + "  {\"name\": \"analytics\", \"baseUrl\": \"https://stats.example/\", \"tokenLogin\": true,"
            + "   \"parameters\": {\"version\": \"2.0\", \"frequency\": 5}}"
            + "]}";

    @After
    public void tearDown() {
        // PREFER_HTTP is static and would otherwise carry over into later tests in the same JVM.
        EndPoint.PREFER_HTTP = false;
    }

    @Test
    public void keepsOnlyNamedEndPointsWithABaseUrl() throws Exception {
        SessionResult result = new SessionResult(new JSONObject(SESSION), "token-1");

        assertEquals(2, result.getEndPoints().size());
        assertEquals("https://edge.example:4446/", result.getEndPointUrl(EndPoint.Id.edge));
        assertNull(result.getEndPoint(EndPoint.Id.rs));
        // prm is absent from the JSON, so its URL comes back null, not as an error.
        assertNull(result.getEndPointUrl(EndPoint.Id.prm));
        assertEquals("token-1", result.getAuthorizationHeader().get("Authorization"));
        // serverData gives 250, yet the result is expected to report 100.
        assertEquals(100, result.getQuotaWarningThreshold());
        assertTrue(result.isPurchaseAllowed());
    }

    @Test
    public void endPointCarriesTokenLoginAndParameters() throws Exception {
        SessionResult result = new SessionResult(new JSONObject(SESSION), "token-1");

        EndPoint analytics = result.getEndPoint(EndPoint.Id.analytics);
        assertTrue(analytics.isTokenLogin());
        assertEquals(5, analytics.getParameters().getInt("frequency"));
        EndPoint edge = result.getEndPoint(EndPoint.Id.edge);
        assertFalse(edge.isTokenLogin());
        assertNull(edge.getParameters());
    }

    @Test
    public void preferHttpSwitchesSecureBaseUrlsToHttp() throws Exception {
        SessionResult result = new SessionResult(new JSONObject(SESSION), null);

        EndPoint.PREFER_HTTP = true;

        assertEquals("http://edge.example:4446/", result.getEndPointUrl(EndPoint.Id.edge));
    }

    @Test
    public void serverVersionSetsTheApiLevelAndAnUnreadableOneCountsAsSix() {
        ItvSession session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.PHONE,
                null, false, null);
        ItvEdgeManager edge = new ItvEdgeManager("127.0.0.1", "7780", true, session, null);

        edge.setApiLevel("10.5.7.1");
        // The level is read back through a static getter. A leading "v" still parses ("v10.5.6"
        // gives SERVER_10402), and text with no version gives SERVER_60.
        assertEquals(ItvEdgeManager.SERVER_10570, ItvEdgeManager.getApiLevel());
        edge.setApiLevel("v10.5.6");
        assertEquals(ItvEdgeManager.SERVER_10402, ItvEdgeManager.getApiLevel());
        edge.setApiLevel("unknown");
        assertEquals(ItvEdgeManager.SERVER_60, ItvEdgeManager.getApiLevel());
    }
}
