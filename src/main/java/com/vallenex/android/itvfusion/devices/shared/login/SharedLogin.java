/*
 * Runs the login screen shared by phone and tablet builds. It shows an auth fragment in the
 * login_flipper container: an account chooser when the session already knows accounts, otherwise a
 * Cognito or username/password form. It registers itself with ItvSession as the credentials
 * provider, which hands out two lazily created promises: one for login data, resolved by
 * edgeLogin, and one for the chosen account. loginCallback is subscribed to session.home(). On
 * success it saves the login, updates the stored preferences and starts the main activity. On
 * failure it shows an error dialog and may clear the stored credentials. State kept in the login
 * SharedPreferences, the cached accounts list and the progress dialog is shared between these
 * paths.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.LoginListener;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.RotationPropertyChangeListener;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers as the session's credentials provider in onCreate and unregisters in onDestroy. The
 * session pulls login data and the account choice through the promises returned by
 * promiseLoginData and promiseSelectAccount.
 */
public class SharedLogin extends AppCompatActivity implements ConnectionListener, RotationPropertyChangeListener, ItvSession.CredentialsProvider {
    /**
     * In the code shown these two strings are never loaded as classes; getLoginClassName uses them
     * only to name the SharedPreferences file, so phone and tablet layouts keep separate stored
     * logins.
     */
    private static final String PHONE_LOGIN = "com.vallenex.android.itvfusion.devices.phones.Login";
    private static final String TABLET_LOGIN = "com.vallenex.android.itvfusion.devices.tablets.Login";
    private static final String TAG = SharedLogin.class.getSimpleName();
    /**
     * Argument key that getBOLoginFragment sets to true only when it builds the account chooser
     * fragment.
     */
    public static final String NOT_POP_FROM_BACK_STACK = "NOT_POP_FROM_BACK_STACK";

    /**
     * Read from resources in onCreate and passed to LoginUtils both when reading and when saving
     * stored logins.
     */
    private boolean saveEachPassword;
    protected boolean isTablet;
    protected ItvSession session;

    /**
     * Cached sub-accounts. Set to null by clearCredentials, filled in onCreate when subaccounts
     * are supported and available, and replaced by a fresh copy in saveLogin after each successful
     * login.
     */
    protected List<UserAccountObject> accounts;
    boolean isTabletAutoLoginEnabled;

    private ProgressDialog progressDialog;
    private Bitmap loginLogo;

    private LoginListener mLoginListener;

    /**
     * Both promises are created lazily by their getters and reused. forgetResult resets them
     * instead of replacing the object, so the session keeps the same instance.
     */
    private Promise<ItvSession.LoginData> mLoginPromise;
    private Promise<UserAccountObject> mSelectAccountPromise;
    private AlertDialog alertNoInternetConnection;
    /**
     * Set only by edgeLogin, so a login that resumes through waitHome in onCreate leaves this
     * null.
     */
    private ItvSession.LoginData loginData;
    /**
     * Always this activity; the dialogs built here all use it as their context.
     */
    private Context mThemedContext = this;
    /**
     * Filled by onError for a forced-update error and read by showError as the target of the
     * Update button, so it must be set before onLoginFailed runs.
     */
    private String loginRestrictedUpdateUrl;

    /**
     * Bound to this activity through UICallback and attached to session.home() by waitHome, which
     * unsubscribes it first so it never runs twice for one result.
     */
    Promise.Callback<ManagerHolder> loginCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder holder) {
            // Called first so the listener receives the account list and is re-enabled before the
            // screen can change.
            notifyListener(holder.users.getAccounts());
            SessionDataManager sessionDataManager = holder.sessionData;
            final UserAccountObject acc = session.getUsers().getCurrentAccount(sessionDataManager.getAccountId());
            // Stores the last logged user and refreshes the account cache, then writes the login
            // data and device id to the login preferences.
            saveLogin(acc, holder.loginData);
            LoginUtils.updateLoginPreferences(getLoginPreferences(), holder.loginData, sessionDataManager.getDeviceId());
            if(LoginUtils.hasOldLoginData(getLoginPreferences(), session))
                LoginUtils.clearOldLoginData(getLoginPreferences(),session);
            // OneSignal receives the username only when it matches the email pattern; other
            // usernames, or a null loginData, skip this.
            if(loginData != null && PatternsCompat.EMAIL_ADDRESS.matcher(loginData.username).matches()) {
                ItvLog.d(TAG, "onArrival() called with: username = [" + loginData.username + "]");
                OneSignal.setEmail(loginData.username);
            }
            // Without any enabled feature the activity stays open and shows NoFeaturesFragment on
            // the back stack instead of starting the main activity.
            if (sessionDataManager.hasAnyFeature()) {
                startMainActivity();
            } else {
                progressDialog.dismiss();
                showNoFeaturesEnabled();
            }
        }

        @Override
        protected void onError(Exception ex) {
            ItvLog.d(TAG, "Login failed", ex);
            // A null list only re-enables the listener; no accounts are passed on.
            notifyListener(null);
            progressDialog.dismiss();
            // Maps the exception to a string resource id. For device errors the extra info is
            // shown as the device id; for a forced update it becomes the update URL that showError
            // reads.
            final int messageId = EdgeCommError.getMessageForError(ex);
            switch (messageId) {
                case R.string.deprovisioned_devices_contact_provider:
                case R.string.inactive_device_error:
                    setDeviceId(EdgeCommError.getAdditionalInfo(ex));
                    break;
                case R.string.app_force_update_error_message:
                    loginRestrictedUpdateUrl = EdgeCommError.getAdditionalInfo(ex);
                    break;
                default:
                    break;
            }
            onLoginFailed(messageId);
            // Clearing the flag stops the next onCreate from calling waitHome for a login that
            // failed.
            LoginUtils.setLoggedIn(getLoginPreferences(), false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ItvFusionApp.cleanup();
        OneSignal.setSubscription(false);
        Resources resources = getResources();

        isTabletAutoLoginEnabled = resources.getBoolean(R.bool.auto_login_tablet);
        // A full reset runs only when the stored flag equals "YES" and the launch is not an
        // account switch. The session is fetched here because the field is still null on a first
        // create. The device id is kept.
        if (!getIntent().getBooleanExtra("SWITCHING_ACCOUNTS", false) &&
                getLoginPreferences().contains("CVA_CLEAR_CREDENTIALS") &&
                getLoginPreferences().getString("CVA_CLEAR_CREDENTIALS", "NO").equals("YES")
        ) {
            accounts = null;

            if (session == null)
                session = ItvSession.getInstance();

            session.forgetHome(Promise.Amnesia.FULL);
            clearCredentials(true);
        }
        saveEachPassword = resources.getBoolean(R.bool.save_each_password);

        // Assigned again unconditionally, so the session is set whether or not the reset branch
        // ran.
        session = ItvSession.getInstance();

        isTablet = resources.getBoolean(R.bool.tablet);

        LayoutUtils.initialize(this, resources.getDisplayMetrics(), isTablet, null);
        // From here the session asks this activity for login data and account choices.
        session.setCredentialsProvider(this);

        // The dialog is not cancelable; it closes only on onStop, on errors, on the no-features
        // path, or when account selection is still pending.
        progressDialog = new ProgressDialog(getThemedContext());
        progressDialog.setMessage(getText(R.string.logging_in));
        progressDialog.setCancelable(false);

        // If the preferences still mark the user as logged in, the callback is attached so a
        // running or finished home result reaches loginCallback.
        if (LoginUtils.getLoggedIn(getLoginPreferences())) waitHome();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();

        setContentView(R.layout.login);
        final UsersDataManager usersDataManager = session.getUsers();
        // Accounts are cached only when the resource enables subaccounts and the users manager
        // reports them available; otherwise the field keeps its earlier value.
        if (resources.getBoolean(R.bool.support_subaccounts) && usersDataManager.areAccountsAvailable())
            accounts = usersDataManager.getAccounts();

        // Must run before the check below, because it is what loads loginLogo.
        restorePreferences();

        if (loginLogo != null) {
            ImageView logo = findViewById(R.id.login_itv_logo);
            logo.setImageBitmap(loginLogo);
        }

        // A null device id leaves the label untouched.
        setDeviceId(getLoginPreferences().getString("DEVICE_ID", null));

        showMainLoginDialog();

        // 0 means no message. The error is shown with refill false, so closing it does not rebuild
        // the login fragment.
        final int messageId = getIntent().getIntExtra("MESSAGE_ID", 0);
        if (messageId != 0) {
            showError(messageId, false);
        }
        // Built once here; onConnectionChanged shows it when the connection is lost.
        initAlertDialogNoInternetConnection();
    }

    @Override
    protected void onStart() {
        AppUtils.setOrientation(getContentResolver(), this);
        super.onStart();
    }

    private void initAlertDialogNoInternetConnection() {
        alertNoInternetConnection = new AlertDialog.Builder(getThemedContext())
                .setTitle(R.string.connectivity_problem)
                .setMessage(R.string.connectivity_problem_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the progress dialog again only while home is still running and no account choice
        // is pending; otherwise the user would be blocked from picking an account.
        if (session.home().isRunning() && getSelectAccountPromise().isFinished()) {
            progressDialog.show();
        }
        // The result is ignored. The call matters only for its side effect of reporting an offline
        // state to onConnectionChanged.
        isConnectedToInternet();
    }

    @Override
    protected void onStop() {
        // Dismissed so the dialog window does not outlive the visible activity; onResume shows it
        // again if login is still running.
        progressDialog.dismiss();
        super.onStop();
    }

    private boolean isConnectedToInternet() {
        if (!SharedUtils.isConnectedOrConnectingToInternet(this)) {
            onConnectionChanged(false);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((ItvFusionApp)getApplication()).releaseWakeLock();
    }

    /**
     * A null id leaves the label as it was; otherwise the label reads the login_device_id text, a
     * space, then the id.
     */
    private void setDeviceId(String deviceId) {
        if (deviceId != null) {
            final String deviceIdMessage = getString(R.string.login_device_id) + " " + deviceId;
            TextView textView = findViewById(R.id.login_device_id);
            textView.setText(deviceIdMessage);
        }
    }

    private void displayFragment(Fragment fragment) {
        displayFragment(fragment, false);
    }

    private void displayFragment(Fragment fragment, boolean addToBackStack) {
        getTransaction(fragment, addToBackStack).commit();
    }

    /**
     * Replaces whatever is in login_flipper. When addToBackStack is true, the back stack entry is
     * named after the fragment's class.
     */
    private FragmentTransaction getTransaction(Fragment fragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.login_flipper, fragment);
        if (addToBackStack)
            transaction.addToBackStack(fragment.getClass().getName());
        return transaction;
    }

    private void showNoFeaturesEnabled() {
        displayFragment(new NoFeaturesFragment(), true);
    }

    /**
     * Arguments come from readStoredPrefs. The chooser is used when the session holds at least one
     * account, with the container at full width. Otherwise the default_username_type resource
     * decides: COGNITO gives a Cognito form with the logo hidden, anything else a
     * username/password form in the narrow container.
     */
    protected AuthFragment getBOLoginFragment() {
        Bundle args = readStoredPrefs();
        SessionDataManager.UsernameType usernameType = SessionDataManager.UsernameType.getByValue(getResources().getString(R.string.default_username_type));
        AuthFragment fragment;
        if (session.getUsers().getAccounts() != null && session.getUsers().getAccounts().size() > 0) {
            expandFlipper(true);
            fragment = new ChooserAuthFragment();
            args.putBoolean(NOT_POP_FROM_BACK_STACK, true);
        }else {
            expandFlipper(false);
            if (usernameType == SessionDataManager.UsernameType.COGNITO) {
                fragment = new CognitoAuthFragment();
                changeLogoVisibility(View.GONE);
            } else {
                fragment = new UserPassAuthFragment();
            }
        }

        fragment.setArguments(args);

        return fragment;
    }

    protected void expandFlipper(boolean state) {
        FrameLayout layout = findViewById(R.id.login_flipper);
        if (null != layout && isTablet) {
            // Only affects tablets. Full width for the chooser, else 360 dp in pixels; for
            // example, density 2.0 gives 720 px.
            final int width = state ? LayoutParams.MATCH_PARENT : (int) (360 * getResources().getDisplayMetrics().density);
            layout.setLayoutParams(getLayoutParams(width));
        }
    }

    private RelativeLayout.LayoutParams getLayoutParams(int width) {
        // Places the container between the logo and the device id label, centred in the parent, at
        // the given width and full height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.login_itv_logo);
        params.addRule(RelativeLayout.ABOVE, R.id.login_device_id);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    protected void showMainLoginDialog() {
        displayFragment(getBOLoginFragment());
    }

    protected SharedPreferences getLoginPreferences() {
        // The file name depends on the tablet flag through getLoginClassName. Private mode keeps
        // the file to this app.
        return getSharedPreferences(getLoginClassName(), Context.MODE_PRIVATE);
    }

    /**
     * Disables the listener, sends the OneSignal tags and opens the phone or tablet main activity.
     * Then it finishes, so Back does not return to the login screen.
     */
    void startMainActivity() {
        ItvLog.i(TAG, "Login successful");
        if (mLoginListener != null)
            mLoginListener.setEnabled(false);

        AppUtils.sendOneSignalTags();

        Intent intent;
        if (isTablet) {
            intent = new Intent(this, com.vallenex.android.itvfusion.devices.tablets.MainActivity.class);
        } else {
            intent = new Intent(this, com.vallenex.android.itvfusion.devices.phones.MainActivity.class);
        }

        Intent loginIntent = getIntent();
        String nfcCustomer = loginIntent.getStringExtra("NFC_CUSTOMER");
        // NFC extras are forwarded only when the NFC customer equals the session's customer id;
        // otherwise a media bundle, if present, is forwarded instead.
        if (nfcCustomer != null && nfcCustomer.equals(session.getSessionData().getCustomerId())) {
            intent.putExtra("NFC_CUSTOMER", nfcCustomer);
            intent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
            intent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
        } else if (loginIntent.hasExtra("media")) {
            intent.putExtra("media", loginIntent.getBundleExtra("media"));
        }
        startActivity(intent);
        finish();
    }

    /**
     * Passes false, so the stored device id is cleared too, then shows a fresh login fragment
     * built from the now-empty preferences.
     */
    private void invalidateLoginPreferences() {
        clearCredentials(false);
        showMainLoginDialog();
    }

    protected void clearCredentials(boolean saveDeviceId) {
        accounts = null;
        LoginUtils.clearLogin(session, saveDeviceId, getLoginPreferences());
        // Resetting the selection promise makes the next promiseSelectAccount wait for a new
        // choice instead of reusing the previous account.
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
    }

    private void restorePreferences() {
        // The logo file name comes from the default preferences, while the file itself is read
        // from the external cache directory.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String loginLogoFile = prefs.getString("LOGIN_LOGO_FILE", null);
        if (loginLogoFile != null) {
            ItvLog.i(TAG, "operator logo found in files: " + loginLogoFile);
            InputStream in = null;
            try {
                in = new FileInputStream(new File(getExternalCacheDir(), loginLogoFile));
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Scales from medium density to the screen density; for example, a 100 px wide
                    // image on a 480 dpi screen decodes to 300 px (100 × 480 / 160).
                    options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
                    options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
                    options.inScaled = true;
                    loginLogo = BitmapFactory.decodeStream(in, null, options);
                    ItvLog.d(TAG, "Login screen logo found");
                } finally {
                    // The inner finally closes the stream even if decoding throws. The outer catch
                    // logs read or close failures and leaves loginLogo unchanged.
                    in.close();
                }
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else {
            ItvLog.i(TAG, "operator logo not found in files");
        }
    }

    public Bundle readStoredPrefs() {
        Bundle args = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, accounts, saveEachPassword);
        // The intent extra wins over the auto_login_tablet resource default. Afterwards the extra
        // is set to false on the intent, so only the first fragment built from these prefs gets
        // auto-login.
        args.putBoolean("auto_login_chooser_tablet", getIntent().getBooleanExtra("auto_login_chooser_tablet", isTabletAutoLoginEnabled));
        getIntent().putExtra("auto_login_chooser_tablet", false);
        return args;
    }

    protected void saveLogin(UserAccountObject currentAccount, ItvSession.LoginData loginData) {
        UsersDataManager usersData = session.getUsers();
        LoginUtils.updateLastLoggedUser(getLoginPreferences(), usersData, currentAccount, loginData, saveEachPassword);
        if (usersData.areAccountsAvailable()) {
            // Copies the session's list so later changes to the cache do not touch the manager's
            // own list.
            accounts = new ArrayList<UserAccountObject>(usersData.getAccounts());
        }
    }

    /**
     * Four message ids get special titles or buttons. A positive button that opens a URL is added
     * only when there is both a label and a non-empty URL, and the negative label then changes to
     * Cancel. For example, a forced update with no URL from onError shows only Dismiss.
     */
    private void showError(final int messageId, final boolean refill) {
        String positiveButton = null;
        String negativeButton = getString(R.string.dismiss);
        String title = null;
        final String url;
        switch (messageId) {
            case R.string.login_failed:
                title = getString(R.string.wrong_credentials);
                url = null;
                break;

            case R.string.app_force_update_error_message:
                title = getString(R.string.update_required);
                positiveButton = getString(R.string.update);
                url = loginRestrictedUpdateUrl;
                break;
            case R.string.external_account_not_subscribed_for_minerva:
                positiveButton = getString(R.string.error_sign_up_button);
                url = getString(R.string.external_account_not_subscribed_for_minerva_url);
                break;
            case R.string.max_companion_devices:
                positiveButton = getString(R.string.manage_provisioned_devices);
                url = getString(R.string.url_manage_devices_login);
                break;
            default:
                url = null;
                break;
        }
        final AlertDialog dialog = new AlertDialog.Builder(getThemedContext()).create();
        if (title != null) dialog.setTitle(title);
        else dialog.setTitle(null);
        dialog.setMessage(getString(messageId));
        if (positiveButton != null && !TextUtils.isEmpty(url)) {
            negativeButton = getString(R.string.cancel);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.goToExternalUrl(SharedLogin.this, url, getThemedContext());
                        }
                    });

        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (refill) showMainLoginDialog();
                    }
                });
        // With refill set, closing the dialog by any means brings back a fresh login fragment;
        // without it the current screen stays.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (refill) showMainLoginDialog();
                    }
                });
        dialog.show();
    }

    protected void onLoginFailed(final int messageId) {
        // refill marks errors that require clearing the stored credentials; those are cleared
        // while keeping the device id.
        final boolean refill = EdgeCommError.isErrorRequiringClearCredentials(messageId);
        // Read before the credential changes below, which may commit a new fragment into the
        // container.
        final Fragment fragment = getCurrentFragment();

        if (refill)
            clearCredentials(true);

        // This error additionally wipes the device id and shows a fresh login fragment.
        if (messageId == R.string.email_login_required)
            invalidateLoginPreferences();

        // If the chooser is showing and credentials were cleared, the login form is redisplayed
        // with no dialog; every other case shows the error.
        if (fragment instanceof ChooserAuthFragment && refill) showMainLoginDialog();
        else showError(messageId, refill);
    }

    /**
     * The order matters. Forgetting home makes the session start a new home run. waitHome clears
     * the login promise and reattaches the callback. Only then is the promise resolved, so the
     * session's promiseLoginData yields this data; resolving before waitHome would be wiped by its
     * forgetResult.
     */
    protected void edgeLogin(ItvSession.LoginData loginData) {
        this.loginData = loginData;
        // When offline, onConnectionChanged has already shown the alert, and nothing else happens.
        if (!isConnectedToInternet())
            return;
        if (mLoginListener != null)
            mLoginListener.setEnabled(false);
        progressDialog.show();
        session.forgetHome(Promise.Amnesia.FULL);
        waitHome();
        getLoginPromise().resolve(Promise.forValue(loginData));
    }

    /**
     * Takes a View so it can act as a click handler; the URL is the view's tag, and tags that are
     * not strings are ignored.
     */
    public void goToUrl(View view) {
        final Object tag = view.getTag();
        if (tag instanceof String) {
            AppUtils.goToExternalUrl(this, (String) tag, getThemedContext());
        }
    }

    /**
     * Uses a custom centred title and a selectable message view instead of the dialog's own title
     * and message.
     */
    public void helpOption(View v) {
        final Resources res = getResources();

        TextView title = new TextView(this);
        title.setText(R.string.information);
        title.setPadding(10, 10, 10, 10);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ResourcesCompat.getColor(res, R.color.primary, null));

        TextView message = new TextView(this);
        message.setText(R.string.text_help_linkout);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setGravity(Gravity.CENTER);
        message.setPadding(10, 10, 10, 10);
        message.setTextIsSelectable(true);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setView(message)
                .setPositiveButton(R.string.ok, null)
                .create();

        dialog.show();

        // The dialog's views exist only after show(). The lookup can return null because a custom
        // view replaces the standard message, which the null check allows for.
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Asks first; confirming clears the credentials including the device id and shows a fresh
     * login form. Cancel does nothing.
     */
    public void clearCredentials(View view) {
        final AlertDialog dialog = new AlertDialog.Builder(getThemedContext()).create();
        dialog.setTitle(null);
        dialog.setMessage(getString(R.string.clear_credentials_warning_message));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.clear_credentials_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        invalidateLoginPreferences();
                    }
                });
        // The cast picks the overload that takes a click listener, since a bare null would be
        // ambiguous.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    /**
     * Holds a single listener, replacing any earlier one. The argument must not be null, since its
     * class name is logged.
     */
    void setLoginListener(LoginListener mLoginListener) {
        this.mLoginListener = mLoginListener;
        ItvLog.d(TAG, "login listener set " + mLoginListener.getClass().getName());
    }

    void removeLoginListener(LoginListener mLoginListener) {
        // Removes only when the same instance is registered, so an older listener cannot
        // unregister a newer one.
        if (this.mLoginListener == mLoginListener) {
            this.mLoginListener = null;
            ItvLog.d(TAG, "login listener removed " + mLoginListener.getClass().getName());
        }else {
            ItvLog.d(TAG, "login listener remove skipped for " + mLoginListener.getClass().getName());
        }
    }

    public static String getLoginClassName() {
        // Depends on the tablet flag held by LayoutUtils, which onCreate sets through
        // LayoutUtils.initialize.
        final boolean tablet = LayoutUtils.isTablet();
        return tablet ? TABLET_LOGIN : PHONE_LOGIN;
    }

    private Context getThemedContext() {
        return mThemedContext;
    }

    @Override
    public void onConnectionChanged(boolean isConnectedToInternet) {
        // With no listener registered, nothing happens: the offline alert is not shown and no
        // enable state changes.
        if (mLoginListener != null){
            if (isConnectedToInternet) {
                mLoginListener.setEnabled(true);
            } else {
                // The alert is shown only if it is not already visible, so repeated offline
                // reports do not stack dialogs.
                if (alertNoInternetConnection != null && !alertNoInternetConnection.isShowing())
                    alertNoInternetConnection.show();
                mLoginListener.setEnabled(false);
            }
        }
    }

    @Override
    public void onSystemRotationPropertyChanged() {
        AppUtils.setOrientation(getContentResolver(), this);
    }

    @Override
    public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
        // Always returns the same lazily created promise, which edgeLogin resolves.
        return getLoginPromise();
    }

    @Override
    public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData loginData, List<UserAccountObject> accounts) {
        // The listener gets the accounts to choose from. If no choice has been made yet, the
        // progress dialog is dismissed so the user can pick; the returned promise is resolved by
        // whoever calls the public getSelectAccountPromise.
        notifyListener(accounts);
        if (!getSelectAccountPromise().isFinished()){
            progressDialog.dismiss();
        }
        return getSelectAccountPromise();
    }

    private Promise<ItvSession.LoginData> getLoginPromise() {
        if (mLoginPromise == null){
            mLoginPromise = Promise.forLater();
            mLoginPromise.setTag("SharedLogin.mLoginPromise");
        }
        return mLoginPromise;
    }

    public Promise<UserAccountObject> getSelectAccountPromise(){
        if (mSelectAccountPromise == null){
            mSelectAccountPromise = Promise.forLater();
            mSelectAccountPromise.setTag("SharedLogin.mSelectAccountPromise");
        }
        return mSelectAccountPromise;
    }

    private void waitHome(){
        // Forgetting the login result makes the session wait for new data. Unsubscribing before
        // subscribing keeps repeated calls from onCreate and each edgeLogin from attaching the
        // callback twice.
        getLoginPromise().forgetResult(Promise.Amnesia.FULL);
        Promise<ManagerHolder> homePromise = session.home();
        homePromise.unsubscribe(loginCallback);
        homePromise.subscribe(loginCallback);
    }

    private void notifyListener(List<UserAccountObject> accounts) {
        if (mLoginListener != null) {
            // Only a non-empty list resets the login promise and reaches onLoginResult. A null or
            // empty list only re-enables the listener.
            if (accounts != null && accounts.size() > 0) {
                getLoginPromise().forgetResult(Promise.Amnesia.FULL);
                mLoginListener.onLoginResult(accounts);
            }
            mLoginListener.setEnabled(true);
        }
    }

    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Returns whatever fragment currently sits in the login container, or null if none has
        // been attached yet.
        return fragmentManager.findFragmentById(R.id.login_flipper);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop acting as the session's credentials provider once this activity is gone
        session.setCredentialsProvider(null);
    }

    public void changeLogoVisibility(int visibility) {
        // getBOLoginFragment calls this to hide the logo when it builds the Cognito form.
        ImageView logo = findViewById(R.id.login_itv_logo);
        logo.setVisibility(visibility);
    }
}
