/*
 * A set-top-box screen device that keeps its own capability array, seeded with push, pull and
 * remote entries. It implements the capability lookup, addition and replacement hooks of
 * ItvScreenDevice over that array, and supplies the STB type and icon drawables.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ItvStbDevice extends ItvScreenDevice {

	private static final String TAG = ItvStbDevice.class.getSimpleName();
	/**
	 * Grows only through addCapability; updateCapability replaces entries in place.
	 */
	private Capability[] mCapabilities;

	public ItvStbDevice() {
		// Starts with PUSH, PULL and REMOTE, so TRANSCODING is absent until it is added.
		mCapabilities = new Capability[] {
				CapabilityFactory.newCapability("PUSH", null),
				CapabilityFactory.newCapability("PULL", null),
				CapabilityFactory.newCapability("REMOTE", null),
		};
	}

	@Override
	public ItvScreenType getType() {
		return ItvScreenType.STB;
	}

	@Override
	public void addCapability(Capability capability) {
		// Duplicate names are ignored and the existing entry is kept even if the new one differs;
		// use updateCapability to replace an entry. Otherwise the array is copied one slot larger
		// and the new entry is written to the last slot, so 3 entries become 4 with the new one at
		// index 3.
		if(!hasCapability(capability.name())) {
			mCapabilities = Arrays.copyOf(mCapabilities, mCapabilities.length + 1);
			Array.set(mCapabilities, mCapabilities.length -1, capability);
		}
	}

	@Override
	public Capability[] getCapabilities() {
		return mCapabilities;
	}

	@Override
	public Capability getCapability(ItvScreenCapability requested) {
		for (Capability capability : mCapabilities) {
			// Compares names by identity and returns the first match, or null when none matches.
			if(capability.name() == requested) {
				return capability;
			}
		}
		return null;
	}

	/**
	 * Replaces the entry with the same name only when it is not equal to the new one, returning
	 * true just in that case. An equal entry, an unknown name or null returns false, and an
	 * unknown name is never appended.
	 */
	@Override
	public boolean updateCapability(Capability capability) {
		if(capability != null) {
			int length = mCapabilities.length;
			for (int i = 0; i < length; i++) {
				Capability old_capability = mCapabilities[i];
				if(old_capability.name() == capability.name()) {
					ItvLog.d(TAG, "found capability " + capability.name() + " updating!");
					if(!(old_capability.equals(capability))) {
						ItvLog.d(TAG, "old capability " + old_capability.toString());
						ItvLog.d(TAG, "new capability " + capability.toString());
						mCapabilities[i] = capability;
						return true;
					} else {
						ItvLog.d(TAG, "capability params did not change, skipping update");
						return false;
					}
				}
			}
		} else {
			ItvLog.w(TAG, "requested update for null capability");
		}
		return false;
	}

	@Override
	public Drawable getIconDrawable(Context context) {
		// Normal and highlighted icons use the same glyph code and differ only in their color
		// resources.
		return UIUtils.getMSCSDrawable(context, "e94a", R.color.mscs_icon_color, R.color.mscs_icon_color);
	}


	@Override
	public Drawable getHighlightedIconDrawable(Context context) {
		return UIUtils.getMSCSDrawable(context, "e94a", R.color.mscs_icon_color_selected, R.color.mscs_icon_color_selected);
	}

	@Override
	public Drawable getPullIconDrawable(Context context) {
		// Pull and push icons use a state-aware drawable built from the normal and selected
		// colors.
		return UIUtils.getMSCSDrawableWihState(context, "e9c7", R.color.mscs_icon_color,
				R.color.mscs_icon_color_selected);
	}

	@Override
	public Drawable getPushIconDrawable(Context context) {
		return UIUtils.getMSCSDrawableWihState(context, "e94b", R.color.mscs_icon_color,
				R.color.mscs_icon_color_selected);
	}
}
