package com.vallenex.android.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the web sign-in page hands back through {@link CognitoAuthJSInterface#authResult(String)}:
 * {"mnEdgeEndPoint": "...", "mnToken": "...", "mnProviderId": "...", "mnError": "..."}; mnError is
 * set only when sign-in failed.
 */
public class CognitoCredentials {
    private final String mnEdgeEndPoint;
    private final String mnToken;
    private final String mnProviderId;
    private final String mnError;

    private CognitoCredentials(JSONObject json) {
        // optString gives an empty string for a missing key, so a missing field reads as empty,
        // not null.
        mnEdgeEndPoint = json.optString("mnEdgeEndPoint");
        mnToken = json.optString("mnToken");
        mnProviderId = json.optString("mnProviderId");
        mnError = json.optString("mnError");
    }

    public static CognitoCredentials parse(String loginInfo) throws JSONException {
        // Throws JSONException when loginInfo is not a JSON object.
        return new CognitoCredentials(new JSONObject(loginInfo));
    }

    /**
     * @return the login server address to sign in with
     */
    public String getMnEdgeEndPoint() {
        return mnEdgeEndPoint;
    }

    public String getMnToken() {
        return mnToken;
    }

    public String getMnProviderId() {
        return mnProviderId;
    }

    /**
     * @return the sign-in error, empty when there is none
     */
    public String getMnError() {
        return mnError;
    }
}
