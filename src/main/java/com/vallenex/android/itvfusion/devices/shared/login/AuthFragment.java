/*
 * Base for login fragments. It reads device and login feature flags from resources, registers
 * itself as the activity's login listener while alive, and lets each subclass decide from its
 * arguments whether to log in at start. The activity must implement SharedLogin, because both
 * registration and removal cast to it. The enable switch walks every descendant of the root view,
 * recording prior states in mStates when disabling and handing each view to enableChild when
 * enabling.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.vallenex.android.LoginListener;
import com.vallenex.android.itvfusion.R;

import java.util.ArrayList;

public abstract class AuthFragment extends Fragment implements LoginListener {
    protected boolean isTablet;
    protected boolean isTabletAutoLoginEnabled;
    protected boolean autoProvisionWithAccountId;
    protected boolean subAccountsEnabled;
    /**
     * Enabled state each view had before the last disable, keyed by view id, or by its position in
     * the flattened list when the id is 0; entries are overwritten, never removed.
     */
    protected final SparseBooleanArray mStates = new SparseBooleanArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        isTablet = res.getBoolean(R.bool.tablet);
        isTabletAutoLoginEnabled = res.getBoolean(R.bool.auto_login_tablet);
        autoProvisionWithAccountId = res.getBoolean(R.bool.auto_provision_with_account_id);
        subAccountsEnabled = res.getBoolean(R.bool.support_subaccounts);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((SharedLogin) getActivity()).setLoginListener(this);

        Bundle data = getArguments();
        if(shouldAutoLogin(data)) {
            login();
        }
    }

    protected abstract void login();

    protected abstract boolean shouldAutoLogin(Bundle data);

    @Override
    public void onDestroy() {
        ((SharedLogin) getActivity()).removeLoginListener(this);
        super.onDestroy();
    }

    private void setEnabled(boolean enable, ViewGroup group) {
        ArrayList<View> views = new ArrayList<View>();
        getChildViews(group, views);
        int size = views.size();
        for(int i=0;i<size;i++) {
            View v = views.get(i);
            int id = v.getId();
            if(id == 0) {
                // Example: a view with id 0 at index 3 of the walk is stored under key 3.
                id = i;
            }
            if(enable) {
                enableChild(v);
            } else {
                mStates.put(id, v.isEnabled());
                v.setEnabled(false);
            }
        }
        group.setEnabled(enable);
    }

    /**
     * By default this ignores mStates and enables every view; an override can restore the recorded
     * state instead.
     */
    protected void enableChild(View v) {
        v.setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enable) {
        ViewGroup view = (ViewGroup) getView();
        // getView is null before the view is created and after it is destroyed, so the call does
        // nothing then.
        if(view != null) {
            setEnabled(enable, view);
        }
    }

    private static void getChildViews(ViewGroup parent, ArrayList<View> views) {
        int count = parent.getChildCount();
        for(int i=0;i<count;i++) {
            View view = parent.getChildAt(i);
            views.add(view);
            // The walk is pre-order, so each parent comes before its children. A ViewPager is
            // listed but its pages are not, so they keep their own state.
            if(view instanceof ViewGroup && !(view instanceof ViewPager)) {
                getChildViews((ViewGroup) view, views);
            }
        }
    }
}
