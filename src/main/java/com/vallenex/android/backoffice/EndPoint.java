package com.vallenex.android.backoffice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the session's "endPoints" list: a named service with its base URL.
 * JSON: {"name": "edge", "baseUrl": "https://host:port/", "tokenLogin": true, "parameters": {...}}
 */
public class EndPoint {

    /**
     * The services the client knows by name; {@link SessionResult#getEndPoint(Id)} matches on the
     * constant name.
     */
    public enum Id {
        edge, imagesvc, cas, widevine, analytics, epgCache, rs, mscs, prm, prmv4
    }

    /**
     * When set (the login host is plain http), every end point is reached over http too.
     */
    public static boolean PREFER_HTTP = false;

    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";

    private final String name;
    private final String baseUrl;
    private final boolean tokenLogin;
    private final JSONObject parameters;

    public EndPoint(JSONObject json) throws JSONException {
        // A missing name throws, so an entry without one fails as a whole; the other keys fall
        // back to defaults.
        name = json.getString("name");
        // Without a baseUrl this stays null, and getBaseUrl then returns null.
        baseUrl = json.optString("baseUrl", null);
        tokenLogin = json.optBoolean("tokenLogin", false);
        parameters = json.optJSONObject("parameters");
    }

    public String getName() {
        return name;
    }

    /**
     * The base URL as sent, or with its https scheme changed to http when {@link #PREFER_HTTP}.
     */
    public String getBaseUrl() {
        if (PREFER_HTTP && baseUrl != null && baseUrl.regionMatches(true, 0, HTTPS, 0, HTTPS.length())) {
            return HTTP + baseUrl.substring(HTTPS.length());
        }
        return baseUrl;
    }

    /**
     * @return true when requests to this end point carry the session's Authorization header
     */
    public boolean isTokenLogin() {
        return tokenLogin;
    }

    /**
     * @return the end point's own settings, or null when it has none
     */
    public JSONObject getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Shows the URL as received, without the PREFER_HTTP rewrite.
        return name + "=" + baseUrl;
    }
}
