package com.vallenex.android.login;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.vallenex.android.utils.ItvLog;

/**
 * Writes the web page's console messages to the log.
 */
public class DebugWebChromeClient extends WebChromeClient {
    private static final String TAG = DebugWebChromeClient.class.getSimpleName();

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        ItvLog.d(TAG, consoleMessage.messageLevel() + " " + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber() + " " + consoleMessage.message());
        // Returning true marks the message as handled, so the WebView does not log it again.
        return true;
    }
}
