/*
 * Launcher activity that optionally plays an intro video and then hands off to SharedLogin.
 * onCreate prepares layout metrics, clears the launch fields and reports the start to analytics.
 * onResume picks the orientation, then either plays the raw video for the device type or goes
 * straight to login. Video completion and video errors both lead to goToLogin. goToLogin reads the
 * current intent, which onNewIntent keeps up to date. Cast media info or NFC Beam records from
 * that intent are forwarded as extras, and the activity then finishes.
 */
package com.vallenex.android.itvfusion.devices;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.VideoView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.BuildConfig;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

public class Initializer extends Activity {

    public static final String STARTED_FROM_INITIALIZER = "startedFromInitializer";
    private static final String TAG = Initializer.class.getSimpleName();
    private String customerId;
    private String uri;
    private String position;
    private Bundle castMediaInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When the activity is only brought back to the front of an existing task, it finishes at
        // once and repeats none of the startup or the hand-off.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.initializer_activity);

        boolean isTablet = getResources().getBoolean(R.bool.tablet);
        // LayoutUtils is set up here so that onResume can ask LayoutUtils.isTablet().
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), isTablet, null);
        
        ItvSession itvSession = ItvSession.getInstance();
        // Reset any state left over from a previous launch
        uri = null;
        position = null;
        customerId = null;
        castMediaInfo = null;
        
        AnalyticsEventListenerImpl.applicationStarted(itvSession);
    }
    
	@Override
	public void onNewIntent(Intent intent) 
	{
		// The new intent replaces the old one, so startUi later reads the extras of the most
		// recent launch through getIntent().
		setIntent(intent);
	}
	

    @Override
    public void onResume() {
        super.onResume();
        if (LayoutUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        boolean isTablet = LayoutUtils.isTablet();
        // && binds tighter than ||, so the video branch runs only if the name for the current
        // device type is non-empty: tablet with a tablet name, or phone with a phone name.
        if (isTablet && !TextUtils.isEmpty(BuildConfig.VIDEO_NAME_TABLET)
            || (!isTablet && !TextUtils.isEmpty(BuildConfig.VIDEO_NAME_PHONE))) {

            int id = getResources()
                    .getIdentifier(BuildConfig.VIDEO_NAME_TABLET, "raw", getPackageName());
            Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + id);

            VideoView videoView = (VideoView)findViewById(R.id.video_view);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            goToLogin();
                        }
                    });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            goToLogin();
                            // Returning true reports the error as handled, so VideoView shows no
                            // error dialog of its own and the user moves on to login.
                            return true;
                        }
                    });
            videoView.setVideoURI(video);
            videoView.requestFocus();
            videoView.start();
        } else {
            // With no video for this device type, login starts directly from onResume.
            goToLogin();
        }
    }

    /**
     * startUi runs before finish, so the login screen launches and this activity leaves the back
     * stack.
     */
    private void goToLogin() {
        startUi();
        finish();
    }

    /**
     * Fills either the three NFC fields or castMediaInfo from the intent, never both in one call.
     * An NDEF action takes precedence over a "media" extra.
     */
    private void processIntent(Intent receivedIntent) {
        // Check to see that the Activity started due to an Android Beam
        if (receivedIntent.getAction() != null && receivedIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            try {
                NdefMessage nMess = (NdefMessage) receivedIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];

                String recordUri = new String(nMess.getRecords()[0].getPayload());
                // Boolean.valueOf is true only for the text "true" in any letter case. For
                // example, a payload of "TRUE" reads records 1 to 3, while "yes" or "1" clears all
                // three fields.
                if (Boolean.valueOf(recordUri)) {
                    customerId = new String(nMess.getRecords()[1].getPayload());
                    uri = new String(nMess.getRecords()[2].getPayload());
                    position = new String(nMess.getRecords()[3].getPayload());
                } else {
                    customerId = null;
                    uri = null;
                    position = null;
                }

            } catch (Exception e) {
                // The message is missing or does not carry the customer info
                uri = null;
                position = null;
                // The exception also covers a null message array, fewer than four records, or a
                // parcel that is not an NdefMessage.
                customerId = null;
            }
        } else if (receivedIntent.hasExtra("media")) {
            castMediaInfo = receivedIntent.getBundleExtra("media");
        }
    }

    private void startUi() {
        Intent uiIntent = new Intent(getApplicationContext(), SharedLogin.class);
        ItvLog.d(TAG, getApplicationContext().getFilesDir().getPath());
        Intent originalIntent = getIntent();
        processIntent(originalIntent);
        // Cast media wins. The NFC extras are sent only without it, and they may be null when no
        // Beam data was found.
        if (castMediaInfo != null) {
            uiIntent.putExtra("media", castMediaInfo);
        } else {
            uiIntent.putExtra("NFC_CUSTOMER", customerId);
            uiIntent.putExtra("NFC_URI", uri);
            uiIntent.putExtra("NFC_POSITION", position);
        }
        // LOGGED_IN is forwarded only when the launching intent carried it, so SharedLogin can
        // tell an absent flag from false.
        if (getIntent().hasExtra("LOGGED_IN")) {
            uiIntent.putExtra("LOGGED_IN",
                    originalIntent.getBooleanExtra("LOGGED_IN", false));
        }
        // MESSAGE_ID is always forwarded and defaults to 0 when missing.
        uiIntent.putExtra("MESSAGE_ID",
                originalIntent.getIntExtra("MESSAGE_ID", 0));
        uiIntent.putExtra(STARTED_FROM_INITIALIZER, true);
        startActivity(uiIntent);
    }

}
