/*
 * Callback contract between the login flow and its screen: the screen can be enabled or disabled,
 * it receives the accounts found on login, and it supplies the entered LoginData. The constants
 * are string keys for login values.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.UserAccountObject;

import java.util.List;

public interface LoginListener
{

	/**
	 * Each key is the lowercase constant name, except AUTO_LOGIN_ACC_CHOOSER_TABLET.
	 */
	public static final String SERVER_URL = "server_url";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String REMEMBER_ME = "remember_me";
	public static final String AUTO_LOGIN = "auto_login";
	public static final String AUTO_LOGIN_ACC_CHOOSER_TABLET = "auto_login_chooser_tablet";
	public static final String DEVICE_NAME = "device_name";
	public static final String USER_ACCOUNTS = "user_accounts";

	public void setEnabled(boolean enabled);

	public void onLoginResult(List<UserAccountObject> accounts);

	public ItvSession.LoginData getLoginData();
}
