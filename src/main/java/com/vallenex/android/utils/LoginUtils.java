package com.vallenex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginUtils {

    public static final String TAG = "LoginUtils";

    public static final String CHOOSER_LOGOUT_CLEAR_CREDENTIALS = "CVA_CLEAR_CREDENTIALS";
    public static final String LAST_LOGGED_USER = "lastSuccessfulLogin";

    public static void setLoggedIn(SharedPreferences preferences, boolean loggedIn) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as the string "YES" or "NO". getLoggedIn treats anything other than "YES" as
        // logged out.
        editor.putString("LOGGED_IN", loggedIn ? "YES" : "NO");
        editor.apply();

    }

    public static boolean getLoggedIn(SharedPreferences preferences) {
        return "YES".equals(preferences.getString("LOGGED_IN", "NO"));
    }

    /**
     * Reads stored prefs for Edge URI, login credentials and "remember me".
     */
     public static Bundle readStoredPrefs(Context context,
                                          SharedPreferences preferences,
                                          ItvSession session,
                                          List<UserAccountObject> accounts,
                                          boolean useAccountPassword) {

        // A predefined server overrides the saved address. After that the fallback order is saved
        // login, last logged server, then the suggested server.
        String serverAddress = context.getString(R.string.predefined_server);

        // Auto login preference
        boolean autoLogin = getLoggedIn(preferences);

        Bundle bundle = new Bundle();
        boolean rememberPassword;
        String deviceName = getDeviceName(context);

        // Login details
        ItvSession.LoginData loginData = session.getSavedLoginData();
        // Resource default for remember-me. Saved login data overrides it.
        rememberPassword = context.getResources().getBoolean(R.bool.save_login_password);

        // Try getting existing login data
        if (loginData == null && hasOldLoginData(preferences, session)) {
            loginData = getOldLoginData(preferences, session, useAccountPassword, rememberPassword);
        }

        String username = "", password = "";
        if (loginData != null) {
            if (TextUtils.isEmpty(serverAddress)) {
                serverAddress = ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https);
            }
            username = loginData.username;
            rememberPassword = loginData.remember;
            deviceName = loginData.device;
            password = loginData.password;
        }

        // A username stored as an account id is mapped to that account's name. It must happen
        // before the password lookup below, which matches by name.
        username = getUserForAccountId(username, accounts);

        // If there is an account with a saved password, use that instead
        if (useAccountPassword) {
            UserAccountObject account = getUserAccountObject(username, accounts);
            if (account != null) {
                String accountPass = account.getUserEnteredPassword();
                if (!TextUtils.isEmpty(accountPass)) {
                    password = accountPass;
                }
            }
        }

        // If there is no predefined server, use the last logged one
        if (TextUtils.isEmpty(serverAddress)) {
            serverAddress = session.getLastLoggedServer();
        }

        if (TextUtils.isEmpty(serverAddress)) {
            serverAddress = context.getString(R.string.suggested_server);
        }

        bundle.putString("username", username);
        bundle.putString("server_url", serverAddress);
        bundle.putBoolean("remember_me", rememberPassword);
        bundle.putString("device_name", deviceName);
        bundle.putBoolean("auto_login", autoLogin);
        bundle.putString("password", password);
        if (accounts != null) {
            try {
                JSONArray array = ItvList.toJSONArray(accounts);
                bundle.putString("user_accounts", array.toString());
            } catch (JSONException ex) {
                ItvLog.w(TAG, ex.toString());
            }
        }

        // The last logged user is stored encrypted with the users' secret and decrypted here. It
        // is null when absent.
        String ret = CryptoUtils.getString(session.getUsers().getSecret(), preferences, LAST_LOGGED_USER, null);
        bundle.putString(LAST_LOGGED_USER, ret);
        return bundle;
    }

    /**
     * Get UserAccountObject with given username after successive login
     */
    private static UserAccountObject getUserAccountObject(String userName, List<UserAccountObject> accounts) {
        // Returns null when the lists are missing or there is no match. The caller then keeps the
        // password from the login data.
        if (accounts == null || userName == null) {
            return null;
        }

        for (UserAccountObject account : accounts) {
            if (userName.equals(account.getName())) {
                return account;
            }
        }

        return null;
    }

    private static String getUserForAccountId(String username, List<UserAccountObject> accounts) {
        if (accounts == null || username == null) {
            return username;
        }

        for (UserAccountObject each : accounts) {
            // Only the first account with a matching id is used.
            if (username.equals(String.valueOf(each.getAccountId()))) {
                username = String.valueOf(each.getName());
                break;
            }
        }
        return username;
    }

    public static boolean hasPredefinedServer(Context context) {
        // Returns true when predefined_server is set.
        return !TextUtils.isEmpty(context.getString(R.string.predefined_server));
    }

    /**
     * Updates the login related shared preferences
     */
    public static void updateLoginPreferences(SharedPreferences preferences,
                                              ItvSession.LoginData loginData,
                                              String deviceId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DEVICE_ID", deviceId);
        // Credentials are flagged for clearing only when the user did not choose remember-me. A
        // remembered login leaves the flag as it was.
        if (!loginData.remember) {
            editor.putString(CHOOSER_LOGOUT_CLEAR_CREDENTIALS, "YES");
        }
        // Always drops the legacy plain PASSWORD entry after a login.
        editor.remove("PASSWORD");
        editor.apply();
    }

    public static void updateLastLoggedUser(SharedPreferences preferences, UsersDataManager usersDM,
                                            UserAccountObject loggedUserAccount, ItvSession.LoginData loginData,
                                            boolean successful) {
        // The password preference is saved only after a successful login. The last user id is
        // recorded even after a failed attempt.
        if (successful && loggedUserAccount != null) {
            loggedUserAccount.setPasswordSavePreference(loginData.remember);
            usersDM.onAccountUpdated(loggedUserAccount);
        }
        if (loggedUserAccount != null && !TextUtils.isEmpty(loggedUserAccount.getAccountId())) {
            SharedPreferences.Editor editor = preferences.edit();
            CryptoUtils.putString(usersDM.getSecret(), editor, LAST_LOGGED_USER, loggedUserAccount.getAccountId());
            editor.apply();
        }
    }

    public static void clearLogin(ItvSession session, boolean clearAll, SharedPreferences preferences) {
        // Accounts are wiped before the saved login data is cleared. Preferences are reset
        // afterwards.
        session.getUsers().wipeAccounts();
        session.clearSavedLoginData(clearAll);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LoginUtils.CHOOSER_LOGOUT_CLEAR_CREDENTIALS, "NO");
        // A null value through the editor removes the key.
        editor.putString(LoginUtils.LAST_LOGGED_USER, null);
        editor.apply();
    }

    public static int getImageResource(String id, Map<String, Integer> avatarsMap) {
        // Ids ending in "/null" and ids not found in the map both fall back to the default avatar.
        if (id == null || id.endsWith("/null")) {
            return R.drawable.log_in_avatar_00;
        }
        if (avatarsMap.containsKey(id)) {
            return avatarsMap.get(id);
        } else {
            return R.drawable.log_in_avatar_00;
        }
    }

    public static String getDeviceName(Context context) {
        String deviceName = null;
        // Settings.Global.DEVICE_NAME exists only from API 25 (N_MR1). Earlier, or when it is
        // empty, the device model is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            deviceName = android.provider.Settings.Global.getString(context.getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = android.os.Build.MODEL;
        }
        return deviceName;
    }

    /**
     * Old login data encoding, read for conversion to the new one (LoginData encrypted json object)
     */

    public static boolean hasOldLoginData(SharedPreferences preferences, ItvSession session) {
        String serverAddress = CryptoUtils.getString(session.getUsers().getSecret(), preferences, "SERVER_ADDRESS", "");
        return !TextUtils.isEmpty(serverAddress);
    }

    private static ItvSession.LoginData getOldLoginData(SharedPreferences preferences, ItvSession session, boolean autoRegister, boolean savePasswordValue) {
        String secret = session.getUsers().getSecret();
        String serverAddress = CryptoUtils.getString(secret, preferences, "SERVER_ADDRESS", "");
        String serverPort = CryptoUtils.getString(secret, preferences, "SERVER_PORT", "");
        boolean serverHttps = preferences.getBoolean("SERVER_HTTPS", true);
        String username = CryptoUtils.getString(secret, preferences, "USERNAME", "");
        String password = CryptoUtils.getString(secret, preferences, "PASSWORD", "");
        boolean savePassword = preferences.getBoolean("SAVE_PASSWORD", savePasswordValue);
        String deviceName = preferences.getString("DEVICE_NAME", android.os.Build.MODEL);
        // Legacy usernames are treated as account ids, which is why readStoredPrefs maps them back
        // to names.
        return new ItvSession.LoginData(ItvEdgeManager.makeAddress(serverAddress, serverPort, serverHttps), username, password, deviceName, SessionDataManager.UsernameType.ACCOUNT_ID, savePassword, autoRegister, true);
    }

    public static void clearOldLoginData(SharedPreferences preferences, ItvSession session) {
        String secret = session.getUsers().getSecret();
        SharedPreferences.Editor editor = preferences.edit();
        // Overwrites the values with empty encrypted strings so hasOldLoginData returns false from
        // then on.
        CryptoUtils.putString(secret, editor, "SERVER_ADDRESS", "");
        CryptoUtils.putString(secret, editor, "SERVER_PORT", "");
        editor.putBoolean("SERVER_HTTPS", false);
        CryptoUtils.putString(secret, editor, "USERNAME", "");
        CryptoUtils.putString(secret, editor, "PASSWORD", "");
        editor.putBoolean("SAVE_PASSWORD", false);
        editor.putString("DEVICE_NAME", "");
        editor.apply();
    }

    /**
     * Keys are avatar ids. The three maps must keep the same key set so every avatar has matching
     * selected and profile images.
     */
    public static final Map<String, Integer> AVATARS = new HashMap<String, Integer>() {{
        put("6", R.drawable.log_in_avatar_01);
        put("2", R.drawable.log_in_avatar_02);
        put("8", R.drawable.log_in_avatar_03);
        put("4", R.drawable.log_in_avatar_04);
    }};

    public static final Map<String, Integer> AVATARS_SELECTED = new HashMap<String, Integer>() {{
        put("6", R.drawable.log_in_avatar_01_selected);
        put("2", R.drawable.log_in_avatar_02_selected);
        put("8", R.drawable.log_in_avatar_03_selected);
        put("4", R.drawable.log_in_avatar_04_selected);
    }};

    public static final Map<String, Integer> AVATARS_PROFILE = new HashMap<String, Integer>() {{
        put("6", R.drawable.log_in_avatar_01_profile);
        put("2", R.drawable.log_in_avatar_02_profile);
        put("8", R.drawable.log_in_avatar_03_profile);
        put("4", R.drawable.log_in_avatar_04_profile);
    }};
}
