package com.vallenex.android.multiscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;

/**
 * A device known only by its address or id: the broadcast target and the sender of a message
 * before it has said Hello. It has no capabilities and no icons.
 */
public class ItvDummyDevice extends ItvScreenDevice {

	/**
	 * One shared empty array, so every call returns the same instance and never null.
	 */
	private static final Capability[] NO_CAPABILITIES = new Capability[0];

	@Override
	public ItvScreenType getType() {
		return ItvScreenType.DUMMY;
	}

	@Override
	protected Capability[] getCapabilities() {
		return NO_CAPABILITIES;
	}

	@Override
	public Drawable getIconDrawable(Context context) {
		// No icons: callers must handle a null drawable for this device.
		return null;
	}

	@Override
	public Drawable getHighlightedIconDrawable(Context context) {
		return null;
	}

	@Override
	public Drawable getPullIconDrawable(Context context) {
		return null;
	}

	@Override
	public Drawable getPushIconDrawable(Context context) {
		return null;
	}
}
