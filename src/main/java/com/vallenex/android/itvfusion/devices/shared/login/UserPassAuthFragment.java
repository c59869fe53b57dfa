/*
 * Builds a login form from server, username, password, device-name and remember-me fields, and
 * turns the field values into login data for the base fragment. The fields are filled first from
 * the fragment arguments, then from the session's last logged credentials. The server field is
 * overwritten and hidden when a predefined server is configured. The login button hides the
 * keyboard, stores the last credentials and starts the login. A non-empty account list in the
 * result hands control back to the SharedLogin activity's main login dialog.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;

import java.util.List;

public class UserPassAuthFragment extends BOAuthFragment implements View.OnClickListener {

    /**
     * Views and username type are set in onCreateView, so getLoginData and onClick need the view
     * to have been created first.
     */
    private AppCompatEditText serverEdit;
    private AppCompatEditText usernameEdit;
    private AppCompatEditText passwordEdit;
    private CheckBox rememberCheck;
    private AppCompatEditText deviceEdit;
    private SessionDataManager.UsernameType type;

    private TextView signUpText;
    private TextView forgotUsernamePasswordText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The username type comes from a string resource, so it is fixed per build and not taken
        // from the arguments.
        String typeStr = getString(R.string.default_username_type);
        type = SessionDataManager.UsernameType.getByValue(typeStr);
        View layout = inflater.inflate(R.layout.login_backoffice, container, false);
        serverEdit = (AppCompatEditText) layout.findViewById(R.id.login_server);
        usernameEdit = (AppCompatEditText) layout.findViewById(R.id.login_user);
        passwordEdit = (AppCompatEditText) layout.findViewById(R.id.login_pass);
        rememberCheck = (CheckBox) layout.findViewById(R.id.login_save);

        deviceEdit = (AppCompatEditText) layout.findViewById(R.id.login_device_name);

        String serverUrl;
        String username = "";
        String password = "";
        String deviceName = "";
        boolean remember = false;
        TextView titleText = (TextView) layout.findViewById(R.id.login_text_title);
        Bundle args = getArguments();
        // A resource flag that takes part in deciding, further down, whether the remember-me
        // checkbox stays visible.
        boolean remembeMe = getResources().getBoolean(R.bool.show_remember_me_phone);
        // Without arguments the server is empty and the other fields keep their empty or false
        // defaults.
        if (args != null) {
            serverUrl = args.getString("server_url");
            username = args.getString("username");
            password = args.getString("password");
            remember = args.getBoolean("remember_me");
            deviceName = args.getString("device_name");
        } else {
            serverUrl = "";
        }

        // Username and password fall back separately to the session's last logged values when
        // missing or empty, so an argument username can be shown with a stored password.
        if (TextUtils.isEmpty(username)) {
            username = ItvSession.getInstance().getLastLoggedUsername();
        }
        if (TextUtils.isEmpty(password)) {
            password = ItvSession.getInstance().getLastLoggedPassword();
        }
        serverEdit.setText(serverUrl);
        usernameEdit.setText(username);
        // Only these two username types get an email-style keyboard; every other type keeps the
        // layout's input type.
        if (type == SessionDataManager.UsernameType.CVA || type == SessionDataManager.UsernameType.ETI_TVID) {
            usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        }

        signUpText = (TextView) layout.findViewById(R.id.html_txt_sign_up);
        forgotUsernamePasswordText = (TextView) layout.findViewById(R.id.html_txt_forgot_credentials);

        // The sign-up and recovery links are filled only when the layout contains both views.
        if (signUpText != null && forgotUsernamePasswordText != null) {
            signUpText.setText(Html.fromHtml(getContext().getString(R.string.html_sign_up_new_account)));
            forgotUsernamePasswordText.setText(Html.fromHtml(getContext().getString(R.string.html_login_credentials_recover)));
        }

        passwordEdit.setText(password);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        deviceEdit.setText(deviceName);
        rememberCheck.setChecked(remember);
        // For example, on a phone with the flag off the checkbox is hidden, while on a tablet with
        // tablet auto-login disabled it stays visible whatever the flag says.
        if (!remembeMe && (!isTablet || isTabletAutoLoginEnabled)) {
            rememberCheck.setVisibility(View.GONE);
        }

        // A non-empty predefined server replaces whatever server came from the arguments and hides
        // the field, so getLoginData still reads this value.
        String hiddenServer = getResources().getString(R.string.predefined_server);
        if (!hiddenServer.isEmpty()) {
            serverEdit.setText(hiddenServer);
            serverEdit.setVisibility(View.GONE);
            // The title is revealed only when the layout gives it text.
            if (!TextUtils.isEmpty(titleText.getText())) {
                titleText.setVisibility(View.VISIBLE);
            }
        }

        View loginBtn = layout.findViewById(R.id.login_button);
        loginBtn.setOnClickListener(this);

        return layout;
    }

    @Override
    public ItvSession.LoginData getLoginData() {
        String server = serverEdit.getText().toString();
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String device = deviceEdit.getText().toString();
        boolean remember = rememberCheck.isChecked();
        // Auto-provisioning is on for every username type except ACCOUNT_ID, which follows
        // autoProvisionWithAccountId instead.
        boolean autoProv = (type != SessionDataManager.UsernameType.ACCOUNT_ID) || autoProvisionWithAccountId;
        return new ItvSession.LoginData(server, username, password, device, type, remember, autoProv, subAccountsEnabled);
    }

    @Override
    public void onLoginResult(List<UserAccountObject> accounts) {
        // A null or empty account list leaves the form on screen.
        if (accounts != null && accounts.size() > 0) {
            SharedLogin activity = (SharedLogin) getActivity();
            activity.showMainLoginDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Credentials are saved before login starts, and the password is stored as null unless
            // remember-me is checked.
            ItvSession.getInstance().saveLastLoggedCredentials(usernameEdit.getText().toString(), rememberCheck.isChecked() ? passwordEdit.getText().toString() : null);
            login(true, false);
        }
    }
}
