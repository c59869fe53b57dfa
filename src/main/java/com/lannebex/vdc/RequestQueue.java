/*
 * Holds deferred profile reads, profile writes, stream metadata updates and debug messages in one
 * process-wide FIFO list, and replays them when `proceed` is called. Each request subclass stamps
 * its type code in the base constructor, and `proceed` switches on that code to cast back and call
 * the matching `Profile`, stream metadata or `NetworkManager` method. A request that throws is
 * logged and dropped, and draining goes on with the next one. `clean` discards everything pending
 * without running it.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Map;

public class RequestQueue {

    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = RequestQueue.class.getSimpleName();

    /**
     * Type codes stored in `Request.type`; each subclass constructor passes its own code and
     * `proceed` casts on it, so a code and its subclass must stay paired.
     */
    private static final int PROFILE_SET = 0;
    private static final int PROFILE_GET = 1;
    private static final int METADATA    = 2;
    private static final int DEBUG       = 3;

    /**
     * Holder idiom: `INSTANCE` is built when this nested class is first initialised, which happens
     * on the first `getInstance` call, and class initialisation runs once.
     */
    private static final class RequestQueueHolder {
        private static final RequestQueue INSTANCE = new RequestQueue();
    }

    public static RequestQueue getInstance() {
        return RequestQueueHolder.INSTANCE;
    }

    /**
     * `timestamp` records when the request object was created, not when it runs; debug requests
     * forward it to `sendDebug`.
     */
    protected static class Request {
        final int type;
        long timestamp;
        public Request(int t) {
            this.type = t;
            this.timestamp = System.currentTimeMillis();
        }
    }

    protected static class ProfileSetRequest extends Request {
        Profile           profile;
        String            key;
        String            value;
        Monitor.ProfileSetType  setType;
        Monitor.ProfileDataType  dataType;
        Monitor.ProfilePrivacyType  privacyType;
        /**
         * Each argument is kept as given and handed back unchanged to `Profile.set` at replay
         * time.
         */
        public ProfileSetRequest(Profile p, String k, String v, Monitor.ProfileSetType st, Monitor.ProfileDataType dt, Monitor.ProfilePrivacyType prt) {
            super(RequestQueue.PROFILE_SET);
            this.profile = p;
            this.key = k;
            this.value = v;
            this.setType = st;
            this.dataType = dt;
            this.privacyType = prt;
        }
    }

    protected static class ProfileGetRequest extends Request {
        Profile           profile;
        String            key;
        Monitor.OnProfileGetListener          listener;
        /**
         * The listener is passed to `Profile.get` when the queue is drained, so it is only called
         * after `proceed`.
         */
        public ProfileGetRequest(Profile p, String k, Monitor.OnProfileGetListener l) {
            super(RequestQueue.PROFILE_GET);
            this.profile = p;
            this.key = k;
            this.listener = l;
        }
    }

    protected static class DebugRequest extends Request {
        String            deviceId;
        String            message;
        /**
         * Whether this message is actually sent is decided at replay time by the `debug_active`
         * configuration flag.
         */
        public DebugRequest(String d, String m) {
            super(RequestQueue.DEBUG);
            this.deviceId = d;
            this.message = m;
        }
    }

    protected static class MetadataRequest extends Request {
        Stream            stream;
        Map<String,String> localMetadata;
        Monitor.MediaType mediaType;
        /**
         * The map is stored by reference, so entries changed by the caller before `proceed` show
         * up in the update.
         */
        public MetadataRequest(Stream s, Map<String,String> l, Monitor.MediaType t) {
            super(RequestQueue.METADATA);
            this.stream = s;
            this.localMetadata = l;
            this.mediaType = t;
        }
    }

    /**
     * Used as a FIFO: `add` appends at the tail and `poll` removes the head, so requests run in
     * the order they were queued.
     */
    LinkedList<Request> queue = new LinkedList<Request>();

    /**
     * Logs type and creation time, then appends; a null request throws here when `r.type` is read.
     */
    void add(Request r) {
        Log.d(TAG,"Request queued " + getTypeName(r.type) + " (" + r.timestamp + ")");
        queue.add(r);
    }

    /**
     * Drains until the list is empty. Each request is removed before it runs, so one that throws
     * or is skipped is not retried.
     */
    void proceed(Context ctx) {
        if (queue.size() == 0)
            return;
        while (queue.size() > 0) {
            Request r = queue.poll();
            try {
                switch (r.type) {
                    case PROFILE_GET:
                        ProfileGetRequest prGet = (ProfileGetRequest) r;
                        Log.d(TAG, ">proceed " + getTypeName(r.type) + " (" + r.timestamp + ")");
                        // A null profile means the request is silently dropped.
                        if (prGet.profile != null)
                            prGet.profile.get(prGet.key, prGet.listener);
                        break;
                    case PROFILE_SET:
                        ProfileSetRequest prSet = (ProfileSetRequest) r;
                        Log.d(TAG, ">proceed " + getTypeName(r.type) + " (" + r.timestamp + ")");
                        if (prSet.profile != null)
                            prSet.profile.set(prSet.key, prSet.value, prSet.setType, prSet.dataType, prSet.privacyType, null);
                        break;
                    case METADATA:
                        MetadataRequest mdata = (MetadataRequest) r;
                        Log.d(TAG, ">proceed " + getTypeName(r.type) + " (" + r.timestamp + ")");
                        if (mdata.stream != null)
                            mdata.stream.metadata.updateMetadata(mdata.localMetadata, mdata.mediaType);
                        break;
                    case DEBUG:
                        DebugRequest dr = (DebugRequest) r;
                        Log.d(TAG, ">proceed " + getTypeName(r.type) + " (" + r.timestamp + ") - " + dr.message);
                        // Configuration is read per debug request, so a change made during
                        // draining affects later messages; if it is null, the resulting exception
                        // is caught below and only that request is lost.
                        Configuration currentConfig = MonitorAgent.getInstance().getCurrentConfig();
                        if (currentConfig.is("debug_active"))
                            NetworkManager.sendDebug(ctx, dr.deviceId, dr.message, currentConfig, dr.timestamp);
                        break;
                    // Only reachable if a bare `Request` is queued with a code outside the four
                    // constants.
                    default:
                        Log.e(TAG, "Unsupported queued request");
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while executing queued request", e);
            }
        }
    }

    /**
     * Drops every pending request without executing it.
     */
    void clean() {
        Log.d(TAG,"request queue cleared");
        queue.clear();
    }

    /**
     * Readable name for log lines; unknown codes map to "unsupported type".
     */
    private String getTypeName(int t) {
        switch (t) {
            case PROFILE_SET:
                return "profileSet";
            case PROFILE_GET:
                return "profileGet";
            case METADATA:
                return "metadata";
            case DEBUG:
                return "debug";
            default:
                return "unsupported type";
        }
    }
}
