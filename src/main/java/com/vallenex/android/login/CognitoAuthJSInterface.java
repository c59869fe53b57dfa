/*
 * Bridges a login page running in a WebView to native code. JavaScript calls authResult() with a
 * JSON string, which is parsed into CognitoCredentials. The listener gets onError when the parsed
 * error text is non-empty and updateCredentials otherwise, always on the main thread. A parse
 * failure is only logged, and the listener is not called.
 */
package com.vallenex.android.login;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;

public class CognitoAuthJSInterface {
    public interface Listener {
        void onError(String mnError);
        void updateCredentials(CognitoCredentials cognitoCredentials);
    }

    private static final String TAG = CognitoAuthJSInterface.class.getSimpleName();

    private Listener mListener;

    public CognitoAuthJSInterface(Listener listener) {
        this.mListener = listener;
    }

    @JavascriptInterface
    public void authResult(final String loginInfo) {
        ItvLog.d(TAG, "CognitoAuthJSInterface" + " authResult");
        try {
            final CognitoCredentials cognitoCredentials = CognitoCredentials.parse(loginInfo);
            if (!TextUtils.isEmpty(cognitoCredentials.getMnError())) {
                // JavascriptInterface methods run on a WebView background thread, so listener
                // callbacks are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onError(cognitoCredentials.getMnError());
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.updateCredentials(cognitoCredentials);
                    }
                });
            }
            // This log line may run before the posted callback does.
            ItvLog.d(TAG, "CognitoAuthJSInterface" + ": "
                    + cognitoCredentials.getMnEdgeEndPoint() + ":"
                    + cognitoCredentials.getMnProviderId());
        } catch (JSONException e) {
            ItvLog.e(TAG, "Unable to parse CognitoCredentials", e);
        }
    }
}
