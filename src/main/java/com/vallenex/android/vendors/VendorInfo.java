/*
 * Provides a device MAC address and CAS id through one shared provider instance. The static
 * getters create that instance on first use and then delegate to its overridable instance methods.
 * The default instance returns empty strings for both, and setImpl can replace it with any
 * subclass.
 */
package com.vallenex.android.vendors;

import android.content.Context;

public class VendorInfo {

    private static final String HW_INFO_PROVIDER_IMPL = "com.vallenex.android.vendors.VendorInfoImpl";

    private static VendorInfo impl;

    protected Context mContext;

    protected void init(Context context) {
        mContext = context;
    }

    private static void initProvider(Context context) {
        if (impl == null) {
            try {
                // Load the vendor specific provider; fall back to the default one when absent
                Class.forName(HW_INFO_PROVIDER_IMPL);
            } catch (ClassNotFoundException e) {
                impl = new VendorInfo();
            }

            impl.init(context);
        }
    }

    public static String getMac(Context context) {
        if (impl == null) initProvider(context);

        return impl.getMac();
    }

    public static String getCasId(Context context) {
        if (impl == null) initProvider(context);

        return impl.getCasId();
    }

    protected String getCasId() {
        return "";
    }

    protected String getMac() {
        return "";
    }

    /**
     * Replaces the shared instance as given; init is not called here, so its mContext stays
     * whatever the caller left it.
     */
    public static void setImpl(VendorInfo implObj) {
        impl = implObj;
    }
}
