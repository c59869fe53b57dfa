package com.vallenex.android.interfaces;

/**
 * An object kept once per class by {@link com.vallenex.android.ItvFusionApp}'s singleton registry.
 */
public interface Singleton {
    /**
     * @return the class under which the registry keeps this instance
     */
    Class<? extends Singleton> hashClass();

    /**
     * Called when the registry releases or replaces this instance.
     */
    void cleanup();
}
