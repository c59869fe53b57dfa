/*
 * Builds the pipe-delimited MSE command strings: a fixed command name, then StbManager.customerId,
 * then fields specific to the command, all joined with "|". Values are concatenated as they are,
 * so a null becomes the text "null" and a value containing "|" adds an extra field.
 */
package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.StbManager;

public class PipeMessageFactory extends AbsMessageFactory {
    private static final String HELLO_CMD = "MSE_cmd_Hello";
    private static final String PULL_CMD = "MSE_cmd_PullContent";
    private static final String PUSH_CMD = "MSE_cmd_PushContent";
    private static final String REMOTE_KEY_CMD = "MSE_cmd_RemoteKey";
    private static final String STOP_CMD = "MSE_cmd_StopPlayback";
    private static final String NOTIFICATION_CMD = "MSE_cmd_Notification";

    public static String newHelloMessage() {
        // deviceType must be non-null, because name() is called on it.
        return HELLO_CMD + "|" + StbManager.customerId + "|" + StbManager.deviceName + "|" + StbManager.deviceType.name();
    }

    public static String newPullMessage(Integer num) {
        // For example, num 7 with customer id "C1" gives "MSE_cmd_PullContent|C1|7".
        return PULL_CMD + "|" + StbManager.customerId + "|" + num;
    }

    public static String newPushMessage(String movieCategoryId, Integer stopAt, Integer num, String contentType) {
        // The fields after the customer id are movieCategoryId, stopAt and then num.
        return PUSH_CMD + "|" + StbManager.customerId + "|" + movieCategoryId + "|" + stopAt + "|" + num;
    }

    public static String newRemoteKeyMessage(ItvScreenRemoteKey keyCode, Integer num) {
        // The key is encoded through ItvScreenRemoteKey.getKeyCode, and no number field follows
        // it.
        return REMOTE_KEY_CMD + "|" + StbManager.customerId + "|" + ItvScreenRemoteKey.getKeyCode(keyCode);
    }

    /**
     * Same field order as StbManager's acknowledgement: command number, then the status.
     */
    public static String newNotificationMessage(Integer status, Integer num) {
        return NOTIFICATION_CMD + "|" + StbManager.customerId + "|" + num + "|" + status;
    }

    public static String newStopCommand(Integer num) {
        return STOP_CMD + "|" + StbManager.customerId + "|" + num;
    }
}
