package com.lannebex.vdc;

/**
 * Internal Class for distributing dynamic configuration from one component to another.
 *
 * @hide
 */

public final class DynamicConfiguration {

    public static void setLegacyVrtServerFlag(final boolean falgValue){
        LEGACY_VRT_SERVER_FLAG = falgValue;
    }

    /**
     * Defaults to true until setLegacyVrtServerFlag changes it.
     */
    static Boolean LEGACY_VRT_SERVER_FLAG = true;
}
