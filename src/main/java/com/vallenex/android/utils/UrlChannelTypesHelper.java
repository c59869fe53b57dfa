package com.vallenex.android.utils;

import android.net.Uri;

import java.util.Map;

/**
 * Keeps live-TV requests to the channel types the lineup was loaded with: the "channelTypes"
 * parameter of the lineup request is remembered and added to later live searches that don't name
 * any, so a search can't return programmes of channels the lineup left out.
 */
public final class UrlChannelTypesHelper {

    private static final String PARAM_CHANNEL_TYPES = "channelTypes";
    private static final String SEARCH = "/search";

    /**
     * Volatile so that types recorded by one request thread are seen by requests on other threads.
     */
    private static volatile String channelTypes;

    private UrlChannelTypesHelper() {
    }

    /**
     * @param url        a non-VOD request URL, without the parameters
     * @param parameters the request's query parameters (may be null); changed in place
     * @return the URL, with the channel types appended when there is no parameter map to put them in
     */
    public static String addParamToUrlIfNeeded(String url, Map<String, Object> parameters) {
        // A request that names channelTypes records them as the lineup's types and is sent
        // unchanged.
        Object requested = parameters != null ? parameters.get(PARAM_CHANNEL_TYPES) : null;
        if (requested != null) {
            channelTypes = String.valueOf(requested);
            return url;
        }
        String types = channelTypes;
        // Nothing is added before a lineup request has named its types. Only search URLs get the
        // types, and a channelTypes already in the URL is kept.
        if (types == null || !url.contains(SEARCH) || url.contains(PARAM_CHANNEL_TYPES + "=")) {
            return url;
        }
        if (parameters != null) {
            parameters.put(PARAM_CHANNEL_TYPES, types);
            return url;
        }
        // Appends with '&' when the URL already has a query. For example, "/search?q=x" becomes
        // "/search?q=x&channelTypes=" followed by the encoded types.
        return url + (url.contains("?") ? '&' : '?') + PARAM_CHANNEL_TYPES + "=" + Uri.encode(types);
    }
}
