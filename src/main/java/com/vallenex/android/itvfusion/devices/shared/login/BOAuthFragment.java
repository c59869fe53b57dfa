/*
 * Validates the fields from getLoginData and either shows an information dialog for the first
 * failed check or passes the data to the activity's edgeLogin. Auto-login fires once, only when
 * the arguments carry the flag plus a server, username and password.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;

public abstract class BOAuthFragment extends AuthFragment {

	@Override
	protected void login() {
		login(false, true);
	}
	
	/**
	 * Checks run in order and stop at the first failure. The password is required only when
	 * forceAll is true, and the email format is checked only in a UserPassAuthFragment with
	 * validate_username_as_email set.
	 */
	protected void login(boolean forceAll, boolean interactive) {
		ItvSession.LoginData data = getLoginData();

		if(TextUtils.isEmpty(data.address)) {
			showServerEmptyError();
		} else if (TextUtils.isEmpty(data.username)) {
			showUsernameError();
		} else if(getResources().getBoolean(R.bool.validate_username_as_email) && !Patterns.EMAIL_ADDRESS.matcher(data.username).matches() && this instanceof UserPassAuthFragment){
			showInvalidEmailUsernameError();
		} else if(forceAll && TextUtils.isEmpty(data.password)) {
			showPasswordError();
		} else {
			((SharedLogin) getActivity()).edgeLogin(data);
		}
	}
	
	private void showServerEmptyError() {
		showError(R.string.login_alert_server_not_provided_msg);
	}

	private void showInvalidEmailUsernameError() {
		showError(R.string.validate_username_as_email_error);
	}

	private void showUsernameError() {
		// If the configured default username type maps to a defined type, the external-account
		// message is shown; UNDEFINED selects the account-id message.
		int resId = SessionDataManager.UsernameType
			.getByValue(getResources().getString(R.string.default_username_type)) != SessionDataManager.UsernameType.UNDEFINED ?
					R.string.login_alert_ext_acc_not_provided_msg :
					R.string.login_alert_account_id_not_provided_msg;
		showError(resId);
	}

	private void showPasswordError() {
		showError(R.string.login_alert_password_not_provided_msg);
	}

	private void showError(int resId) {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.information)
				.setMessage(resId)
				.setPositiveButton(R.string.dismiss, null).show();
	}

	@Override
	protected boolean shouldAutoLogin(Bundle data){
		boolean autoLogin = data.getBoolean("auto_login");
		// The flag is cleared in the arguments even when the method returns false, so a later
		// onStart does not log in again.
		data.putBoolean("auto_login", false);
		String address = data.getString("server_url", "");
		String username = data.getString("username", "");
		String password = data.getString("password", "");
		return autoLogin &&
				!address.isEmpty() &&
				!username.isEmpty() &&
				!password.isEmpty();
	}
}
