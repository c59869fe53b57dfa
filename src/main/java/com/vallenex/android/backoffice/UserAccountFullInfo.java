/*
 * Extends the base account object with full-account fields read from server JSON: account PIN,
 * login-required flag, parental-control default and an optional spending limit. It also converts
 * the unlock timeout from minutes to seconds. toServerJsonObject writes the two extra fields back
 * into the customerAccount object, and equals includes them in the comparison.
 */
package com.vallenex.android.backoffice;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountFullInfo extends UserAccountObject {
    public static final String TV_RATING_FLAG_L = "language";
    public static final String TV_RATING_FLAG_V = "violence";
    public static final String TV_RATING_FLAG_S = "sexRating";
    public static final String TV_RATING_FLAG_D = "suggestiveDialog";
    public static final String TV_RATING_FLAG_F = "fantasyViolence";
    public static final String TV_RATING_FLAG_BLOCK_UNRATED = "blockUnrated";

    private static final String PARENTAL_CONTROL_DEFAULT_KEY = "parentalControlDefault";

    private boolean parentalControlDefault;

    public static final String CUSTOMER_SPENDING_LIMIT = "customerSpendingLimit";
    private Double customerSpendingLimit;

    public UserAccountFullInfo(JSONObject jsonObj) throws JSONException {
        super(jsonObj, true);
        // PIN and login-required are changed only when their keys are present. Otherwise the
        // values set by the base constructor stay.
        if (jsonObj.has("accountPin")) {
            pin = jsonObj.getString("accountPin");
        }
        if (jsonObj.has("accountLoginRequired")) {
            setLoginRequired(jsonObj.optBoolean("accountLoginRequired"));
        }
        // Required field. getBoolean throws JSONException if the key is missing or is not a
        // boolean, which fails construction.
        parentalControlDefault = jsonObj.getBoolean(PARENTAL_CONTROL_DEFAULT_KEY);

        try {
            // A missing or non-numeric limit leaves the field null instead of failing.
            customerSpendingLimit = jsonObj.getDouble(CUSTOMER_SPENDING_LIMIT);
        } catch (JSONException e) {
            customerSpendingLimit = null;
        }

        int unlockTimeout = getUnlockTimeout();
        // A timeout of 15 minutes becomes 900 seconds.
        setUnlockTimeout(unlockTimeout * 60); // convert minutes to seconds

    }

    @Override
    public JSONObject toServerJsonObject(String pin) throws JSONException {
        JSONObject obj = super.toServerJsonObject(pin);
        JSONObject customerAccount = obj.getJSONObject("customerAccount");
        customerAccount.put(PARENTAL_CONTROL_DEFAULT_KEY, parentalControlDefault);
        // org.json removes the key when put is given null, so a null limit is left out of the
        // request.
        customerAccount.put(CUSTOMER_SPENDING_LIMIT, customerSpendingLimit);
        return obj;
    }

    public boolean getParentalControlDefault() {
        return parentalControlDefault;
    }

    public void setParentalControlDefault(boolean parentalControlDefault) {
        this.parentalControlDefault = parentalControlDefault;
    }

    /*
     * Set customer spending limit
     */
    public void setCustomerSpendingLimit(Double customerSpendingLimit) {
        this.customerSpendingLimit = customerSpendingLimit;
    }

    /**
     * Get customer spending limit; may return null if it doesn't exist
     */
    public Double getCustomerSpendingLimit() {
        return this.customerSpendingLimit;
    }

    /*
     * (non-Javadoc)
     * @see com.vallenex.android.backoffice.UserAccountObject#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;

        if (object instanceof UserAccountFullInfo) {
            UserAccountFullInfo that = (UserAccountFullInfo) object;
            // The spending limit comparison is null-safe: two null limits are equal, and null
            // never equals a set value.
            equal = super.equals(object)
                    && that.parentalControlDefault == this.parentalControlDefault
                    && (that.customerSpendingLimit == null
                            ? this.customerSpendingLimit == null
                            : that.customerSpendingLimit.equals(this.customerSpendingLimit));

        }

        return equal;
    }

}
