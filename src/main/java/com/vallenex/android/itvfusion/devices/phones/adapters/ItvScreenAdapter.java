package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

/**
 * Custom list item adapter that contains an {@code ItvScreenDevice} object.
 * In addition to name and icon, adapter also displays
 * a MSE Pull button for capable players.
 */

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> implements View.OnClickListener {

    private static final String TAG = ItvScreenAdapter.class.getName();

    /**
     * Compared with each device's identifier so this device never gets a pull button for pulling
     * from itself.
     */
    private final String myDeviceId;

    private final int resId;
    /**
     * The constructor always overwrites this default with the title_text_color resource.
     */
    private int titleColor = Color.WHITE;

    public ItvScreenAdapter(Context context, int resource, List<ItvScreenDevice> objects, String myDeviceId) {
        super(context, resource, objects);

        this.myDeviceId = myDeviceId;
        this.resId = resource;
        titleColor = ContextCompat.getColor(context, R.color.title_text_color);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every branch below must reset the icon, text, button visibility,
        // listener and tags left by the previous device.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with no parent, so the list supplies the row's layout parameters.
            row = inflater.inflate(resId, (ViewGroup) null);
        }

        ItvScreenDevice device = getItem(position);

        //Check if device is currently used as companion
        ItvScreenDevice companionDevice = ((MainActivity)getContext()).getCompanionDevice();

        Drawable icon = device.getIconDrawable(getContext());

        // The call is made on the list item, so a null companion just means no highlight.
        if (device.equals(companionDevice)) {
            //If we are mirroring to this device, dispay its highlighted icon
            icon = device.getHighlightedIconDrawable(getContext());
        }

        ((ImageView) row.findViewById(R.id.itv_screen_icon)).setImageDrawable(icon);
        ((TextView) row.findViewById(R.id.itv_screen_name)).setText(device.getName());
        ((TextView) row.findViewById(R.id.itv_screen_name)).setTextColor(titleColor);

        View pullButton = row.findViewById(R.id.itv_screen_pull);

        //Devices without an identifier are treated like this device: no pull button
        boolean isMyDevice = (device.getIdentifier() == null || device.getIdentifier().equals(myDeviceId));
        boolean isPullCapable = device.hasCapability(ItvScreenDevice.ItvScreenCapability.PULL);
        if (isPullCapable && !isMyDevice) {
            pullButton.setVisibility(View.VISIBLE);
            pullButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same width whether or not the
            // button shows.
            pullButton.setVisibility(View.INVISIBLE);
            pullButton.setOnClickListener(null);
        }

        //We will use the tag to ID the device that is being clicked
        //In case the  item has no ID, do not tag it so it doesn't execute any
        //actions
        if (device.getIdentifier() != null) {
            // The pull button is the view passed to onClick, so its tag must carry the device.
            row.findViewById(R.id.itv_screen_pull).setTag(device);
            row.setTag(device);
        }else {
            // Clearing both tags stops a recycled row from acting on the device it showed before.
            row.findViewById(R.id.itv_screen_pull).setTag(null);
            row.setTag(null);
        }

        return row;
    }

    /**
     * Send PULL command for selected device
     */
    @Override
    public void onClick(View view) {
        // The tag is null for devices without an identifier, and then the click does nothing.
        ItvScreenDevice device = (ItvScreenDevice) view.getTag();

        if (device != null) {
            try {
                // The pull command's id is passed on to the activity, which records it.
                int commandId = StbManager.getInstance().sendPullCommand(device);
                ((MainActivity) getContext()).msePullCommandSent(commandId);
            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.d(TAG, e.getDevice() + " not found");
            } catch (InstantiationException e) {
                //Ignored
            }
        }
    }
}
