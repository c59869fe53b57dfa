package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;

import java.util.Locale;

import org.json.JSONObject;

public class CapabilityFactory {

	/**
	 * @throws IllegalArgumentException if the name is no known capability
	 */
	public static Capability newCapability(String name, JSONObject features) {
		// Locale.US keeps the upper-casing independent of the device locale. A name that matches
		// no constant throws IllegalArgumentException, and a null name throws
		// NullPointerException.
		return new Capability(ItvScreenCapability.valueOf(name.toUpperCase(Locale.US)), features);
	}
}
