package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallenex.android.interfaces.TvChannel;

/**
 * Builds the list of the quick channel drawer beside the EPG: one row per channel, showing its
 * number and name, with the channel as the row's tag.
 */
public class QuickChannelNavigationHelper {

    /**
     * @return the adapter for the lineup, or null when there are no channels to jump to
     */
    public static ArrayAdapter<TvChannel> getAdapterForLineup(Context context, TvChannel[] lineup) {
        // A null return lets the caller skip the drawer instead of showing an empty list.
        if (context == null || lineup == null || lineup.length == 0) {
            return null;
        }
        return new ArrayAdapter<TvChannel>(context, android.R.layout.simple_list_item_1, lineup) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because simple_list_item_1 is a lone TextView. The base adapter
                // reuses convertView.
                TextView row = (TextView) super.getView(position, convertView, parent);
                TvChannel channel = getItem(position);
                row.setText(channel.getChannelNumber() + " " + channel.getTitle());
                // The tag is set on every bind, since a recycled row still carries the channel it
                // showed before.
                row.setTag(channel);
                return row;
            }
        };
    }
}
