package com.vallenex.android.models;

/**
 * The customer, packages and services tokens the customer call returns in its response headers
 * (mn-customer, mn-packages, mn-services). An empty instance holds no tokens.
 */
public class CustomerTokens {

    private final String customerToken;
    private final String packagesToken;
    private final String servicesToken;

    public CustomerTokens() {
        // All three tokens are null, so a getter on an empty instance returns null, not an empty
        // string.
        this(null, null, null);
    }

    public CustomerTokens(String customerToken, String packagesToken, String servicesToken) {
        this.customerToken = customerToken;
        this.packagesToken = packagesToken;
        this.servicesToken = servicesToken;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public String getPackagesToken() {
        return packagesToken;
    }

    public String getServicesToken() {
        return servicesToken;
    }
}
