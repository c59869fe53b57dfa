/*
 * Shows the accounts available for login as pages in a ViewPager with dot indicators, and logs in
 * as the account the user picks. Accounts come from the session's user data or, failing that, from
 * the "user_accounts" JSON argument. A tapped account that requires a PIN first goes through a PIN
 * dialog. In onStart, a single available account can be logged in automatically, sometimes after
 * refreshing the accounts. Every login resolves the SharedLogin activity's select-account promise
 * with currentUser. getLoginData depends on currentUser having been set by a tap, the last logged
 * user or the single-account path.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.LoginListener;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.BOAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooserAuthFragment extends BOAuthFragment implements View.OnClickListener, LoginListener, ViewPager.OnPageChangeListener, PagerItemSelected {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Set in onStart and cleared once a refresh request has been issued, so only the first refresh
     * after each start is forced.
     */
    private boolean mForceRequestAccounts;

    private ViewPager pager;
    private LinearLayout indicatorsHolder;
    private LoginPagerAdapter customPagerAdapter;
    private Drawable viewpagerIndicatorSelected;
    private Drawable viewpagerIndicatorNotSelected;
    /**
     * One indicator per pager page, created only when there are at least two pages.
     */
    private ImageView[] dots;

    /**
     * Index space used by onItemSelected positions.
     */
    private List<UserAccountObject> accounts;

    /**
     * The account used for login data and the PIN check, and the value sent through the
     * select-account promise.
     */
    private UserAccountObject currentUser;
    /**
     * Read from the arguments once per view creation; it gates restoring the last logged user and
     * the single-account auto-login.
     */
    private boolean isNotPopFromBackStack = false;
    private boolean disableRequiresPin = false;

    @Override
    public void onPageSelected(int position) {
        // Every dot is reset before the new page is highlighted, so only one dot is selected at a
        // time.
        final int pagesCount = customPagerAdapter.getCount();
        //Deselect the previous selected
        for (int i = 0; i < pagesCount; i++) {
            dots[i].setImageDrawable(viewpagerIndicatorNotSelected);
        }
        // Select current page
        dots[position].setImageDrawable(viewpagerIndicatorSelected);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.login_list_accounts, container, false);

        Resources r = getResources();

        viewpagerIndicatorSelected = ResourcesCompat.getDrawable(r, R.drawable.view_pager_indicator_selected, null);
        viewpagerIndicatorNotSelected = ResourcesCompat.getDrawable(getResources(), R.drawable.view_pager_indicator_nonselected, null);
        pager = (ViewPager) layout.findViewById(R.id.login_users_pager);

        // Runs before the adapter exists, so only the account list is loaded here and no adapter
        // or indicators are refreshed.
        getAccounts(layout);

        // Getting last logged in user Name
        String lastSuccessfulLoginName = getArguments().getString("lastSuccessfulLogin", null);
        UserAccountObject lastLoggedUser = null;
        UsersDataManager usersDm = ItvSession.getInstance().getUsers();
        // The last user is looked up only when a name was passed and the session reports accounts
        // available.
        if (lastSuccessfulLoginName != null && usersDm.areAccountsAvailable()) {
            lastLoggedUser = usersDm.getCurrentAccount(lastSuccessfulLoginName);
        }
        customPagerAdapter = new LoginPagerAdapter(getActivity(), accounts, this);
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(customPagerAdapter);
        pager.addOnPageChangeListener(this);
        isNotPopFromBackStack = getArguments().getBoolean("NOT_POP_FROM_BACK_STACK", false);

        // Must come after setAdapter, since it reads the page count and current item. It must also
        // come before setLastLoggedUser, because moving the pager fires onPageSelected, which
        // writes to dots.
        setupIndicatorsController(layout);

        if (isNotPopFromBackStack) {
            setLastLoggedUser(lastLoggedUser);
        }

        disableRequiresPin = getResources().getBoolean(R.bool.disable_requires_pin_on_sub_account_selection);

        // Clears the flag in the arguments after it has been read, so a later recreation of this
        // view, for example from the back stack, sees false.
        getArguments().putBoolean("NOT_POP_FROM_BACK_STACK", false);
        return layout;
    }

    private void shouldAutoLoginOrRefresh(boolean isNotPopFromBackStack) {
        // A refresh is considered only on a tablet with tablet auto-login disabled, when a user is
        // already selected and the view was not popped from the back stack. Every other case goes
        // straight to loginSingleUser.
        if ((currentUser != null) && isNotPopFromBackStack && isTablet && !isTabletAutoLoginEnabled) {
            // When started from the initializer, refresh the accounts before trying a single-user login
            Intent intent = getActivity().getIntent();
            if (intent.getBooleanExtra("startedFromInitializer", false)) {
                // onLoginResult reloads the account list before loginSingleUser checks it. Errors
                // are ignored, so no single-user login follows a failed refresh.
                ItvSession.getInstance().requestAccounts(getLoginData(), mForceRequestAccounts)
                        .subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
                            @Override
                            protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> result) {
                                ChooserAuthFragment.this.onLoginResult(result.second);
                                loginSingleUser();
                            }

                            @Override
                            protected void onError(Exception e) {
                            }
                        });
                // Cleared right after the request is issued, not when it completes.
                mForceRequestAccounts = false;
            } else {
                loginSingleUser();
            }
        } else {
            loginSingleUser();
        }
    }

    private void loginSingleUser() {
        // Logs in automatically only when exactly one account exists, the view was not popped from
        // the back stack, and shouldAutoLogin is false. It does nothing once the session's home
        // has finished.
        if (accounts != null && accounts.size() == 1 && isNotPopFromBackStack && !shouldAutoLogin(getArguments())) {
            currentUser = accounts.get(0);
            if (!ItvSession.getInstance().home().isFinished()) {
                login(false, true);
            }
        }
    }

    private void setLastLoggedUser(UserAccountObject lastLoggedUser) {
        if (lastLoggedUser == null || accounts == null) {
            return;
        }
        for (int i = 0; i < accounts.size(); i++) {
            UserAccountObject uao = accounts.get(i);
            if (uao.equals(lastLoggedUser)) {
                // The account index is capped at the last page, because pages can hold several
                // accounts. For example, with 2 pages a match at index 7 selects page 1.
                if (i > customPagerAdapter.getCount() - 1) {
                    i = customPagerAdapter.getCount() - 1;
                }
                pager.setCurrentItem(i);
                // Uses the matched account, since after the clamp i may no longer index it.
                currentUser = uao;
                break;
            }
        }
    }

    @Override
    public void onStart() {
        // Force a fresh accounts request
        mForceRequestAccounts = true;
        shouldAutoLoginOrRefresh(isNotPopFromBackStack);
        super.onStart();
    }

    private void getAccounts(View layout)
    {
        accounts = ItvSession.getInstance().getUsers().getAccounts();
        if (accounts != null) {
            // Works on its own list, so later changes to the session's list do not show up here
            // until the next reload.
            accounts = new ArrayList<>(accounts);
        }
        // Only on a reload after the view was built: the adapter gets the new list and the
        // indicators are rebuilt for the new page count.
        if (customPagerAdapter != null) {
            customPagerAdapter.setAccounts(accounts);
            customPagerAdapter.notifyDataSetChanged();
            indicatorsHolder.removeAllViews();
            setupIndicatorsController(layout);
        }
        // If the argument JSON fails to parse, the error is logged and accounts stays null.
        if (accounts == null) {
            try {
                String accountJSON = getArguments().getString("user_accounts", null);
                JSONArray accountArray = new JSONArray(accountJSON);
                accounts = UserAccountObject.parseFromJSONArray(accountArray, true);
            } catch (JSONException ex) {
                ItvLog.e(TAG, ex.toString());
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupIndicatorsController(View layout) {
        indicatorsHolder = (LinearLayout) layout.findViewById(R.id.login_list_indicators_holder);
        indicatorsHolder.removeAllViews();
        int count = customPagerAdapter.getCount();

        // With zero or one page no dots are shown.
        if (count <= 1) {
            return;
        }

        dots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            dots[i] = new ImageView(getActivity());
            dots[i].setImageDrawable(viewpagerIndicatorNotSelected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(8, 0, 8, 0);
            indicatorsHolder.addView(dots[i], params);
        }
        // Select current page
        dots[pager.getCurrentItem()].setImageDrawable(viewpagerIndicatorSelected);
    }

    @Override
    public void onLoginResult(List<UserAccountObject> accounts) {
        // The passed list is not used; the accounts are reloaded from the session into the current
        // view.
        getAccounts(getView());
    }

    @Override
    protected void enableChild(View layout) {
        layout.setEnabled(true);
    }

    @Override
    public ItvSession.LoginData getLoginData() {
        // Stored preferences from a SharedLogin activity take precedence, and the fragment
        // arguments are used only when none are available.
        Bundle prefs = null;
        FragmentActivity activity = getActivity();
        if (activity instanceof SharedLogin) {
            SharedLogin parentActivity = (SharedLogin)activity;
            prefs = parentActivity.readStoredPrefs();
        }
        if (prefs == null) {
            prefs = getArguments();
        }
        String server = prefs.getString("server_url");
        // The selected account's id and password are the credentials, always sent with the
        // ACCOUNT_ID username type.
        String username = currentUser.getAccountId();
        String password = currentUser.getPassword();
        String device = prefs.getString("device_name");
        boolean remember = prefs.getBoolean("remember_me");

        return new ItvSession.LoginData(server, username, password, device, SessionDataManager.UsernameType.ACCOUNT_ID, remember, autoProvisionWithAccountId, subAccountsEnabled);
    }

    @Override
    public void onClick(View view) {
        //Unused
    }

    @Override
    public void onItemSelected(int position) {
        // Accounts that require login prompt for a PIN unless the resource flag disables the
        // prompt on sub-account selection.
        currentUser = accounts.get(position);

        if (currentUser.isLoginRequired() && !disableRequiresPin) {
            createPinDialog(getContext());
        } else {
            login(false, true);
        }
    }

    @Override
    protected boolean shouldAutoLogin(Bundle args) {
        // On a tablet, a set "auto_login" is replaced by "auto_login_chooser_tablet", which
        // defaults to isTabletAutoLoginEnabled. A missing "auto_login" stays false. No auto-login
        // happens without a selected user.
        boolean autoLogin = args.getBoolean("auto_login");
        if (autoLogin && isTablet) {
            autoLogin = args.getBoolean("auto_login_chooser_tablet", isTabletAutoLoginEnabled);
        }
        return currentUser != null && autoLogin;
    }

    @Override
    protected void login(boolean skipPin, boolean ignorePin) {
        // Clearing "auto_login" in the arguments makes later shouldAutoLogin calls return false
        // for this fragment.
        getArguments().putBoolean("auto_login", false);
        super.login(skipPin, ignorePin);

        SharedLogin activity = (SharedLogin) getActivity();
        // Runs right after super.login, whatever that call does, and requires the host activity to
        // be a SharedLogin.
        activity.getSelectAccountPromise().resolve(Promise.forValue(currentUser));
    }

    private void createPinDialog(Context context) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.pin_request_title);
        final AppCompatEditText editText = new AppCompatEditText(context);
        editText.setHint(R.string.account_chooser_pin_hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialogBuilder.setView(editText);
        // The positive button gets a null listener here and a real one in the show listener.
        // Clicks then go only to that listener and do not dismiss the dialog by default, so a
        // wrong PIN keeps it open.
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = dialogBuilder.create();
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        editText.requestFocus();

        dialog.setOnShowListener((dialogInterface) -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The typed text must equal the account's PIN exactly. A mismatch changes the
                // title and hint and clears the field for another try.
                if (editText.getEditableText().toString().equals(currentUser.getPIN())) {
                    dialog.dismiss();
                    ChooserAuthFragment.this.login(false, true);
                } else {
                    dialog.setTitle(R.string.incorrect_pin_title);
                    editText.setHint(R.string.account_chooser_incorrect_pin_hint);
                    editText.setText("");
                }
            });
            editText.requestFocus();
        });
        // Resets the field on any dismissal, including cancel.
        dialog.setOnDismissListener((dialogInterface) -> {
            editText.setHint(R.string.account_chooser_pin_hint);
            editText.setText("");
        });
        dialog.show();
    }
}
