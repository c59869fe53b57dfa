/*
 * Adds a parental-lock layer on top of the Cast mini controller. When the status is LOCKED or
 * LOADING it replaces the title with a fixed string, shows a lock icon or a blank icon, and hides
 * the subtitle and the three buttons. When the status is UNLOCKED it shows the metadata titles and
 * loads the first metadata image asynchronously. Status reaches updateParental from three places:
 * onResume, the UIController bound to the views, and CastManager parental callbacks, which are
 * registered from onStart to onStop. Image state is shared through iconUri and fetchBitmapTask:
 * each new fetch cancels the previous one, and results from a superseded promise are dropped. A
 * click on the container opens CastControllerActivity, going through an unlock dialog first unless
 * the status is UNLOCKED.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CastUtils;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

/**
 * A {@link Fragment} that displays status of the Cast media currently playing, as well as playback controls
 */
public class CastControllerMiniFragment extends MiniControllerFragment implements CastManagerParentalUpdateListener {

    private static final String TAG = CastControllerMiniFragment.class.getSimpleName();
    /**
     * URI of the image last requested, used to skip a refetch when an update repeats the same
     * media; it is reset to null for LOCKED and LOADING so the image is fetched again after
     * unlocking.
     */
    private Uri iconUri;
    /**
     * The only fetch whose result may still be applied; updateImage compares against it and clears
     * it once the result is used.
     */
    private ImagePromise fetchBitmapTask;
    private CastManager castManager;
    private ImageView imageView;
    /**
     * Cached on the first updateParental call that finds a view.
     */
    private RelativeLayout parentView = null;

    /*
     * Refreshes the parental state whenever the bound views receive session or media updates
     */
    private final UIController mUIController = new UIController() {
        @Override
        public void onSessionConnected(CastSession castSession) {
            super.onSessionConnected(castSession);
            update();
        }

        @Override
        public void onMediaStatusUpdated() {
            super.onMediaStatusUpdated();
            update();
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            super.onSendingRemoteMediaRequest();
            update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // update() checks castManager for null because the field is unset until this runs.
        castManager = CastManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the current status at once instead of waiting for the next callback.
        update();
    }

    @Override
    public void onPause() {
        // Unsubscribes and cancels the pending fetch, and nulling the field makes updateImage
        // ignore anything the old promise still delivers.
        this.cancelImage();
        fetchBitmapTask = null;
        super.onPause();
    }

    @Override
    public void onStart() {
        // Parental callbacks arrive only while started; onStop removes this same listener.
        castManager.addParentalConsumers(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        castManager.removeParentalConsumers(this);
        super.onStop();
    }

    private void update() {
        if (null != castManager) {
            updateParental(castManager.getCastParentalStatus());
        }
    }

    /**
     * Binds the shared UIController to one view so the Cast media controller sends its session and
     * media callbacks to it.
     */
    private void bindUpdate(View view, int viewId) {
        UIMediaController controller = getUIMediaController();
        controller.bindViewToUIController(view.findViewById(viewId), mUIController);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restyles the stock mini-controller container and text colours with app colours.
        view.findViewById(R.id.container_current).setBackgroundColor(getResources().getColor(R.color.cast_mini_bg_color));
        ((TextView) view.findViewById(R.id.title_view)).setTextColor(getResources().getColor(R.color.cast_mini_title_color));
        ((TextView) view.findViewById(R.id.subtitle_view)).setTextColor(getResources().getColor(R.color.cast_mini_subtitle_color));

        bindUpdate(view, R.id.title_view);
        bindUpdate(view, R.id.subtitle_view);
        bindUpdate(view, R.id.button_0);
        bindUpdate(view, R.id.button_1);
        bindUpdate(view, R.id.button_2);

    }

    @Override
    public void onParentalUpdate(CastManager.CastParentalStatus status) {
        updateParental(status);
    }

    private void updateParental(CastManager.CastParentalStatus status) {

        // Channel content is always shown as UNLOCKED, whatever status was reported.
        if (CastManager.isChannel()) {
            status = CastManager.CastParentalStatus.UNLOCKED;
        }

        View v = this.getView();
        if (v == null) {
            return;
        }
        if (parentView == null) {
            parentView = v.findViewById(R.id.container_current);
        }
        // The listener needs an effectively final copy; it is replaced on every call, so a click
        // acts on the latest status.
        CastManager.CastParentalStatus finalStatus = status;
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClick(finalStatus);
            }
        });
        setTitle(v, status);
        setImage(v, status);
        // INVISIBLE rather than GONE keeps the layout size while the controls are hidden for
        // LOCKED and LOADING.
        int visibility = status == CastManager.CastParentalStatus.UNLOCKED ? View.VISIBLE : View.INVISIBLE;
        setVisibility(v, visibility);

    }


    private void setVisibility(View v, int visibility) {
        v.findViewById(R.id.subtitle_view).setVisibility(visibility);
        v.findViewById(R.id.button_0).setVisibility(visibility);
        v.findViewById(R.id.button_1).setVisibility(visibility);
        v.findViewById(R.id.button_2).setVisibility(visibility);
    }

    /**
     * For UNLOCKED, the metadata is enriched with CastManager's common info and then split into a
     * title and subtitle pair; without a remote client or media info the views keep their previous
     * text.
     */
    private void setTitle(View v, CastManager.CastParentalStatus status) {
        TextView title = v.findViewById(R.id.title_view);
        TextView sub = v.findViewById(R.id.subtitle_view);

        switch (status) {
            case LOADING:
                title.setText(getString(R.string.ccl_loading));
                sub.setText("");
                break;
            case LOCKED:
                title.setText(getString(R.string.restricted));
                sub.setText("");
                break;
            case UNLOCKED:
                if (getUIMediaController().getRemoteMediaClient() == null)
                    return;

                MediaInfo info = getUIMediaController().getRemoteMediaClient().getMediaInfo();
                if (info == null) {
                    return;
                }
                MediaMetadataFactory.enrich(info.getMetadata(), CastManager.getInstance().getCommonInfo());

                Pair<String, String> titles = MediaMetadataFactory.asPair(info.getMetadata());

                title.setText(titles.first);
                sub.setText(titles.second);
                break;
        }
    }

    /**
     * Sets the icon for the status. For UNLOCKED it starts a fetch only when the first image URI
     * differs from iconUri.
     */
    private void setImage(View v, CastManager.CastParentalStatus status) {
        imageView = v.findViewById(R.id.icon_view);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(View.VISIBLE);

        switch (status) {
            case LOADING:
                this.iconUri = null;
                imageView.setImageDrawable(null);
                imageView.setBackgroundColor(getResources().getColor(R.color.cast_mini_image_bg_color_normal));
                break;
            case LOCKED:
                this.iconUri = null;
                imageView.setImageResource(R.drawable.ic_action_locked);
                imageView.setBackgroundColor(getResources().getColor(R.color.cast_mini_image_bg_color_normal));
                break;
            case UNLOCKED:
                if (getUIMediaController().getRemoteMediaClient() == null)
                    return;

                MediaInfo info = getUIMediaController().getRemoteMediaClient().getMediaInfo();
                if (info == null) {
                    return;
                }
                final Uri uri = getImageUri(info, 0);
                // The same URI as before means the image is already shown or loading, so repeated
                // media-status updates do not restart the download.
                if (this.iconUri != null && this.iconUri.equals(uri)) {
                    return;
                }
                this.iconUri = uri;

                // The previous fetch is cancelled before the new one starts, so an older image
                // cannot land after a newer one.
                cancelImage();
                if (this.iconUri != null) {
                    final ImagePromise promise = ImagePromise.forURL(this.iconUri.toString());
                    fetchBitmapTask = promise;
                    // The fragment is passed as the subscriber, which is what cancelImage later
                    // unsubscribes.
                    promise.subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
                        @Override
                        protected void onArrival(ImagePromise.Result result) {
                            updateImage(promise, result, status);
                        }

                        @Override
                        protected void onError(Exception e) {
                            // On a failed fetch the result is null, which clears the icon.
                            updateImage(promise, null, status);
                        }
                    });
                } else {
                    // Media without images leaves the icon empty.
                    imageView.setImageDrawable(null);
                }

                break;

        }

    }

    private void cancelImage() {
        if (null != fetchBitmapTask) {
            fetchBitmapTask.unsubscribe(this);
            fetchBitmapTask.cancel();
        }
    }

    /**
     * Applies a finished fetch. Only the promise still held in fetchBitmapTask is applied. Then
     * the padding and background are set by content type, and the bitmap is preferred over the
     * drawable.
     */
    private void updateImage(ImagePromise promise, ImagePromise.Result result, CastManager.CastParentalStatus status) {
        // For example, fetch A starts, the media changes, and fetch B replaces the field; if A
        // then arrives late, A != B, so its result is dropped.
        if (this.fetchBitmapTask != promise) {
            return;
        }
        this.fetchBitmapTask = null;

        // TV channel images get padding and a separate background colour; all other types get no
        // padding and the normal background.
        if (castManager != null && castManager.getCommonInfo() != null && castManager.getCommonInfo().getType() == ItvObjectType.TV_CHANNEL) {
            int paddingPx = (int) this.getResources().getDimension(R.dimen.cast_mini_image_channel_padding);
            imageView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            imageView.setBackgroundColor(getResources().getColor(R.color.cast_mini_image_bg_color_channel));

        } else {
            imageView.setPadding(0, 0, 0, 0);
            imageView.setBackgroundColor(getResources().getColor(R.color.cast_mini_image_bg_color_normal));
        }


        if (status == CastManager.CastParentalStatus.LOCKED) {
            imageView.setImageResource(R.drawable.ic_action_locked);
        } else {
            if (result == null) {
                imageView.setImageDrawable(null);
            } else if (result.bitmap != null) {
                imageView.setImageBitmap(result.bitmap);
            } else {
                imageView.setImageDrawable(result.drawable);
            }
        }

    }

    /**
     * LOCKED and LOADING both require the unlock dialog, which is given showCastActivity as its
     * action; an UNLOCKED status opens the activity directly.
     */
    private void onViewClick(CastManager.CastParentalStatus status) {

        if (status.equals(CastManager.CastParentalStatus.LOCKED) || status.equals(CastManager.CastParentalStatus.LOADING)) {
            ((SharedMain) getActivity()).showUnlockDialog(() -> showCastActivity());
        } else
            showCastActivity();

    }

    private void showCastActivity() {
        // Without a remote client there is no media to hand over, so nothing opens.
        if (getUIMediaController().getRemoteMediaClient() == null)
            return;
        castManager.setShowCastActivity(true);
        Context context = getContext();
        Intent intent = new Intent(context, CastControllerActivity.class);
        // The current MediaInfo goes to the activity as a bundle under the "media" extra.
        intent.putExtra("media", CastUtils.mediaInfoToBundle(getUIMediaController().getRemoteMediaClient().getMediaInfo()));
        context.startActivity(intent);
    }

    /**
     * Returns the URL of image i from the metadata, or null when the metadata is missing or has no
     * more than i images; for example, i = 0 with an empty image list gives null.
     */
    private Uri getImageUri(MediaInfo info, int i) {
        MediaMetadata mm = info.getMetadata();
        if (mm != null && mm.getImages().size() > i) {
            return mm.getImages().get(i).getUrl();
        }

        return null;
    }

}
