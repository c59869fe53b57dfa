package com.telvinex.OSMPAdMgr;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;

/**
 * Replaces the WebView's default video poster, shown before a VPAID ad's video starts, with a
 * transparent one, so nothing is drawn over the ad view.
 */
class WebChromeClientCustomPoster extends WebChromeClient {

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A new bitmap starts with all pixels at zero, which is fully transparent. Each call
        // allocates a fresh one.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
}
