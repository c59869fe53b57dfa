/*
 * Keeps a single process-wide FIFO of request URLs and sends them one by one while a user is
 * logged in. add_request drops the oldest URL when the size reaches the configured "limit_value",
 * appends the new URL, and, if the status is PAUSED and the login manager reports a logged-in
 * user, drains the whole queue on the calling thread. Each process_queue call pops one URL and
 * hands it to send_request, which returns 0 on success and -1 otherwise. Failed or unsent URLs are
 * not put back.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief This Class is singleton Object for managing the queue of Device String requests
 *
 * Queued request urls are sent one by one while the user is logged in.
 */
public class DeviceStringQueue {

    public static final String TAG = DeviceStringQueue.class.getSimpleName();

    /**
     * Only PAUSED and PROCESSING are ever assigned by this class.
     */
    public enum queue_statuses {
        STOPPED(3), PAUSED(2), PROCESSING(1), INITIALIZING(0);

        private final int statusCode;

        queue_statuses(int statusCode){
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }


    private static final DeviceStringQueue INSTANCE = new DeviceStringQueue();
    /**
     * Used as a deque: new items go at the end and items are removed from index 0.
     */
    private List<String> deque = new ArrayList<String>();
    /**
     * Starts PAUSED, so the first add_request made while logged in starts a drain.
     */
    private queue_statuses status = queue_statuses.PAUSED;

    public static DeviceStringQueue getInstance(){
        return  INSTANCE;
    }

    private void pushright(final String message) {
        Log.d(TAG, "Device String Queue adding at rear: " +message );
        deque.add(message);
    }

    private String popleft() {
        String message;
        if (!deque.isEmpty()) {
            message = deque.remove(0);
            Log.d(TAG, "Device String Queue removed from front: " + message);
            return message;
        }
        else {
            Log.d(TAG, "Deque underflow!! unable to remove.");
            return null;
        }
    }

    private int getSize(){
        return deque.size();
    }

    public void add_request(final Context context, final Configuration config, final int connTimeout, final String request){
        // Parsed on every call; a missing or non-numeric value makes parseInt throw. Example:
        // limit 3 with 3 queued drops the oldest, adds the new one, and the size stays 3.
        int temp_limit = Integer.parseInt(config.get("limit_value"));
        String removed;

        if (deque.size() >= temp_limit) {
            Log.d(TAG, "Add : Request Queue IS FULL ()" + deque.size() + "/limit_value");
                removed = popleft();
                Log.d(TAG, "Add : Request Removed and Dumped from Queue =[" + removed + "]");
        }

        // A null request is not queued but still triggers the drain below.
        if (request != null) {
            pushright(request);
        }

        Log.d(TAG, "Add : Request Queue Size = [" + getSize() + "]");

        // Process Request Queue
        if ( status == queue_statuses.PAUSED ) {
            if(MonitorAgent.getInstance().getLoginManager().isLoggedIn()){
                status = queue_statuses.PROCESSING;
                // Ends because each process_queue call removes one URL whether or not sending
                // succeeds.
                while (!deque.isEmpty()) {
                    process_queue(context, config, connTimeout);
                    Log.d(TAG, "Updated Request Queue Size = [" + getSize() + "]");
                }
                // Reset so the next add_request can start a new drain.
                status = queue_statuses.PAUSED;
            }
        }

    }

    public void process_queue(final Context context, final Configuration config, final int connTimeout) {
        String element;
        int result;
        Log.d(TAG, "Start processing request queue");
        element = popleft();
        if (element != null) {
            status = queue_statuses.PROCESSING;
            // Without an ME id the popped URL is discarded unsent.
            if (config.getMeId() != null) {
                result = send_request(context, config, connTimeout, element);
                if (result == 0){
                    Log.d(TAG, "Request sent OK");
                } else {
                    Log.e(TAG, "ERROR !! - Device String Request not sent.");
                }
            }
        } else {
            // Reached only when the queue is already empty.
            Log.w(TAG, "Null request encountered !");
            status = queue_statuses.PAUSED;
            Log.d(TAG, "Processing of requestis paused");
        }
    }


    public int send_request(final Context context, final Configuration config,
                            final int connTimeout, final String url) {
        Log.d(TAG, "Sending Request identifier: " + url);

        int retval;
        String errmsg;

        final NetworkUtils.Response response = NetworkUtils.doGetRequest(url, connTimeout,
                "application/x-www-form-urlencoded");

        Log.d(TAG, "HTTP answer: statusCode = " + response.code);
        switch (response.code) {
            case NetworkUtils.RESPONSE_SUCCESS:
                MonitorLog.communications(context, config, "Send content successful", null);
                retval = 0;
                break;

            // The case for RESPONSE_INTERNAL_ERROR reads response.e, so it relies on an exception
            // being present for every answer other than RESPONSE_SUCCESS.
            case NetworkUtils.RESPONSE_INTERNAL_ERROR:
            default: {
                errmsg = response.e.getMessage();
                Log.e(TAG, "Bad HTTP answer: Err Msg =" + errmsg);
                retval = -1;
                break;
            }
        }

        return retval;
    }
}
