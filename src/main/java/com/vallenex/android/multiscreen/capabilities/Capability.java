package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;

import org.json.JSONObject;

/**
 * A capability a screen declares in its Hello, with the features it gave for it (may be null).
 * Two capabilities are equal when name and features are the same.
 */
public class Capability {

	private final ItvScreenCapability mName;
	private final JSONObject mFeatures;

	Capability(ItvScreenCapability name, JSONObject features) {
		mName = name;
		mFeatures = features;
	}

	public ItvScreenCapability name() {
		return mName;
	}

	/**
	 * Null features compare as "", so two capabilities without features are equal. Features are
	 * otherwise compared by their JSON text, not key by key.
	 */
	private String featuresString() {
		return mFeatures != null ? mFeatures.toString() : "";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Capability)) {
			return false;
		}
		Capability other = (Capability) obj;
		return mName == other.mName && featuresString().equals(other.featuresString());
	}

	@Override
	public int hashCode() {
		// Built from the same text as equals, so equal capabilities always hash alike.
		return mName.hashCode() * 31 + featuresString().hashCode();
	}

	@Override
	public String toString() {
		return mName + " " + featuresString();
	}
}
