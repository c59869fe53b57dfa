/*
 * Implements the edge communicator on top of AbsUrlCommunicator. Its login empties the cookie
 * store and posts the parameters as a form-urlencoded body through the inherited post. hashClass
 * reports EdgeCommunicator.class, so the instance is keyed under the interface rather than its own
 * class.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EdgeUrlCommunicator extends AbsUrlCommunicator implements EdgeCommunicator {
    private static final String TAG = EdgeUrlCommunicator.class.getSimpleName();

    public static EdgeUrlCommunicator instantiate(Context context, int defaultResponseCode) {
        return new EdgeUrlCommunicator(context, defaultResponseCode);
    }

    public EdgeUrlCommunicator(Context context, int defaultResponseCode) {
        super(context, defaultResponseCode);
    }

    /**
     * Clears all cookies and posts the parameters as a form-urlencoded body.
     */
    @Override
    public Communicator.HttpResponse login(URL url, Map<String, String> headers, Map<String, String> params) throws IOException {
        // The default CookieHandler must be a CompositeCookieManager, or this cast throws
        // ClassCastException.
        CompositeCookieManager ccm = (CompositeCookieManager) CookieHandler.getDefault();
        ccm.removeAllCookies();

        StringBuilder builder = new StringBuilder("");
        // Only values are URL-encoded and keys are written as given, so {user: "a b", pin: "1"}
        // gives "user=a+b&pin=1", in the map's iteration order.
        for (String key : params.keySet()) {
            if (builder.length() != 0)
                builder.append("&");
            builder.append(key);
            builder.append("=");
            builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        // When the caller passes a header map, it is changed in place.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return post(url, headers, builder.toString());
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return EdgeCommunicator.class;
    }

    @Override
    public void cleanup() {
    }
}
