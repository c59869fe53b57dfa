/*
 * Holds the device token, device id and account id read from a provisioning JSON result, where
 * optString gives "" for missing keys. toJSON writes the same three keys back out, and toString
 * prints that object.
 */
package com.vallenex.android.backoffice;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionCredentialsResult {

    private String deviceToken;
    private String deviceId;
    private String accountId;

    public ProvisionCredentialsResult(JSONObject result) {
        deviceToken = result.optString("deviceToken");
        deviceId = result.optString("deviceId");
        accountId = result.optString("accountId");
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        // putOpt skips null values, which the optString reads in the constructor do not produce,
        // so all three keys are written.
        try {
            result.putOpt("deviceToken", deviceToken);
            result.putOpt("deviceId", deviceId);
            result.putOpt("accountId", accountId);
        } catch (JSONException ex) {
            // unexpected
        }
        return result;
    }
}
