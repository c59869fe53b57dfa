/*
 * Holds one server error as a numeric code, name, message and optional extra text. It is built
 * either from a numeric code, where any 5xx collapses to 500, or from a JSON body. For JSON,
 * string codes are translated through CODE_MAP into the class's int constants. Static helpers turn
 * a Throwable into an Android string resource id, decide whether a resource id calls for clearing
 * credentials, and pull out the extra text.
 */
package com.vallenex.android.throwables;

import android.text.TextUtils;

import com.vallenex.android.R;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Class that stores a server communication error
 * 
 */

public class EdgeCommError {
	public static final String MINERVA_ERROR = "MinervaError";
	private static final String NAME = "name";
	public static final String NEW_LOGIN_ERROR_CODE = "errorCode";
	public static final String NEW_LOGIN_PROVISION_STATUS = "provisionStatus";

	private static final String ADDITIONAL_MESSAGE = "additionalMessage";

	// These serve for switching on error messages
	public static final int SUBSCRIBED_TO_ANOTHER_CUSTOMER = 1103;
	public static final int MAX_DEVICES_REACHED = 1108;
	public static final int EXTERNAL_AUTH_SERVER_UNREACHABLE = 457;
	public static final int CUSTOMER_NOT_RECOGNIZED = 458;
	public static final int EXTERNAL_ACCOUNT_NOT_SUBSCRIBED_FOR_MINERVA = 459;
	public static final int ACCOUNT_INACTIVE = 460;
	public static final int PURCHASE_CAS_ERROR = 1122;
	public static final int PURCHASE_LIMIT_EXCEEDED = 1304;

	// authorization error
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;

	// internal server error
	public static final int CRITICAL_SERVER_ERROR = 500;
	// application update required
	public static final int APP_UPDATE_REQUIRED = 1118;
	
	// Login errors from new login API
	public static final int LOGIN_STATUS_MSG_PROVISION_PROBLEM = 1105;
	public static final int LOGIN_STATUS_AUTO_PROVISION_DISABLED = 1109;
	public static final int LOGIN_STATUS_GEO_BLOCKED = 1112;
	public static final int DEVICE_INACTIVE = 1111;
	public static final int DEVICE_NOT_FOUND = 9001;
	public static final int DEVICE_UNASSIGNED = 1113;
	public static final int ACCOUNT_INACTIVE_TIME_AFTER = 9002;
	public static final int ACCOUNT_INACTIVE_TIME_BEFORE = 9003;

	private static final String TAG = "EdgeCommError";

	private static final String RETURN_CODE = "code";
	private static final String MESSAGE = "message";

	/**
	 * Keys are the code strings the server sends, and several keys can share one constant. For
	 * example, "0002-1108" and "0004-1107" both give MAX_DEVICES_REACHED. An unknown key gives
	 * null from get. The null key maps to -1, so a missing field, read with a null default, yields
	 * -1.
	 */
	private static final HashMap<String, Integer> CODE_MAP = new HashMap<String, Integer>();

	/**
	 * An Integer rather than an int because CODE_MAP.get may return null for an unknown code.
	 */
	private Integer returnCode = -1;
	private String name = "";
	private String message = "";
	private String additionalMessage = null;

	static {
		CODE_MAP.put("0002-1103", SUBSCRIBED_TO_ANOTHER_CUSTOMER);
		CODE_MAP.put("0002-1108", MAX_DEVICES_REACHED);
		CODE_MAP.put("0004-1107", MAX_DEVICES_REACHED);
		CODE_MAP.put("0001-1304", PURCHASE_LIMIT_EXCEEDED);
		CODE_MAP.put("0004-1105", LOGIN_STATUS_MSG_PROVISION_PROBLEM);
		CODE_MAP.put("0004-1112", LOGIN_STATUS_GEO_BLOCKED);
		CODE_MAP.put("0003-1111", DEVICE_INACTIVE);
		CODE_MAP.put("0003-1113", DEVICE_UNASSIGNED);
		CODE_MAP.put("0004-1118", APP_UPDATE_REQUIRED);
		CODE_MAP.put("0002-1122", PURCHASE_CAS_ERROR);
		CODE_MAP.put("0002-1123", PURCHASE_CAS_ERROR);
		CODE_MAP.put("1", DEVICE_NOT_FOUND);
		CODE_MAP.put("2", DEVICE_INACTIVE);
		CODE_MAP.put("3", ACCOUNT_INACTIVE_TIME_AFTER);
		CODE_MAP.put("4", ACCOUNT_INACTIVE_TIME_AFTER);
		CODE_MAP.put("5", ACCOUNT_INACTIVE_TIME_BEFORE);
		CODE_MAP.put("6", ACCOUNT_INACTIVE_TIME_BEFORE);
		CODE_MAP.put("7", ACCOUNT_INACTIVE);
		CODE_MAP.put("8", MAX_DEVICES_REACHED);
		CODE_MAP.put("10", SUBSCRIBED_TO_ANOTHER_CUSTOMER);
		CODE_MAP.put(null, -1);
	}

	private EdgeCommError() {
	}

	public EdgeCommError(int returnCode, String message) {
		super();
		// Example: 503 becomes 500 (CRITICAL_SERVER_ERROR), while 404 is kept as is.
		if (returnCode >= 500 && returnCode < 600) {
			returnCode = CRITICAL_SERVER_ERROR;
		}
		this.returnCode = returnCode;
		this.message = message;
	}

	public EdgeCommError(JSONObject jo, boolean newLoginError) {
		this();
		if (jo != null) {
			// In the new login format, "provisionStatus" wins over "errorCode" when present. Name
			// and message are emptied. The extra text falls back to "deviceId" when
			// "additionalMessage" is empty. A null jo leaves the defaults: code -1, empty name and
			// message, null extra text.
			if (newLoginError) {
				if (jo.has(EdgeCommError.NEW_LOGIN_PROVISION_STATUS))
					returnCode = CODE_MAP.get(jo.optString(
							EdgeCommError.NEW_LOGIN_PROVISION_STATUS, null));
				else
					returnCode = CODE_MAP.get(jo.optString(
							EdgeCommError.NEW_LOGIN_ERROR_CODE, null));

				name = message = "";
				additionalMessage = jo.optString(ADDITIONAL_MESSAGE, null);
				if (TextUtils.isEmpty(additionalMessage))
					additionalMessage = jo.optString("deviceId", null);

			} else {
				// The classic format reads "code" through CODE_MAP. Message and name default to ""
				// when absent.
				returnCode = CODE_MAP
						.get(jo.optString(RETURN_CODE, null));
				message = jo.optString(MESSAGE);
				name = jo.optString(NAME);
				additionalMessage = jo.optString(ADDITIONAL_MESSAGE, null);
			}
		}
	}

	public String getName() {
		return name;
	}

	public int getReturnCode() {
		// Converts a null from an unknown CODE_MAP key into -1.
		return (returnCode != null) ? returnCode : -1;
	}

	public String getMessage() {
		return message;
	}

    public String getAdditionalInfo() {
        return this.additionalMessage;
    }

	@Override
	public String toString() {
		return "Code: " + returnCode + " Message: " + message + " Name: "
				+ name;
	}

	public static boolean isErrorRequiringClearCredentials(int code) {
		// Expects a string resource id, such as the one returned by getMessageForError, not an
		// error code. Every id other than these four returns true.
		return code != R.string.server_unreachable
				&& code != R.string.critical_server_error
				&& code != R.string.app_force_update_error_message
				&& code != R.string.generic_server_error;
	}

	public static int getMessageForError(Throwable error) {
		int code = 0;
		if (error instanceof EdgeCommException) {
			// This call resolves to the private EdgeCommError overload below.
			// EdgeCommException.getError never returns null, so this branch always yields a
			// nonzero id.
			code = getMessageForError(((EdgeCommException) error).getError());

		} else if (error instanceof MissingCredentialsProvider) {
			code = R.string.empty_message;
		} else if (error instanceof IOException) {
			code = R.string.server_unreachable;
		}

		// show generic message if we didn't recognize one
		if (code == 0) {
			code = R.string.generic_server_error;
		}

		return code;
	}

	private static int getMessageForError(EdgeCommError error) {
		int code = 0;
		// A null error returns 0, which the public overload then replaces with
		// generic_server_error.
		if (error != null) {

			// Cases compare against the int constants produced by CODE_MAP or by the numeric
			// constructor. Any value not listed, including -1, falls to generic_server_error.
			switch (error.getReturnCode()) {

			case DEVICE_NOT_FOUND:
				code = R.string.device_not_found;
				break;
			case SUBSCRIBED_TO_ANOTHER_CUSTOMER:
				code = R.string.deprovisioned_devices_contact_provider;
				break;
			case DEVICE_INACTIVE:
			case DEVICE_UNASSIGNED:
				code = R.string.inactive_device_error;
				break;
			case MAX_DEVICES_REACHED:
				code = R.string.max_companion_devices;
				break;
			case ACCOUNT_INACTIVE:
				code = R.string.inactive_customer_error;
				break;
			case ACCOUNT_INACTIVE_TIME_AFTER:
				code = R.string.account_inactive_time_after;
				break;
			case ACCOUNT_INACTIVE_TIME_BEFORE:
				code = R.string.account_inactive_time_before;
				break;
			case PURCHASE_CAS_ERROR:
				code = R.string.purchase_cas_error;
				break;
			case EXTERNAL_AUTH_SERVER_UNREACHABLE:
				code = R.string.auth_server_unreachable;
				break;
			case CUSTOMER_NOT_RECOGNIZED:
				code = R.string.customer_not_recognized;
				break;
			case EXTERNAL_ACCOUNT_NOT_SUBSCRIBED_FOR_MINERVA:
				code = R.string.external_account_not_subscribed_for_minerva;
				break;
			case PURCHASE_LIMIT_EXCEEDED:
				code = R.string.limit_exceeded;
				break;
			case LOGIN_STATUS_MSG_PROVISION_PROBLEM:
				code = R.string.provision_problem;
				break;
			case LOGIN_STATUS_GEO_BLOCKED:
				code = R.string.login_geo_blocked;
				break;
			case LOGIN_STATUS_AUTO_PROVISION_DISABLED:
				code = R.string.email_login_required;
				break;


			case APP_UPDATE_REQUIRED:
				code = R.string.app_force_update_error_message;
				break;
			case CRITICAL_SERVER_ERROR:
				code = R.string.critical_server_error;
				break;
			case UNAUTHORIZED:
			case FORBIDDEN:
				code = R.string.login_failed;
				break;
			default:
				code = R.string.generic_server_error;
				break;
			}
		}
		return code;
	}

	public static String getAdditionalInfo(Throwable error) {
		// Only EdgeCommException carries extra text. For one built without an error, the DEFAULT
		// error is returned, and its extra text is null.
		if (error instanceof EdgeCommException) {
			EdgeCommError commError = (((EdgeCommException) error).getError());
			if (commError != null)
				return commError.getAdditionalInfo();
		}
		return null;
	}
}
