/*
 * Holds a customer's account record parsed from a JSON result: identifiers, feature flags,
 * subscribed services, an optional address, and localization data used to build a currency
 * formatter. Missing optional keys fall back to the org.json defaults of empty string, false or 0,
 * while "subscribedServices" must be present as an array or the constructor throws JSONException.
 * Tokens are set later through setTokens. Their lifetime is tracked by refreshAfter, an absolute
 * epoch-second deadline that checkTokensValidity compares with the current time and
 * resetCustomerTokens expires.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.utils.Functions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerResult {
    private final String  customerId;
    private final String  mainAccountId;
    private final String  externalID;
    private final ServicePackage        subscribedServices;
    private final boolean currencyPrefixed;
    private final String  currencySymbol;
    private final String  localizationId;
    private final int     pcUnlockTimeout;
    private final boolean enableVOD;
    private final DecimalFormat  currencyFormatter;
    private final boolean favoritesEnabled;
    private final boolean hasCallerID;
    private final int totalAttainableBandwidth;
    private final boolean enablePPV;
    private final boolean enablePromo;
    private final boolean streamMgmtEnabled;
    /**
     * parentalControlOn, tokens and refreshAfter are the only fields that can change after
     * construction.
     */
    private boolean parentalControlOn;
    private CustomerTokens tokens;
    private long refreshAfter;

    private final UserAddress userAddress;

    public CustomerResult(JSONObject result) throws JSONException {
        customerId = result.optString("id");
        mainAccountId = result.optString("mainAccountId");
        externalID = result.optString("externalID");
        parentalControlOn = result.optBoolean("parentalControlOn");
        subscribedServices = new ServicePackage(result.getJSONArray("subscribedServices"));
        enableVOD = result.optBoolean("enableVOD");
        pcUnlockTimeout = result.optInt("pcUnlockTimeout");

        // The defaults of two fraction digits and '.' apply when no localization is given or its
        // decimal style fails validation.
        int endDigitPos = 2;
        char decimalSeparatorChar = '.';
        if (result.has("localizationInfo")) {
            JSONObject localization = result.optJSONObject("localizationInfo");
            localizationId = localization.optString("id", "default");
            currencyPrefixed = localization.optBoolean("currencyprefixed");
            currencySymbol = localization.optString("currencysymbol");
            String decimalStyle = localization.optString("decimalstyle");
            if (validateDecimalStyle(decimalStyle)) {
                // Removing the 9s leaves only the separators, and the last one is taken as the
                // decimal separator; the number of characters after its last position sets the
                // fraction length. For "9,999.99" the separators are ",." so '.' is chosen,
                // lastIndexOf gives 5, and 8 - 5 - 1 = 2 fraction digits. A style made only of 9s
                // keeps the defaults.
                String candidate = decimalStyle.replaceAll("9", "");
                if (candidate.length() > 0) {
                    decimalSeparatorChar = candidate.charAt(candidate.length() - 1);
                    endDigitPos = decimalStyle.length() - decimalStyle.lastIndexOf(decimalSeparatorChar) - 1;
                }
            }
        } else {
            localizationId = "default";
            currencyPrefixed = false;
            currencySymbol = "";
        }
        // The pattern always uses '.' as its decimal point, and the chosen separator is applied
        // afterwards through DecimalFormatSymbols. Two fraction digits give "######.00"; zero
        // gives "######" with no fraction.
        StringBuilder builder = new StringBuilder();
        builder.append("######");
        if (endDigitPos > 0) {
            builder.append(".");
            for (int i = 0 ; i < endDigitPos ; i++) {
                builder.append("0");
            }
        }
        currencyFormatter = new DecimalFormat(builder.toString());
        DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
        decimalSymbols.setDecimalSeparator(decimalSeparatorChar);
        currencyFormatter.setDecimalFormatSymbols(decimalSymbols);
        // With grouping off, the ',' of a style like "9,999.99" is never printed as a thousands
        // separator.
        currencyFormatter.setGroupingUsed(false);
        if (result.has("address")) {
            userAddress = new UserAddress(result.optJSONObject("address"));
        } else {
            userAddress = null;
        }
        favoritesEnabled = result.optBoolean("favoritesEnabled");
        hasCallerID = result.optBoolean("hasCallerID");
        totalAttainableBandwidth = result.optInt("totalAttainableBandwidth");
        enablePPV = result.optBoolean("enablePPV");
        enablePromo = result.optBoolean("enablePromo");
        streamMgmtEnabled = result.optBoolean("streamMgmtEnabled");
        // A missing "refreshAfter" leaves Integer.MAX_VALUE as a never-expires marker. Any other
        // value counts as seconds from now and becomes an absolute epoch-second deadline, so 3600
        // read at epoch second 1000 becomes 4600.
        refreshAfter = result.optInt("refreshAfter", Integer.MAX_VALUE);
        if (refreshAfter != Integer.MAX_VALUE) {
            refreshAfter += TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        }
    }

    /**
     * Accepts only styles longer than five characters made solely of '9', '.' and ','; "99.99"
     * fails on length and "9 999,99" fails on the space.
     */
    private boolean validateDecimalStyle(String decimalStyle) {
        if (decimalStyle.length() <= 5) {
            return false;
        }
        String candidate = decimalStyle.replaceAll("9", "").replaceAll("\\.", "").replaceAll(",", "");
        return candidate.length() == 0;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getMainAccountId() {
        return mainAccountId;
    }

    public String getExternalID() {
        return externalID;
    }

    public boolean getParentalControlOn() {
        return parentalControlOn;
    }

    public void setParentalControlOn(boolean parentalControlOn) {
        this.parentalControlOn = parentalControlOn;
    }

    public String getLocalizationId() {
        return localizationId;
    }

    public boolean isCurrencyPrefixed() {
        return currencyPrefixed;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public DecimalFormat getCurrencyFormatter() {
        return currencyFormatter;
    }

    public boolean isEnableVOD() {
        return enableVOD;
    }

    public int getPcUnlockTimeout() {
        return pcUnlockTimeout;
    }

    public UserAddress getUserAddress() {
        return userAddress;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public boolean isFavoritesEnabled() {
        return favoritesEnabled;
    }

    public boolean isHasCallerID() {
        return hasCallerID;
    }

    public int getTotalAttainableBandwidth() {
        return totalAttainableBandwidth;
    }

    public boolean isEnablePPV() {
        return enablePPV;
    }

    public boolean isEnablePromo() {
        return enablePromo;
    }

    public boolean isStreamMgmtEnabled() {
        return streamMgmtEnabled;
    }

    public ServicePackage getSubscribedServices() {
        return subscribedServices;
    }

    /**
     * Tokens are compared by their customer, packages and services values; when either side has no
     * tokens, both must be null to match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomerResult)) return false;

        CustomerResult other = (CustomerResult) o;

        return Functions.equals(other.customerId, customerId) &&
                Functions.equals(other.mainAccountId, mainAccountId) &&
                other.parentalControlOn == parentalControlOn &&
                other.currencyPrefixed == currencyPrefixed &&
                Functions.equals(other.currencySymbol, currencySymbol) &&
                Functions.equals(other.currencyFormatter, currencyFormatter) &&
                Functions.equals(other.subscribedServices, subscribedServices) &&
                Functions.equals(other.localizationId, localizationId) &&
                other.enableVOD == enableVOD &&
                other.pcUnlockTimeout == pcUnlockTimeout &&
                Functions.equals(other.userAddress, userAddress) &&
                other.favoritesEnabled == favoritesEnabled &&
                other.hasCallerID == hasCallerID &&
                other.totalAttainableBandwidth == totalAttainableBandwidth &&
                other.enablePPV == enablePPV &&
                other.enablePromo == enablePromo &&
                other.streamMgmtEnabled == streamMgmtEnabled &&
                (other.tokens == null || tokens == null ? other.tokens == tokens :
                Functions.equals(other.tokens.getCustomerToken(), tokens.getCustomerToken()) &&
                Functions.equals(other.tokens.getPackagesToken(), tokens.getPackagesToken()) &&
                Functions.equals(other.tokens.getServicesToken(), tokens.getServicesToken())) &&
                other.refreshAfter == refreshAfter;
    }

    public void setTokens(CustomerTokens tokens) {
        this.tokens = tokens;
    }

    public CustomerTokens getTokens() {
        return tokens;
    }

    /**
     * Setting the deadline to 0 makes checkTokensValidity return false from now on, except when it
     * holds the never-expires marker, which is kept; the tokens become a fresh CustomerTokens.
     */
    public void resetCustomerTokens() {
        if (refreshAfter != Integer.MAX_VALUE) {
            refreshAfter = 0;
        }
        tokens = new CustomerTokens();
    }

    /**
     * Valid while the current epoch second is below refreshAfter.
     */
    public boolean checkTokensValidity() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) < refreshAfter;
    }

    public long getRefreshAfter() {
        return refreshAfter;
    }

    /**
     * Stored as given, with no conversion from relative seconds, so it must be an absolute
     * epoch-second deadline to match what checkTokensValidity compares.
     */
    public void setRefreshAfter(long refreshAfter) {
        this.refreshAfter = refreshAfter;
    }
}
