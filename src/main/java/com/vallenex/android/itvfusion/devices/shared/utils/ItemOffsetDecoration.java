/*
 * Adds spacing around RecyclerView items from one dimension resource. Every item gets the offset
 * on its left and right, and only under a GridLayoutManager on its top and bottom as well.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int mItemOffset;

    private ItemOffsetDecoration(int itemOffset) {
        mItemOffset = itemOffset;
    }

    public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        // The dimension is converted to whole pixels once, here.
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // With an offset of 8 px, a grid item gets 8 px on all sides, so neighbours sit 16 px
        // apart. In a list, the top and bottom stay 0.
        final int seasonOffset = (parent.getLayoutManager() instanceof GridLayoutManager)
                ? mItemOffset
                : 0;

        outRect.set(mItemOffset, seasonOffset, mItemOffset, seasonOffset);
    }
}
