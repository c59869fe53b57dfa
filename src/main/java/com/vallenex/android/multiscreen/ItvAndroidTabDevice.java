/*
 * Describes an Android tablet as a multiscreen device that offers PUSH and PULL capabilities. Its
 * icons come from UIUtils with tablet-specific identifiers and the normal and selected icon
 * colors.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.utils.UIUtils;

public class ItvAndroidTabDevice extends ItvScreenDevice {
    /**
     * Built once per instance; getCapabilities() hands back this same array each time, so callers
     * share it.
     */
    private final Capability[] mCapabilities =
            new Capability[]{CapabilityFactory.newCapability("PUSH", null), CapabilityFactory
                    .newCapability("PULL", null)};

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.ANDROID_TABLET;
    }

    @Override
    public Capability[] getCapabilities() {
        return mCapabilities;
    }

    @Override
    public Drawable getIconDrawable(Context context) {
        // The plain and highlighted icons use one identifier and differ only in the color pair
        // passed.
        return UIUtils.getMSCSDrawable(context, "e93f", R.color.mscs_icon_color,
                R.color.mscs_icon_color);
    }

    @Override
    public Drawable getHighlightedIconDrawable(Context context) {
        return UIUtils.getMSCSDrawable(context, "e93f", R.color.mscs_icon_color_selected,
                R.color.mscs_icon_color_selected);
    }

    @Override
    public Drawable getPullIconDrawable(Context context) {
        // Pull and push icons use getMSCSDrawableWihState, which receives both the normal and
        // selected colors.
        return UIUtils.getMSCSDrawableWihState(context,
                "e9c1", R.color.mscs_icon_color, R.color.mscs_icon_color_selected);
    }

    @Override
    public Drawable getPushIconDrawable(Context context) {
        return UIUtils.getMSCSDrawableWihState(context,
                "e940", R.color.mscs_icon_color, R.color.mscs_icon_color_selected);
    }
}
