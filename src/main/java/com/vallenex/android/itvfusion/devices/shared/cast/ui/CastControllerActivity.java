/*
 * Runs the expanded cast controller screen for media playing on a cast receiver, adding
 * parental-control gating, a channel logo, tinting, a live label and an audio/subtitle track
 * selector on top of ExpandedControllerActivity. Remote status changes arrive through two
 * listeners: the UIController bound to the text views, and the RemoteMediaClient callback held
 * between onResume and onPause. Both lead into update(), which enriches the metadata with
 * CastManager's common info and refreshes the text, tint, logo and title. Parental state comes
 * from the CastManager singleton, and channels are always shown as unlocked. On pause the parental
 * manager is locked again and the resulting restriction is pushed back to CastManager, unless the
 * screen is finishing, in which case the main activity for tablet or phone is started instead.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.RotationPropertyChangeListener;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;
import com.vallenex.android.itvfusion.devices.shared.runnables.CastParentalCheckRunnable;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.Collections;

import org.json.JSONObject;

public class CastControllerActivity extends ExpandedControllerActivity implements InAppNavigation, CastManagerParentalUpdateListener, RotationPropertyChangeListener,
        CastMediaStreamSelector.OnItemSelectionChangedListener {
    /**
     * Hex code that UIUtils.getCharFromHex turns into a single character, drawn through
     * TextDrawable as the icon of the track-selection button.
     */
    private static final String MEDIA_BUTTON = "e96d";
    /**
     * Substring that marks a media custom-data uri as a TV channel; updateStatusText shows the
     * live label only when the uri contains it.
     */
    private static final String TV_CHANNEL_URI_PART = "tv_channel";
    protected ParentalControlManager parentalControlManager;
    private boolean mTablet;
    private CastManager castManager;
    private CastMediaStreamSelector mCastMediaStreamSelector;
    private FrameLayout mCastMediaStreamSelectorParent;
    private boolean useLastSelectedSubtitleLanguage;
    private boolean useLastSelectedAudioLanguage;
    private ItvSession session;
    /**
     * Id of the channel whose logo was last requested, with -1 meaning none. setChannelLogo
     * compares against it so repeated update() calls for the same channel do not request the image
     * again.
     */
    private int lastLoadedChannel = -1;

    /**
     * Installed on CastManager in onResume, so CastManager updates reach this screen through it.
     */
    final CastManagerMessageListener mCastManagerMessageListener = new CastManagerMessageListener() {
        @Override
        public void onUpdateReceived(String message, ExternalSourceType type, CastManagerDataListener castManagerDataListener) {
            // Each update starts its own background thread for the parental check, passing the
            // cast session that is current at the moment the update arrives.
            new Thread(new CastParentalCheckRunnable(CastControllerActivity.this, type, message, castManagerDataListener,
                    CastContext.getSharedInstance(CastControllerActivity.this).getSessionManager().getCurrentCastSession())).start();
        }

        @Override
        public void onRestrictedMiniControllerClicked() {
            // Closing here makes onPause see isFinishing and start the main activity.
            finish();
        }

        @Override
        public void onConcurrencyCheckDataUpdate(Triple<String, String, JSONObject> data) {
            // Concurrency-check and bookmark data are only stored on CastManager; nothing in this
            // class reads them back.
            castManager.setConcurrencyCheckData(data);
        }

        @Override
        public void onBookmarkDataUpdate(final Pair<String, String> bookmark) {
            castManager.setBookmarkData(bookmark);
        }

        @Override
        public void onCastActivityRestart(PendingIntent pendingIntent) {

        }
    };

    /**
     * Bound to the text_views container in onCreate; session, status and request events all
     * refresh the screen through update().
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
            // The loading title is set after update(), so it replaces the device title that
            // update() may have just written. It stays until the next updateTitle() call.
            updateTitle(getString(R.string.cast_expanded_controller_loading));
        }
    };
    /**
     * Registered on the RemoteMediaClient only between onResume and onPause, so status changes
     * while paused do not touch the views.
     */
    private final RemoteMediaClient.Callback mListener = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            update();
        }

        @Override
        public void onMetadataUpdated() {
            updateTitle();
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            update();
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tablet flag decides which MainActivity onPause launches when the screen is
        // finishing.
        mTablet = getResources().getBoolean(R.bool.tablet);
        super.onCreate(savedInstanceState);

        // If super.onCreate already finished the activity, none of the fields, flags or views
        // below are set up.
        if (isFinishing())
            return;

        session = ItvSession.getInstance();
        parentalControlManager = session.getParental();
        castManager = CastManager.getInstance();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A launch carrying this extra forces the parental manager locked before any content is
        // shown.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("lock_when_start_from_notification")) {
            if (parentalControlManager != null) {
                parentalControlManager.lock();
            }
        }

        // The tint and logo are set from CastManager's current info at once, before any media
        // status arrives.
        updateTint();

        setChannelLogo();

        // Binding follows super.onCreate because the views are looked up in the layout it set.
        bindUpdate(findViewById(R.id.text_views));
        addMediaSelectionView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The client can be null, in which case no status callback is registered for this resume.
        RemoteMediaClient client = getUIMediaController().getRemoteMediaClient();

        if (client != null) {
            client.registerCallback(mListener);
        }

        castManager.setCastListener(mCastManagerMessageListener);
        // Applies the current parental status at once rather than waiting for the next
        // onParentalUpdate.
        updateParental(castManager.getCastParentalStatus());

        // For any status other than UNLOCKED on non-channel content, the UI media controller's
        // post-client listener is cleared.
        if (!(castManager.getCastParentalStatus().equals(CastManager.CastParentalStatus.UNLOCKED) || CastManager.isChannel())) {
            getUIMediaController().setPostRemoteMediaClientListener(null);
        }

        update();
    }

    @Override
    protected void onPause() {
        RemoteMediaClient client = getUIMediaController().getRemoteMediaClient();

        if (client != null) {
            client.unregisterCallback(mListener);
        }

        // When finishing, the user is sent to the main activity that matches the device type, in a
        // new task.
        if (isFinishing()) {
            Class mainActivity = mTablet ? MainActivity.class : com.vallenex.android.itvfusion.devices.phones.MainActivity.class;
            Intent mainIntent = new Intent(this, mainActivity);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        } else {
            // Otherwise every pause locks the parental manager. Restriction is checked only if the
            // manager then reports locked, and restricted content pushes LOCKED to CastManager, so
            // the lock state is in place when the screen returns.
            parentalControlManager.lock();

            boolean restricted = false;
            if (parentalControlManager.isLocked()) {
                restricted = castManager.isContentParentalRestricted();
            }

            castManager.setDeviceParentalRestricted(restricted);
            if(restricted) {
                castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
            }
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Registration spans onStart to onStop, so onParentalUpdate can still arrive while the
        // screen is visible but paused.
        castManager.addParentalConsumers(this);
        AppUtils.setOrientation(this.getContentResolver(), this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        castManager.removeParentalConsumers(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast_menu, menu);

        MediaRouteButton mediaRouteButton = (MediaRouteButton) CastButtonFactory
                .setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item)
                .getActionView();
        // The media route button in the toolbar menu opens its dialogs through the themed factory.
        ThemedMediaRouteDialogFactory themedMediaRouteDialogFactory = new ThemedMediaRouteDialogFactory(null, null, null);
        mediaRouteButton.setDialogFactory(themedMediaRouteDialogFactory);

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys go to CastContext only when the session data reports cast integration. A
        // missing session or missing session data falls back to default dispatch.
        if (ItvSession.getInstance() == null || ItvSession.getInstance().getSessionData() == null || !ItvSession.getInstance().getSessionData().hasCastIntegration()) {
            return super.dispatchKeyEvent(event);
        } else {
            CastContext castContext = CastContext.getSharedInstance(this);
            // If CastContext consumes the key event, the activity's own dispatch is skipped.
            return castContext.onDispatchVolumeKeyEventBeforeJellyBean(event)
                    || super.dispatchKeyEvent(event);
        }
    }

    /* PARENTAL LISTENER IMPLEMENTATION */

    @Override
    public void onParentalUpdate(CastManager.CastParentalStatus castParentalStatus) {
        updateParental(castParentalStatus);
    }

    private void updateParental(CastManager.CastParentalStatus castParentalStatus) {
        // Channels override the given status; for example, a LOCKED update while a channel is cast
        // still shows the controls as UNLOCKED.
        CastManager.CastParentalStatus status = CastManager.isChannel() ? CastManager.CastParentalStatus.UNLOCKED : castParentalStatus;
        updateTitle();
        updateTint();
        switch (status) {
            case LOADING:
                // LOADING hides the controls without placing the lock image.
                serVisibility(View.GONE);
                break;
            case LOCKED:
                serVisibility(View.GONE);
                // LOCKED hides the controls and replaces the background image with the lock icon.
                setImage();
                break;
            case UNLOCKED:
                serVisibility(View.VISIBLE);
                ImageView backgroundImage = (findViewById(R.id.background_image_view));
                backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default:
                break;
        }
    }

    /*
    Seekbar methods
     */

    private void setSeekbarVisibility(int visibility) {
        // The seek bar and its indicators are always shown or hidden together.
        findViewById(R.id.cast_seek_bar).setVisibility(visibility);
        findViewById(R.id.seek_bar_indicators).setVisibility(visibility);
    }

    /**
     * Toggles the playback controls and the blurred background as one unit.
     */
    private void serVisibility(int visibility) {
        findViewById(R.id.controllers).setVisibility(visibility);
        findViewById(R.id.blurred_background_image_view).setVisibility(visibility);
    }


    /**
     * Sets the device-name title first, then the live label, so both follow the current session
     * and media.
     */
    private void updateTitle() {
        updateTitle(getCastTitle());
        updateStatusText();
    }

    private void updateStatusText() {
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        MediaInfo mediaInfo = getMediaInfo();
        if (statusTextView != null) {
            // Without media info or custom data the uri is an empty string, which isTvChannelUri
            // rejects.
            String uri = (mediaInfo != null && mediaInfo.getCustomData() != null)
                    ? mediaInfo.getCustomData().optString("uri")
                    : "";
            boolean isLiveStream = mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
            // Both conditions must hold: a live stream whose uri lacks the channel part gets no
            // label. INVISIBLE keeps the label's layout space.
            if (isLiveStream && isTvChannelUri(uri)) {
                statusTextView.setText(R.string.ccl_live);
                statusTextView.setVisibility(View.VISIBLE);
            } else {
                statusTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean isTvChannelUri(String uri) {
        return uri != null && uri.contains(TV_CHANNEL_URI_PART);
    }

    private void updateTitle(String statusText) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(statusText);
        // The subtitle is cleared so only the title line shows.
        toolbar.setSubtitle("");
    }

    /**
     * With a device named "Living Room" this returns the formatted casting-to string with that
     * name. With no session, no device or an empty name it returns an empty string, never null.
     */
    @NonNull
    private String getCastTitle() {
        CastSession session = CastContext.getSharedInstance(this)
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            CastDevice castDevice = session.getCastDevice();
            if (castDevice != null) {
                String friendlyName = castDevice.getFriendlyName();
                if (!TextUtils.isEmpty(friendlyName)) {
                    return getResources().getString(R.string.cast_casting_to_device, friendlyName);
                }
            }
        }
        return "";
    }

    private MediaInfo getMediaInfo() {
        // Returns null when there is no client, and otherwise whatever media info the client
        // currently holds.
        return getUIMediaController().getRemoteMediaClient() != null ? getUIMediaController().getRemoteMediaClient().getMediaInfo() : null;
    }

    private void setImage() {
        ImageView backgroundImage = (findViewById(R.id.background_image_view));
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The lock icon is decoded from resources on each call.
        Bitmap resizedImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_locked);
        backgroundImage.setImageBitmap(resizedImage);
    }

    private void bindUpdate(View view) {
        getUIMediaController().bindViewToUIController(view, mUIController);
    }

    @Override
    public void onSystemRotationPropertyChanged() {
        AppUtils.setOrientation(this.getContentResolver(), this);
    }

    /**
     * Views that are not found are skipped without error.
     */
    private void update(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Called from both listeners and from onResume; it does nothing until media info is available.
     */
    private void update() {
        MediaInfo mediaInfo = getMediaInfo();

        if (mediaInfo != null) {
            CommonInfo info = CastManager.getInstance().getCommonInfo();

            // Enrichment runs before asPair so the text lines include CastManager's common info.
            MediaMetadataFactory.enrich(mediaInfo.getMetadata(), info);

            // Channels have no seek bar; other content shows it.
            setSeekbarVisibility(info instanceof TvChannel ? View.GONE : View.VISIBLE);

            // Only LOCKED non-channel content shows the restricted text with an empty second line.
            // LOADING and UNLOCKED show the metadata pair.
            Pair<String, String> split_metadata =
                    (castManager.getCastParentalStatus() == CastManager.CastParentalStatus.LOCKED &&
                            !CastManager.isChannel()) ? new Pair<>(getResources().getString(R.string.restricted), "")
                            : MediaMetadataFactory.asPair(mediaInfo.getMetadata());

            update(R.id.textview1, split_metadata.first);
            update(R.id.textview2, split_metadata.second);

            updateTint();
            setChannelLogo();

            updateTitle();
        }
    }

    private void updateTint() {
        // Channels get a black backing and all other content gets the cast tint. In both cases the
        // blurred view ends up visible.
        if (castManager != null && castManager.getCommonInfo() != null &&
                castManager.getCommonInfo().getType() == ItvObjectType.TV_CHANNEL) {
            findViewById(R.id.blurred_background_image_view).setBackgroundColor(getResources().getColor(android.R.color.black));
        } else {
            findViewById(R.id.blurred_background_image_view).setBackgroundColor(getResources().getColor(R.color.cast_tint));
        }

        findViewById(R.id.blurred_background_image_view).setVisibility(View.VISIBLE);
    }

    private void setChannelLogo() {
        if(castManager != null && castManager.getCommonInfo() != null) {
            CommonInfo info = castManager.getCommonInfo();
            TvChannel ch = null;
            // A program contributes its own channel. Any other type leaves ch null, so the logo is
            // hidden and the remembered id is reset.
            if (info instanceof TvChannel) {
                ch = (TvChannel) info;
            } else if (info instanceof TvProgram) {
                ch = ((TvProgram) info).getChannel();
            }

            ImageView channel_logo = ((ImageView) findViewById(R.id.channel_logo));

            if (ch != null) {
                // The id is stored before the asynchronous load starts, so later update() calls
                // for the same channel skip the request while it is still loading.
                if (lastLoadedChannel == -1 || lastLoadedChannel != ch.getChannelId()) {
                    lastLoadedChannel = ch.getChannelId();
                    // The logo is requested at the view's layout width and height. The UICallback
                    // tied to this activity delivers the result for the view update.
                    UIUtils.makeImagePromise(ch, ch.getDefaultImageUsage(), channel_logo.getLayoutParams().width, channel_logo.getLayoutParams().height, false, Collections.<String>emptyList(), Collections.<String>emptyList(), false)
                            .subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
                                @Override
                                protected void onArrival(ImagePromise.Result result) {
                                    // A null result leaves the logo unchanged. A drawable is
                                    // preferred over a bitmap.
                                    if (result != null) {
                                        if (result.drawable != null) {
                                            channel_logo.setImageDrawable(result.drawable);
                                        } else if (result.bitmap != null) {
                                            channel_logo.setImageBitmap(result.bitmap);
                                        }
                                        channel_logo.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                protected void onError(Exception ignored) {
                                }
                            });
                }
            } else {
                lastLoadedChannel = -1;
                channel_logo.setVisibility(View.GONE);
            }
        }
    }

    private void addMediaSelectionView() {
        // Both language-memory flags are read once here and used by onItemSelectionChanged.
        useLastSelectedSubtitleLanguage = (getApplicationContext().getResources().getBoolean(R.bool.player_use_last_selected_subtitle_language));
        useLastSelectedAudioLanguage = (getApplicationContext().getResources().getBoolean(R.bool.player_use_last_selected_audio_language));

        mCastMediaStreamSelector = new CastMediaStreamSelector(getApplicationContext());
        mCastMediaStreamSelector.setOnItemSelectionChangedListener(this);

        mCastMediaStreamSelectorParent = findViewById(R.id.media_view);
        // The selector view fills the media_view container, which is made visible only when the
        // button is clicked.
        mCastMediaStreamSelectorParent.addView(mCastMediaStreamSelector.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The first button slot of the expanded controller becomes the track-selection button.
        ImageButton mediaViewAudioButton = (ImageButton) getButtonImageViewAt(0);
        mediaViewAudioButton.setImageDrawable(new TextDrawable(getApplicationContext(), String.valueOf(UIUtils.getCharFromHex(MEDIA_BUTTON)), android.R.color.white, android.R.color.white));
        mediaViewAudioButton.setBackgroundColor(getApplicationContext().getResources().getColor(android.R.color.transparent));
        int padding = (int) getApplicationContext().getResources().getDimension(R.dimen.cast_media_button_margin);
        mediaViewAudioButton.setPadding(padding, padding, padding, padding);
        // The button starts hidden; MediaUIController shows it once the media reports tracks.
        mediaViewAudioButton.setVisibility(View.GONE);

        mediaViewAudioButton.setOnClickListener(view -> {
            // Each click reloads the current tracks into the selector and passes the session
            // before showing it.
            mCastMediaStreamSelector.setMediaTracks(getMediaInfo().getMediaTracks());
            mCastMediaStreamSelector.loadData(session);
            mCastMediaStreamSelector.show();
            mCastMediaStreamSelectorParent.setVisibility(View.VISIBLE);
        });

        // The controller is bound so media status changes drive this button's visibility.
        MediaUIController mediaController = new MediaUIController(mediaViewAudioButton);

        getUIMediaController().bindViewToUIController(mediaViewAudioButton, mediaController);
    }

    @Override
    public void onItemSelectionChanged(long exoTrackId, int type, String languageTag) {
        // Without a client the track change is not sent, but the language memory below still
        // applies.
        RemoteMediaClient client = getUIMediaController().getRemoteMediaClient();
        if (client != null) {
            // type 0 with track id 0 clears the active tracks
            client.setActiveMediaTracks(type == 0 && exoTrackId == 0L ? new long[]{} : new long[]{exoTrackId});
        }
        // Only the languages enabled by the resource flags are remembered; type 0 and
        // MediaTrack.TYPE_AUDIO are the only types handled.
        if (type == 0 && useLastSelectedAudioLanguage) {
            TrackUtils.setSubtitleLanguage(getApplicationContext(), languageTag);
        } else if (type == MediaTrack.TYPE_AUDIO && useLastSelectedSubtitleLanguage) {
            TrackUtils.setAudioLanguage(getApplicationContext(), languageTag);
        }
    }

    /**
     * Shows its view only while the current media info has a track list, and hides it otherwise,
     * including when there is no media info.
     */
    class MediaUIController extends UIController {

        private final View mView;

        public MediaUIController(View view) {
            mView = view;
        }

        @Override
        public void onMediaStatusUpdated() {
            if (getMediaInfo() != null && getMediaInfo().getMediaTracks() != null) {
                mView.setVisibility(View.VISIBLE);
            } else {
                mView.setVisibility(View.GONE);
            }
        }
    }
}
