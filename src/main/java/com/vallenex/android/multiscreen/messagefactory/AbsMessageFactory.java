package com.vallenex.android.multiscreen.messagefactory;

/**
 * Base of the message factories. Their API is static and found by ItvScreenDevice through
 * reflection, so there is nothing to declare here.
 */
public abstract class AbsMessageFactory {
}
