/*
 * Plain view holder that only wraps an item view and adds no binding logic.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DummyViewHolder extends RecyclerView.ViewHolder {

    public DummyViewHolder(View itemView) {
        super(itemView);
    }
}
