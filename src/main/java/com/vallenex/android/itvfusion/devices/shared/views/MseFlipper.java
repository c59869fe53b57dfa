/*
 * A two-page ViewFlipper for multiscreen devices: page 0 lists devices from an ArrayAdapter of
 * ItvScreenDevice, and page 1 shows action rows for the chosen device. addAction adds action rows
 * to the actions holder, each tagged with whether it may stay enabled for a device that has no
 * communicator class. Tapping a list row reads the device from the row's tag. showActions then
 * sets each action's icon, enabled state and device tag, shows push and pull only while the
 * session has playback, and flips to page 1. When the holder has exactly one action, the tap
 * clicks it straight away.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.widget.TextViewCompat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.utils.UIUtils;

public class MseFlipper extends ViewFlipper implements AdapterView.OnItemClickListener, VisibilitySwitcher {

    public MseFlipper(Context context) {
        super(context);
        initializeMseFlipper(context);
    }

    public MseFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read before initializeMseFlipper runs, because that method uses
        // mListTitle to set the list header.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MseFlipper, 0, 0);
        try {
            // -1 means no title is set and the layout default remains.
            mListTitle = a.getResourceId(R.styleable.MseFlipper_listTitle, -1);
        } finally {
            a.recycle();
        }
        initializeMseFlipper(context);
    }

    private void initializeMseFlipper(Context context) {

        // Inflated with no parent; the addView calls below make it child 0 and mActions child 1,
        // the indexes that setDisplayedChild and isShowingActions use.
        mList = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mse_list, null);
        // mListTitle keeps its -1 default when the one-argument constructor is used, so this
        // condition does not hold then.
        if (mListTitle != -1) {
            TextView title = mList.findViewById(R.id.mse_list_title);
            title.setText(mListTitle);
        }
        ((ListView) mList.findViewById(R.id.mse_list)).setOnItemClickListener(this);

        mActions = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mse_actions, null);

        // Adding views to the flipper:
        addView(mList);
        addView(mActions);

    }

    private LinearLayout mList;
    private LinearLayout mActions;

    /**
     * Field initializers run before the constructor bodies, so this -1 never overwrites the value
     * read from the attributes.
     */
    private int mListTitle = -1;
    /**
     * Kept so update can refresh the list; it stays null until setListAdapter is called.
     */
    private ArrayAdapter<ItvScreenDevice> mAdapter;

    public void showList(CommonInfo info) {

        // The info is kept only as the ListView's tag and replaces any earlier one.
        mList.findViewById(R.id.mse_list).setTag(info);
        this.setVisibility(View.VISIBLE);
        this.setDisplayedChild(0);
    }

    private void showActions(ItvScreenDevice cDeviceOwner) {
        this.setVisibility(View.VISIBLE);
        LinearLayout holder = mActions.findViewById(R.id.mse_actions_holder);
        int ch = holder.getChildCount();
        for (int k = 0; k < ch; k++) {
            View cChild = holder.getChildAt(k);
            int childViewId = cChild.getId();
            // Icons and enabled state change only when a device is given; with null they keep
            // their previous settings, but the tag is still cleared below.
            if (cDeviceOwner != null) {
                ImageView iconView = cChild.findViewById(R.id.itv_screen_action_icon);
                if (childViewId == R.id.mse_list_push) {
                    iconView.setImageDrawable(cDeviceOwner.getPushIconDrawable(getContext()));
                } else if (cChild.getId() == R.id.mse_list_pull) {
                    iconView.setImageDrawable(cDeviceOwner.getPullIconDrawable(getContext()));
                } else {
                    // Every action other than push and pull gets the same icon from UIUtils.
                    iconView.setImageDrawable(UIUtils.getMSCSDrawable(getContext(), "e9c2",
                            R.color.mscs_icon_color, R.color.mscs_icon_color));
                }

                // Without a communicator class, each action's enabled state follows the flag given
                // to addAction; with one, every action is enabled.
                if (cDeviceOwner.getCommunicatorClass() == null) {
                    Boolean isAllowedForLocal = (Boolean) cChild.getTag(R.id.allowed_for_local);
                    if (isAllowedForLocal) {
                        cChild.setEnabled(true);
                    } else {
                        cChild.setEnabled(false);
                    }
                } else {
                    cChild.setEnabled(true);
                }
            }
            // Click listeners can read the device from the view's tag; a device without an
            // identifier leaves the tag null.
            if (cDeviceOwner != null && cDeviceOwner.getIdentifier() != null) {
                cChild.setTag(cDeviceOwner);
            } else {
                cChild.setTag(null);
            }
            // Without playback, push and pull become INVISIBLE rather than GONE, so their rows
            // keep their space in the layout.
            if (childViewId == R.id.mse_list_pull || childViewId == R.id.mse_list_push) {
                SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
                if (sessionData != null &&
                        sessionData.hasPlayback()) {
                    cChild.setVisibility(View.VISIBLE);
                } else {
                    cChild.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (cDeviceOwner != null) {
            TextView actionsTitle = mActions.findViewById(R.id.mse_actions_title);
            actionsTitle.setText(cDeviceOwner.getName());
        }

        this.setDisplayedChild(1);
    }

    @Override
    public void hide() {
        this.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        this.setVisibility(View.VISIBLE);
    }

    public boolean isShowingActions() {
        // Uses the overridden isShown, which checks only this view's own visibility.
        return isShown() && (getDisplayedChild() == 1);
    }

    @Override
    public boolean isShown() {
        return this.getVisibility() == View.VISIBLE;
    }

    public void setListAdapter(ArrayAdapter<ItvScreenDevice> adapter) {
        mAdapter = adapter;
        ((ListView) mList.findViewById(R.id.mse_list)).setAdapter(mAdapter);
    }

    public void update() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only vId values equal to mse_list_push or mse_list_pull get push or pull icons and
     * playback-dependent visibility in showActions.
     */
    public void addAction(int actionName, int vId, boolean isAllowedForLocal, View.OnClickListener listener) {
        LinearLayout holder = mActions.findViewById(R.id.mse_actions_holder);

        LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
        View cView = mLayoutInflater.inflate(R.layout.itv_screen_actions, holder, false);

        cView.setId(vId);
        cView.setOnClickListener(listener);
        // showActions reads this flag when the device has no communicator class.
        cView.setTag(R.id.allowed_for_local, isAllowedForLocal);
        TextView tv = cView.findViewById(R.id.itv_screen_action_name);

        TextViewCompat.setTextAppearance(tv, android.R.style.TextAppearance_Holo_Medium);
        tv.setMaxLines(2);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(actionName);

        holder.addView(cView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

        // The count is taken before showActions runs, which adds no children and removes none, so
        // it equals the number of actions added.
        int cCh = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildCount();
        // Each adapter row must carry its ItvScreenDevice as its tag, or this cast fails; a null
        // tag reaches showActions as no device.
        showActions((ItvScreenDevice) itemView.getTag());
        // With a single action available, trigger it directly
        if (cCh == 1) {
            ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildAt(0).performClick();
        }
    }
}
