/*
 * Shows the WebView once loading ends by scheduling loadingStop() half a second after a page
 * finishes or fails, and cancels that stop when a new page starts. After the delay, the stop
 * removes the parent's loading_indicator view and fades the WebView to full opacity. Only one
 * pending stop is tracked, in a static field that every instance and WebView shares.
 */
package com.vallenex.android.login;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallenex.android.R;
import com.vallenex.android.utils.ItvLog;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = CustomWebViewClient.class.getSimpleName();

    /**
     * Holds the most recently scheduled stop runnable so cancelLoadingStop() can remove it.
     * Scheduling again replaces the reference, but an earlier post stays queued.
     */
    private static Runnable loadingStopRunnable;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The WebView loads the URL itself, once.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cancels a stop left over from the previous page, so the indicator is not removed while
        // the new page loads.
        cancelLoadingStop(view);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        loadingStop(view);
        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
        loadingStop(view);
        // The default WebViewClient handling cancels the request after an SSL error.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, "onReceivedError() WebResourceRequest: " + request +", WebResourceError: " + error);
        loadingStop(view);
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedClientCertRequest(final WebView view, ClientCertRequest request) {
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    public static void loadingStop(final WebView view) {
        ItvLog.d(TAG, "loadingStop() schedule loading stop");
        // The runnable is stored in the field as it is posted, and it runs after 500 ms.
        view.postDelayed(loadingStopRunnable = new Runnable() {
            @Override
            public void run() {
                // The parent is cast to ViewGroup; when there is no parent, only the fade runs.
                ViewGroup parent = (ViewGroup) view.getParent();
                View loadingIndicator = parent != null ? parent.findViewById(R.id.loading_indicator) : null;
                if(loadingIndicator != null) {
                    parent.removeView(loadingIndicator);
                }

                // A ViewPropertyAnimator starts on its own, so no start() call is needed.
                view.animate()
                        .alpha(1.0f)
                        .setDuration(250)
                        .setInterpolator(new DecelerateInterpolator());

                // The field is cleared only if it still points at this runnable, so a newer
                // scheduled stop is not lost.
                if (loadingStopRunnable == this) {
                    loadingStopRunnable = null;
                }

                ItvLog.d(TAG, "loadingStop() stopped loading");
            }
        }, 500);
    }

    public static void cancelLoadingStop(WebView view) {
        // Does nothing without a view or a pending stop.
        if (view != null && loadingStopRunnable != null) {
            ItvLog.d(TAG, "cancelLoadingStop()");
            view.removeCallbacks(loadingStopRunnable);
            loadingStopRunnable = null;
        }
    }

    private static void evaluateJavascript(final WebView view, final String methodName) {
        if(Build.VERSION.SDK_INT >= 19) {
            view.evaluateJavascript(methodName, null);
        } else {
            view.loadUrl("javascript:" + methodName);
        }
    }
}
