/*
 * Shows an ad as HTML in a WebView and controls it by calling JavaScript functions in the page.
 * load() builds the WebView on the UI thread, exposes the app interface object to the page as
 * appInf, and loads either a URL or inline HTML. Every control method becomes a javascript: URL
 * sent through loadUrl. loadUrl posts to the UI thread and does nothing until load() has created
 * the view.
 */
package com.telvinex.OSMPAdMgr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvinex.OSMPUtils.voLog;

class VOOSMPWebViewPlayer extends VOOSMPAdViewPlayer {

    private final String mTag = "@@@VOOSMPWebViewPlayer";
    /**
     * This object is exposed unchanged to the page's script under the name appInf.
     */
    private Object mAppInf = null;
    private WebChromeClient mWebChromeClient = null;
    private WebViewClient mWebViewClient = null;

    VOOSMPWebViewPlayer(Context context, ViewGroup container, Object appInf) {

        super(context, container);

        mAppInf = appInf;
        mWebChromeClient = new WebChromeClientCustomPoster();
        mWebViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                voLog.i(mTag, "onPageFinished " + url);

            }
        };
    }

    public void configureUI(String appUI) {

        // appUI is inserted into the call without quotes, so it must already be a valid JavaScript
        // expression, such as an object literal.
        loadUrl("javascript:configureUI(" + appUI + ")");
    }

    public void load(String AdContent, boolean isUrl, String baseUrl, boolean hidden)
    {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                WebView web = new WebView(mContext);

                mViewPlayer = web;
                web.setBackgroundColor(Color.parseColor("#000000"));
                web.setVerticalScrollBarEnabled(false);
                web.setHorizontalScrollBarEnabled(false);
                web.getSettings().setJavaScriptEnabled(true);
                web.getSettings().setAppCacheEnabled(false);
                web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                // Allow the ad to autoplay without a user gesture
                web.getSettings().setMediaPlaybackRequiresUserGesture(false);

                // Consume move events
                web.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true for ACTION_MOVE swallows drags, so the page cannot
                        // scroll; taps and other events still reach the WebView.
                        return (event.getAction() == MotionEvent.ACTION_MOVE);
                    }
                });

                web.setWebChromeClient(mWebChromeClient);
                web.setWebViewClient(mWebViewClient);

                web.addJavascriptInterface(mAppInf, "appInf");

                web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // For inline HTML, baseUrl resolves relative links in the content; the encoding
                // and history URL are left null.
                if (isUrl)
                    web.loadUrl(AdContent);
                else
                    web.loadDataWithBaseURL(baseUrl, AdContent, "text/html", null, null);

                if (hidden == true)
                    web.setVisibility(android.view.View.INVISIBLE);

                mViewContainer.addView(web);
            }
        });
    }
    public void start() {
        loadUrl("javascript:startAd()");
    }
    public void stop() {
        loadUrl("javascript:stopAd()");
    }
    public void suspend() {
        loadUrl("javascript:suspendAd()");
    }
    public void resume() {
        loadUrl("javascript:resumeAd()");
    }
    public void playPause() {
        loadUrl("javascript:playPauseAd()");
    }
    public void toggleAudio() { loadUrl("javascript:toggleAudio()");}

    /**
     * The view is read when the call is made, so a call made before load() has run is dropped
     * rather than queued.
     */
    void loadUrl(String url) {
        if (mViewPlayer != null) {
            final WebView wv = (WebView) mViewPlayer;
            final String urlStr = url;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    wv.loadUrl(urlStr);
                }
            });
        }
    }

    public void adjustUIOffset() {

        loadUrl("javascript:adjustOffset()");
    }

    /**
     * Runs on the calling thread and does not remove the WebView from mViewContainer.
     */
    public void destroyHelper() {

        voLog.i(mTag, "WebView destroyHelper");

        if (mViewPlayer != null) {
            WebView webView;
            webView = (WebView) mViewPlayer;
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
        }
    }
}
