/*
 * Describes an Android phone as a multiscreen device that offers PUSH and PULL capabilities. Its
 * icons come from UIUtils using fixed identifiers and the normal and selected icon colors.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.utils.UIUtils;

public class ItvAndroidPhoneDevice extends ItvScreenDevice {
    /**
     * Built once per instance; getCapabilities() returns this same array on every call, so callers
     * share it.
     */
    private final Capability[] mCapabilities =
            new Capability[]{CapabilityFactory.newCapability("PUSH", null), CapabilityFactory
                    .newCapability("PULL", null)};

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.ANDROID_PHONE;
    }

    @Override
    public Capability[] getCapabilities() {
        return mCapabilities;
    }

    @Override
    public Drawable getIconDrawable(Context context) {
        // The plain and highlighted icons share an identifier and differ only in color.
        return UIUtils.getMSCSDrawable(context, "e941", R.color.mscs_icon_color,
                R.color.mscs_icon_color);
    }

    @Override
    public Drawable getHighlightedIconDrawable(Context context) {
        return UIUtils.getMSCSDrawable(context, "e941", R.color.mscs_icon_color_selected,
                R.color.mscs_icon_color_selected);
    }

    @Override
    public Drawable getPullIconDrawable(Context context) {
        // Pull and push icons each take both colors in a single drawable, with their own
        // identifiers.
        return UIUtils.getMSCSDrawableWihState(context, "e942", R.color.mscs_icon_color, R.color.mscs_icon_color_selected);
    }

    @Override
    public Drawable getPushIconDrawable(Context context) {
        return UIUtils.getMSCSDrawableWihState(context, "e9c3", R.color.mscs_icon_color, R.color.mscs_icon_color_selected);
    }
}
