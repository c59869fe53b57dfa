/*
 * Loads an ad session by POSTing to the "sessionUrl" parameter on a worker thread, reading the
 * JSON reply's manifestUrl and trackingUrl, and resolving both against the session URL. It reports
 * the outcome as one "sessionLoaded" JSON event to the native ads manager, carrying either both
 * URLs or empty strings plus an errorMessage. The resolved URLs are kept in mContentURL and
 * mTrackingURL, which that worker thread writes. The tracking timer needs mTrackingURL to be set
 * before it starts, and then it GETs that URL once a second and logs the body. The session error
 * text is a field shared between the worker thread and the event it builds.
 */
package com.telvinex.OSMPAdMgr;

import com.telvinex.OSMPUtils.voLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VOOSMPMediaTailorTrackingAdaptor extends VOOSMPTrackingAdaptorBase {

    private static final String TAG = "@@@VOOSMPMediaTailorTrackingAdaptor";
    private final VOOSMPMediaTailorTrackingAdaptor mAdaptor = this;
    private String mSessionLoadingError = null;
    private String mContentURL = null;
    private String mTrackingURL = null;
    private Timer mTrackingTimer = null;
    private TimerTask mTrackingTimerTask = null;

	/**
	 * The event handler is set up while constructing, before init() starts any session request.
	 */
	public VOOSMPMediaTailorTrackingAdaptor() {
		super();

        voLog.i(TAG, "Constructing VOOSMPMediaTailorTrackingAdaptor");
        if (mAdaptor != this) {
            voLog.e(TAG, "mAdaptor != this");
        }
        initEventHandlerOnMainThread();
	}

    @Override
    public boolean initializeJavaSDK() {
        return init();
    }

    @Override
    public boolean unInitializeJavaSDK() {
        return unInit();
    }

	/**
	 * Returns false only when "sessionUrl" is unset, and otherwise returns true as soon as the
	 * thread starts. The real outcome arrives later through nativeSendSDKEventToAdsMgr, so a true
	 * result does not mean the session loaded.
	 */
	public boolean init() {
		voLog.i(TAG, "Init MediaTailor");

        final String urlString = getStringParam("sessionUrl");
        if (urlString == null) {
            voLog.i(TAG, "MediaTailor session URL is not set");
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared on each run, so an error left by an earlier init() call does not leak
                // into this run's event.
                mSessionLoadingError = null;

                HttpURLConnection con = null;

                // sessionKeys and sessionValues are parallel arrays: index 0 becomes contentURL
                // and index 1 becomes trackingURL in the final event.
                String sessionKeys[] = {
                    "manifestUrl",
                    "trackingUrl"
                };
                String sessionValues[] = {
                    null,
                    null
                };

                // Stays null unless a reply body was parsed as JSON, and the finally block then
                // builds an empty event.
                JSONObject sdkEvent = null;

                try {
                    URL url = new URL(urlString);
                    con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(10000); //set timeout to 10 seconds
                    try {
                        con.setRequestMethod("POST");

                        con.setRequestProperty("User-Agent", "Mozilla/5.0");
                        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                        con.setRequestProperty("Accept-Encoding", "gzip,deflate");
                        int responseCode = con.getResponseCode();
                        voLog.i(TAG, "POST response code: " + responseCode);
                        // A response of 300 or above is not read and throws nothing, so both
                        // values stay null. The finally block then reports "Session response does
                        // not contain 'manifestUrl'".
                        if (responseCode < 300) {
                            InputStreamReader streamReader;
                            if ("gzip".equals(con.getContentEncoding())) {
                                streamReader = new InputStreamReader(new GZIPInputStream(con.getInputStream()));
                            } else {
                                streamReader = new InputStreamReader(con.getInputStream());
                            }
                            BufferedReader in = new BufferedReader(streamReader);
                            String inputLine;
                            StringBuffer response = new StringBuffer();
                            // readLine strips line breaks, so the body is joined with no
                            // separators, which JSON parsing tolerates.
                            while ((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            in.close();
                            voLog.i(TAG, "POST response: " + response);
                            JSONObject responseJSON = new JSONObject(response.toString());
                            sdkEvent = responseJSON;
                            for (int i = 0; i < sessionKeys.length; ++i) {
                                // With org.json, a missing key makes getString throw
                                // JSONException, which sends control to the JSON catch and clears
                                // every value.
                                sessionValues[i] = responseJSON.getString(sessionKeys[i]);
                                if (sessionValues[i] == null) {
                                    break;
                                }
                                try {
                                    sessionValues[i] = new URL(url, sessionValues[i]).toString();
                                } catch (MalformedURLException e) {
                                    // Keep the unresolved value and stop resolving
                                    break;
                                }
                            }
                        }
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                } catch (MalformedURLException e) {
                    voLog.i(TAG, "MediaTailor session URL is not valid: " + urlString);
                    mSessionLoadingError = "Session URL is not valid";
                } catch(JSONException e) {
                    voLog.i(TAG, "JSON exception");
                    mSessionLoadingError = "Session response is not in JSON format";
                    // Clears any value resolved before the failing key, so a partial result is
                    // never reported as complete.
                    for (int i = 0; i < sessionValues.length; ++i) {
                        sessionValues[i] = null;
                    }
                } catch (ProtocolException e) {
                    voLog.i(TAG, "POST request is not supported");
                    mSessionLoadingError = "Session request error";
                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException, ProtocolException and MalformedURLException are all
                    // IOException subclasses, so their catches must come before the IOException
                    // catch or Java will not compile it.
                    voLog.i(TAG, "Connection timed out after 10s");
                    mSessionLoadingError = "Connection timeout";
                } catch (IOException e) {
                    voLog.i(TAG, "IO exception");
                    mSessionLoadingError = "IO error";
                } finally {
                    // The session result is reported in every case, also when an unexpected error escapes
                    boolean valuesComplete = true;
                    for (int i = 0; i < sessionKeys.length; ++i) {
                        if (sessionValues[i] == null) {
                            // An error from a catch takes precedence. For example, after a timeout
                            // the message stays "Connection timeout" rather than naming a missing
                            // key.
                            if (mSessionLoadingError == null) {
                                mSessionLoadingError = "Session response does not contain '" + sessionKeys[i] + "'";
                            }
                            valuesComplete = false;
                            break;
                        }
                    }

                    if (sdkEvent == null) {
                        sdkEvent = new JSONObject();
                    }

                    // Removing the raw keys leaves only the resolved contentURL and trackingURL,
                    // while any other fields of the reply pass through into the event.
                    for (String sessionKey : sessionKeys) {
                        sdkEvent.remove(sessionKey);
                    }

                    JSONObjectPutString(sdkEvent, "eventSource", "MediaTailor");
                    JSONObjectPutString(sdkEvent, "eventType", "sessionLoaded");
                    if (valuesComplete) {
                        mContentURL = sessionValues[0];
                        mTrackingURL = sessionValues[1];
                        JSONObjectPutString(sdkEvent, "contentURL", sessionValues[0]);
                        JSONObjectPutString(sdkEvent, "trackingURL", sessionValues[1]);
                    } else {
                        JSONObjectPutString(sdkEvent, "contentURL", "");
                        JSONObjectPutString(sdkEvent, "trackingURL", "");
                    }
                    if (mSessionLoadingError != null) {
                        JSONObjectPutString(sdkEvent, "errorMessage", mSessionLoadingError);
                    }

                    voLog.i(TAG, "SDK event: " + sdkEvent.toString());
                    nativeSendSDKEventToAdsMgr(getNativeContext(), sdkEvent.toString());
                }
            }
        }).start();

        return true;
	}

    int nextMsg = 0;
    /**
     * Does nothing until init's worker thread has stored a tracking URL. A task that has already
     * been created also blocks a second start, so only one timer runs at a time.
     */
    private void startTrackingThread() {
        if (mTrackingURL == null) {
            return;
        }

        if (mTrackingTimerTask != null) {
            voLog.i(TAG, "Tracking timer is not null (alreay started?)");
            return;
        }

        voLog.i(TAG, "Starting tracking");

        mTrackingTimer = new Timer();
        mTrackingTimerTask = new TimerTask() {
                @Override
                public void run() {
                        downloadAdInfo();
                }
        };
        // Timer.schedule with a period runs at fixed delay: the first fetch comes after 1000 ms,
        // and each later one comes 1000 ms after the previous run began, on the Timer's own
        // thread.
        long intervalMs = 1000;
        mTrackingTimer.schedule(mTrackingTimerTask, intervalMs, intervalMs);
    }

    private void stopTrackingThread() {
        voLog.i(TAG, "Stopping tracking");
        // Clearing both fields lets startTrackingThread create a fresh Timer later, because a
        // cancelled Timer cannot be scheduled again.
        if (mTrackingTimer != null) {
            mTrackingTimer.cancel();
            mTrackingTimer = null;
            mTrackingTimerTask = null;
        }
    }

    /**
     * A one-off fetch on its own thread, separate from the periodic timer.
     */
    private void downloadAdInfoInThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadAdInfo();
            }
        }).start();
    }

    /**
     * The body is only logged and not parsed. Errors are logged and swallowed, so a failed fetch
     * does not stop later timer runs.
     */
    private void downloadAdInfo() {

        HttpURLConnection con = null;

        try {
            URL url;
            // Reads mTrackingURL when it runs, so it uses whatever value init's thread last
            // stored.
            url = new URL(mTrackingURL);
            con = (HttpURLConnection) url.openConnection();
            try {
                con.setRequestMethod("GET");

                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                con.setRequestProperty("Accept-Encoding", "gzip,deflate");
                int responseCode = con.getResponseCode();

                voLog.i(TAG, "GET response code: " + responseCode);
                if (responseCode < 300) {
                    // Read response
                    InputStreamReader streamReader;
                    if ("gzip".equals(con.getContentEncoding())) {
                        streamReader = new InputStreamReader(new GZIPInputStream(con.getInputStream()));
                    } else {
                        streamReader = new InputStreamReader(con.getInputStream());
                    }
                    BufferedReader in = new BufferedReader(streamReader);
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    voLog.i(TAG, "GET response: " + response);

                }
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            voLog.i(TAG, "MediaTailor tracking URL is not valid: " + mTrackingURL);
        } catch (ProtocolException e) {
            voLog.i(TAG, "GET request is not supported");
        } catch (IOException e) {
            voLog.i(TAG, "IO exception");
        }
    }

    /**
     * Returns voLog.enablePrintLog() and logs its state as a side effect of each call.
     */
    private boolean isDebug() {
        boolean isDebug = voLog.enablePrintLog();
        voLog.i(TAG, "debug is " + (isDebug ? "on" : "off"));
        return isDebug;
    }

    private void appendToFile(String filename, String content) {
        try {
            // FileWriter opened with true appends to the file rather than replacing it. Each call
            // opens and closes the file, and an IOException is dropped without reaching the
            // caller.
            BufferedWriter for_write = new BufferedWriter(new FileWriter(filename, true));
            for_write.append(content);
            for_write.close();
        } catch(IOException e) {

        }
    }

	/**
	 * Returns true without stopping the tracking timer or clearing the stored URLs.
	 */
	public boolean unInit() {
		return true;
	}

    /**
     * The event arrives as JSON text, and the native context handle is passed with each call.
     */
    private native void nativeSendSDKEventToAdsMgr(long nativeContext, String event);
}
