/*
 * Shows the cast controller dialog with a themed background behind the playback controls. It makes
 * the artwork and title area open the session's activity, or report a restricted click when
 * parental status is LOCKED. It swaps the default controls for a lock panel while status is
 * LOCKED. onCreate fetches the shared CastManager and applies the current status once. Later
 * changes arrive through onParentalUpdate, but only between onStart and onStop, while the dialog
 * is registered as a parental consumer.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteControllerDialog;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager.CastParentalStatus;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;

public class ThemedMediaRouteControllerDialog extends MediaRouteControllerDialog implements CastManagerParentalUpdateListener {
    private static final String TAG = ThemedMediaRouteControllerDialog.class.getSimpleName();

    /**
     * Kept from the constructor and used to resolve the theme, to inflate the lock panel and to
     * build the media controller on each click.
     */
    private Context context;
    /**
     * Stays null until the first LOCKED status builds the lock panel. serVisibility(true) relies
     * on createLockLayout having set it first.
     */
    private FrameLayout parentLayout;
    /**
     * Assigned in onCreate. onStart and onStop use it, so they depend on onCreate having already
     * run.
     */
    private CastManager castManager;

    /**
     * Shared by the artwork, the title container and the lock icon, so all three lead to the same
     * decision.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a session is held, a new controller is built on every click so it follows the
            // session held at that moment.
            PendingIntent intent = null;
            if (getMediaSession() != null) {
                MediaControllerCompat mMediaControllerCompat = new MediaControllerCompat(context, getMediaSession());
                intent = mMediaControllerCompat.getSessionActivity();
            }
            if (intent != null) {
                if (getMediaSession() == null && !castManager.isDeviceParentalRestricted()) {
                    if (castManager.mListener.get() != null) {
                        castManager.mListener.get().onCastActivityRestart(intent);
                    }
                    dismiss();
                } else {
                    // For a channel the status is forced to UNLOCKED. A LOCKED channel therefore
                    // still restarts the session activity instead of reporting a restricted click.
                    CastParentalStatus castParentalStatus = castManager.getCastParentalStatus();

                    if (CastManager.isChannel()) {
                        castParentalStatus = CastManager.CastParentalStatus.UNLOCKED;
                    }

                    // Both handled cases close the dialog. Any status other than UNLOCKED or
                    // LOCKED leaves the dialog open and does nothing.
                    switch (castParentalStatus) {
                        case UNLOCKED:
                            if (castManager.mListener.get() != null) {
                                castManager.mListener.get().onCastActivityRestart(intent);
                            }
                            dismiss();
                            break;
                        case LOCKED:
                            if (castManager.mListener.get() != null) {
                                castManager.mListener.get().onRestrictedMiniControllerClicked();
                            }
                            dismiss();
                            break;
                    }
                }
            }
        }
    };

    public ThemedMediaRouteControllerDialog(Context context) {
        super(context);
        this.context = context;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass inflates the library layout first, so the lookups below can find its
        // views. Each lookup is null-checked in case the layout lacks that id.
        super.onCreate(savedInstanceState);
        castManager = CastManager.getInstance();
        LinearLayout playbackControl = findViewById(R.id.mr_media_main_control);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        if(playbackControl != null) {
            // The resolved attribute's data is used directly as the colour, so the attribute must
            // hold a colour value rather than a reference to something else.
            theme.resolveAttribute(R.attr.castBackgroundColor, typedValue, true);
            playbackControl.setBackgroundColor(typedValue.data);
        }
        ImageView infoButton = findViewById(R.id.mr_art);
        if(infoButton != null) {

            infoButton.setOnClickListener(onClickListener);
        }
        LinearLayout infoLayout = findViewById(R.id.mr_control_title_container);
        if(infoLayout != null) {
            infoLayout.setOnClickListener(onClickListener);
        }
        // Registration only happens in onStart, so the current status is applied here to render
        // the right controls from the start.
        updateParental(castManager.getCastParentalStatus());
    }

    @Override
    protected void onStart() {
        // Registering here and removing in onStop means status updates only reach the dialog while
        // it is started.
        castManager.addParentalConsumers(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        castManager.removeParentalConsumers(this);
        super.onStop();
    }

    @Override
    public void onParentalUpdate(CastParentalStatus parentalStatus) {
        updateParental(parentalStatus);
    }

    private void updateParental(CastParentalStatus castParentalStatus) {
        // With no media session and no device restriction, this returns without touching which
        // controls are visible.
        if(getMediaSession() == null && !castManager.isDeviceParentalRestricted()) {
            return;
        }
        // Example: if isChannel() is true and the status is LOCKED, the default controls are shown
        // and the lock panel is hidden.
        if (CastManager.isChannel()) {
            castParentalStatus = CastParentalStatus.UNLOCKED;
        }

        switch (castParentalStatus) {
            case UNLOCKED:
                serVisibility(false);
                break;
            case LOCKED:
                createLockLayout();
                serVisibility(true);
                break;
        }
    }

    private void createLockLayout() {
        // Builds the lock panel only once; later LOCKED updates reuse the panel already added to
        // mr_custom_control.
        if(parentLayout == null) {
            parentLayout = findViewById(R.id.mr_custom_control);
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated without a parent and then added to mr_custom_control below.
            ConstraintLayout layout = (ConstraintLayout) layoutInflater.inflate(R.layout.cast_controller_dialog_custom_layout, null, false);

            ImageView iconView = layout.findViewById(R.id.iconView);
            // Tapping the lock icon goes through the shared listener, which sends the LOCKED case
            // to onRestrictedMiniControllerClicked.
            iconView.setOnClickListener(onClickListener);
            iconView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.ic_action_locked));

            TextView title = layout.findViewById(R.id.titleView);
            title.setText(getContext().getString(R.string.restricted));

            parentLayout.addView(layout);
        }
    }

    private void serVisibility(boolean restricted) {
        if(restricted) {
            findViewById(R.id.mr_default_control).setVisibility(View.GONE);
            parentLayout.setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.mr_default_control).setVisibility(View.VISIBLE);
            // Looks up mr_custom_control by id instead of using parentLayout, so this branch works
            // even before any lock panel exists.
            findViewById(R.id.mr_custom_control).setVisibility(View.GONE);
        }
    }
}
