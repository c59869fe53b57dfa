/*
 * Builds the JSON command strings a second-screen client sends. Each carries Command,
 * ProtocolVersion "2.0", CustomerID from StbManager, DeviceID from the session and a
 * caller-supplied RandomNum. PullContent, RemoteKey, Notification and ContentAvailable fill one of
 * four static templates; the static block writes their Command and ProtocolVersion once, and each
 * call then overwrites the per-message keys on that shared object and serializes it. PushContent
 * and GetContent build a new object per call. Every JSONException is swallowed, so a caller gets
 * whatever was filled in before the failure.
 */
package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONMessageFactory extends AbsMessageFactory {

    /**
     * Key for the capability asked for in GetContent; the same Transcoding value comes back under
     * RespondingCapability in ContentAvailable.
     */
    private static final String REQUESTED_CAPABILITY_TAG = "RequestCapability";

    private static final String TRANSCODING_CAPABILITY = "Transcoding";

    /**
     * Shared by every call to the matching builder: the static block writes only Command and
     * ProtocolVersion, and the builders add the rest.
     */
    private static final JSONObject mPullMessage = new JSONObject();
    private static final JSONObject mRemoteKeyMessage = new JSONObject();
    private static final JSONObject mNotificationMessage = new JSONObject();
    private static final JSONObject mTranscodeMessage = new JSONObject();

    static {
        try {
            mPullMessage.put("Command", "PullContent");
            mPullMessage.put("ProtocolVersion", "2.0");

            mRemoteKeyMessage.put("Command", "RemoteKey");
            mRemoteKeyMessage.put("ProtocolVersion", "2.0");

            mNotificationMessage.put("Command", "Notification");
            mNotificationMessage.put("ProtocolVersion", "2.0");

            mTranscodeMessage.put("Command", "ContentAvailable");
            mTranscodeMessage.put("ProtocolVersion", "2.0");
        } catch (JSONException e) {
            ItvLog.w(JSONMessageFactory.class.getSimpleName(), "JSON2 objects creation failed");
        }
    }

    private static final String CUSTOMER_ID_TAG = "CustomerID";
    private static final String DEVICE_ID_TAG = "DeviceID";

    public static final String CONTENT_TYPE_TAG = "ContentType";
    public static final String POSITION_TAG = "Position";
    public static final String URI_TAG = "URI";
    public static final String RESPONDING_CAPABILITY_TAG = "RespondingCapability";

    private static final String PROTOCOL_VERSION_TAG = "ProtocolVersion";
    private static final String COMMAND_TAG = "Command";
    private static final String RANDOM_NUM_TAG = "RandomNum";

    private static final String KEY_CODE_TAG = "KeyCode";
    private static final String PLAY_STATUS_TAG = "PlayStatus";
    private static final String PLAYBACK_TAG = "Playback";

    /**
     * Builds a PullContent request; the device id is read through getDeviceId().
     */
    public static String newPullMessage(Integer num) {
        try {
            // Android's org.json put removes the key when given null, so a null customer id or
            // device id drops that key from the template rather than keeping the previous call's
            // value.
            mPullMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
            mPullMessage.put(DEVICE_ID_TAG, getDeviceId());
            // A null num becomes the text "null", since an Integer goes to the Object overload of
            // String.valueOf.
            mPullMessage.put(RANDOM_NUM_TAG, String.valueOf(num));
        } catch (JSONException e) { }

        return mPullMessage.toString();
    }

    /**
     * Returns null when the session has no SessionDataManager; put then leaves DeviceID out of the
     * message.
     */
    private static String getDeviceId() {
        SessionDataManager sdm = ItvSession.getInstance().getSessionData();
        if (sdm != null) return sdm.getDeviceId();
        return null;
    }

    public static String newPushMessage(String movieCategoryId, Integer stopAt, Integer num, String contentType) {
        // A fresh object per call, so nothing carries over between push messages, unlike the
        // template-based builders.
        JSONObject object = new JSONObject();
        try {
            object.put(COMMAND_TAG, "PushContent");
            object.put(PROTOCOL_VERSION_TAG, "2.0");

            object.put(CUSTOMER_ID_TAG, StbManager.customerId);
            object.put(DEVICE_ID_TAG, getDeviceId());

            object.put(CONTENT_TYPE_TAG, contentType);
            object.put(URI_TAG, movieCategoryId);
            // Position is sent as text, so stopAt 1200 becomes "1200"; a null ContentType or URI
            // is left out.
            object.put(POSITION_TAG, String.valueOf(stopAt));
            object.put(RANDOM_NUM_TAG, String.valueOf(num));
        } catch (JSONException e) { }

        return object.toString();
    }

    public static String newRemoteKeyMessage(ItvScreenRemoteKey keyCode, Integer num) {
        try {
            mRemoteKeyMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
            mRemoteKeyMessage.put(DEVICE_ID_TAG, getDeviceId());

            // keyCode must be non-null: getRemoteKey() on null throws NullPointerException, which
            // the JSONException handler does not catch, and the template keeps the CustomerID and
            // DeviceID already written.
            mRemoteKeyMessage.put(KEY_CODE_TAG, String.valueOf(keyCode.getRemoteKey()));
            mRemoteKeyMessage.put(RANDOM_NUM_TAG, String.valueOf(num));
        } catch (JSONException e) { }

        return mRemoteKeyMessage.toString();
    }

    public static String newNotificationMessage(Integer stopAt, Integer num) {
        try {
            mNotificationMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
            mNotificationMessage.put(DEVICE_ID_TAG, getDeviceId());

            // The stopAt argument is sent under PlayStatus, not Position.
            mNotificationMessage.put(PLAY_STATUS_TAG, String.valueOf(stopAt));
            mNotificationMessage.put(RANDOM_NUM_TAG, String.valueOf(num));
        } catch (JSONException e) { }

        return mNotificationMessage.toString();
    }

    public static String newTranscodeMessage(String movieCategoryId, ExternalSourceType externalSourceType, Integer num) {
        JSONObject object = new JSONObject();
        try {
            object.put(COMMAND_TAG, "GetContent");
            object.put(PROTOCOL_VERSION_TAG, "2.0");

            object.put(CUSTOMER_ID_TAG, StbManager.customerId);
            object.put(DEVICE_ID_TAG, getDeviceId());

            object.put(URI_TAG, movieCategoryId);

            // externalSourceType must be non-null: name() gives the enum constant's name, and a
            // null throws an exception the handler does not catch.
            object.put(CONTENT_TYPE_TAG, externalSourceType.name());
            object.put(RANDOM_NUM_TAG, String.valueOf(num));
            object.put(REQUESTED_CAPABILITY_TAG, TRANSCODING_CAPABILITY);

        } catch (JSONException e) {}

        return object.toString();
    }

    /**
     * Fills the shared ContentAvailable template: the content can be played from reportUrl.
     */
    public static String newContentAvailableCommand(String reportUrl, Integer num) {
        try {
            mTranscodeMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
            mTranscodeMessage.put(DEVICE_ID_TAG, getDeviceId());

            // A null reportUrl removes Playback from the shared template.
            mTranscodeMessage.put(PLAYBACK_TAG, reportUrl);
            mTranscodeMessage.put(RANDOM_NUM_TAG, String.valueOf(num));
            mTranscodeMessage.put(RESPONDING_CAPABILITY_TAG, TRANSCODING_CAPABILITY);
        } catch (JSONException e) { }

        return mTranscodeMessage.toString();
    }

    /**
     * Both return an empty string; no JSON is built for Hello or Stop in this format.
     */
    public static String newHelloMessage() {
        return "";
    }

    public static String newStopCommand(Integer num) {
        return "";
    }
}
