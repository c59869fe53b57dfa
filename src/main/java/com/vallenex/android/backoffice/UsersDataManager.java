/*
 * Keeps the customer's user accounts as a list in memory and saves them as a JSON array in
 * app-private SharedPreferences, read and written through CryptoUtils. The constructor loads the
 * saved list and prefers the older key when it holds data, removing that key afterwards.
 * retrieveAndStoreAccounts fetches the list from the edge manager, keeps each account's locally
 * entered password and save preference, saves the result, then gives the current account and
 * parental unlock string to SessionDataManager. updateAccount runs on the network bus and can copy
 * a changed PIN to the other accounts. customerId is set only by a fetch or resync, and a
 * non-forced fetch is skipped while it is set.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UsersDataManager implements Singleton {
    private static final String TAG = UsersDataManager.class.getSimpleName();

    // sub account related stuff
    private static final String OLD_SUB_ACCOUNTS = "sub_accounts";
    /**
     * The key that every save writes to; OLD_SUB_ACCOUNTS is only read and removed.
     */
    public static final String NEW_SUB_ACCOUNTS = "new_sub_accounts";

    /**
     * Written after each fetch with the edge manager's API level; nothing in this class reads it.
     */
    private static final String SERVER_API_LEVEL = "server_api_level";

    /**
     * Passed as the first argument to every CryptoUtils read and write; the constructor sets it to
     * the package name.
     */
    private final String secret;
    private final SharedPreferences preferences;
    /**
     * Stays null when nothing is stored or the stored JSON fails to parse, until a fetch or resync
     * sets it.
     */
    private List<UserAccountObject> accounts;

    private String customerId;

    public UsersDataManager(Context context) {
        // getApplicationContext can return null, so the given context is kept in that case.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        secret = context.getPackageName();

        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // moved is true only when the data came from the old key, and it is passed on to
        // parseFromJSONArray.
        boolean moved = true;
        String accountsStr = CryptoUtils.getString(getSecret(), preferences, OLD_SUB_ACCOUNTS, "");
        String nKey = OLD_SUB_ACCOUNTS;
        if (TextUtils.isEmpty(accountsStr)) {
            nKey = NEW_SUB_ACCOUNTS;
            moved = false;
            accountsStr = CryptoUtils.getString(getSecret(), preferences, NEW_SUB_ACCOUNTS, "");
        }

        if (!TextUtils.isEmpty(accountsStr)) {
            try {
                JSONArray accountsArr = new JSONArray(accountsStr);
                accounts = UserAccountObject.parseFromJSONArray(accountsArr, moved);
            } catch (JSONException e) {
                // Removes the key that was read so the bad value is not parsed again on the next
                // start; accounts stays null.
                preferences.edit().remove(nKey).apply();
                ItvLog.e(TAG, "Problem retrieving accounts from local storage", e);
            }
            // The old key is removed even if parsing failed, so the migration is attempted only
            // once.
            if (moved) {
                preferences.edit().remove(OLD_SUB_ACCOUNTS).apply();
            }
        }
    }

    /**
     * Clears the same list object that getAccounts hands out, so callers holding it see it empty;
     * customerId is reset only if a list existed. The empty string saved here reads as no data in
     * the constructor.
     */
    public void wipeAccounts() {
        if (accounts != null) {
            accounts.clear();
            customerId = null;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(NEW_SUB_ACCOUNTS, "");
        editor.apply();
    }

    /**
     * Exceptions from the edge fetch propagate. Whether the fetch runs or is skipped, the session
     * always gets its current account, unlock string and onAccountCompleted afterwards.
     */
    public void retrieveAndStoreAccounts(final SessionDataManager sessionDataManager, final boolean force) throws Exception {
        ItvEdgeManager edgeManager = sessionDataManager.getEdgeManager();
        if (!TextUtils.isEmpty(customerId) && !force) {
            ItvLog.d(TAG, "Skip retrieveAndStoreAccounts. Already retrieved accounts for customer ID: " + customerId);
        } else {
            ItvLog.d(TAG, "Call retrieveAndStoreAccounts()");
            JSONArray accountsArray = edgeManager.getAccounts();

            List<UserAccountObject> newAccounts = UserAccountObject.parseFromJSONArray(accountsArray, false);

            // Matches accounts by ID. Example: old [A with password x, B] and fetched [A, C] give
            // [A with password x, C]; B is dropped and C starts without a password.
            if (accounts != null) {
                for (UserAccountObject oldAcc : accounts) {
                    for (UserAccountObject newAcc : newAccounts) {
                        if (newAcc.getAccountId().equals(oldAcc.getAccountId())) {
                            newAcc.setUserEnteredPassword(oldAcc.getUserEnteredPassword());
                            newAcc.setPasswordSavePreference(oldAcc.getPasswordSavePreference());
                        }
                    }
                }
            }

            accounts = newAccounts;
            customerId = sessionDataManager.getCustomerId();

            SharedPreferences.Editor editor = preferences.edit();
            putAccounts(editor, accounts);
            editor.putInt(SERVER_API_LEVEL, ItvEdgeManager.getApiLevel());
            editor.apply();
        }

        // getCurrentAccount returns null when the session's account ID is not in the list, so the
        // current account can be set to null.
        sessionDataManager.setCurrentAccount(getCurrentAccount(sessionDataManager.getAccountId()));
        setUnlockString(sessionDataManager);

        sessionDataManager.onAccountCompleted();
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    /**
     * If there is no primary account, the session keeps its previous unlock string.
     */
    private void setUnlockString(SessionDataManager sessionDataManager) {
        final UserAccountObject account = getPrimaryAccount();
        if (account != null) {
            sessionDataManager.setParentalUnlockString(account.getPIN());
        }
    }

    /**
     * Each server update is sent with the primary account's PIN, so a primary account must exist.
     * onAccountUpdated throws inside the callable when the returned ID is not in the list.
     */
    public Promise<UserAccountFullInfo> updateAccount(final SessionDataManager sessionDataManager, final UserAccountObject userAcc, final boolean resetBoInfo) {
        final ItvEdgeManager edgeManager = sessionDataManager.getEdgeManager();
        return edgeManager.getBus().network.makePromise(() -> {
            final UserAccountFullInfo fi = edgeManager.updateAccount(userAcc, getPrimaryAccount().getPIN());

            final Promise<UserAccountFullInfo> r = Promise.forValue(onAccountUpdated(sessionDataManager, fi));

            // Each other account in the session's user list whose PIN differs gets the updated
            // account's PIN and is sent to the server. A failure for one account is ignored so the
            // rest and the main result still go ahead.
            if (ItvSession.getInstance().syncAccountsPin()) {
                for (UserAccountObject acc : ItvSession.getInstance().getUsers().getAccounts()) {
                    if (!acc.getAccountId().equals(userAcc.getAccountId())) {
                        if (!acc.getPIN().equals(userAcc.getPIN())) {// need changing
                            acc.setPIN(userAcc.getPIN());
                            try {
                                final UserAccountFullInfo updI = edgeManager.updateAccount(acc, getPrimaryAccount().getPIN());
                                onAccountUpdated(sessionDataManager, updI);
                            } catch (Exception e) {
                                //ignoring
                            }
                        }
                    }
                }
            }

            // The cached responses are purged only after the update result resolves, and the
            // result is then passed through unchanged.
            if (resetBoInfo) {
                return r.then((Functions.F1<UserAccountFullInfo, UserAccountFullInfo>) input -> {
                    ItvSession.getInstance().purgeCachedResponses();
                    return input;
                });
            } else {
                return r;
            }
        });
    }

    public Promise<UserAccountFullInfo> getAccountInfo(final UserAccountObject acc) {
        final ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
        // Fails at once, without a network call, when the session has no edge manager.
        if (edgeManager == null)
            return Promise.forError(new RuntimeException("No session found"));

        return edgeManager.getBus().network.makePromise(() -> Promise.forValue(getAccountInfo(acc, edgeManager)));
    }

    private UserAccountFullInfo getAccountInfo(UserAccountObject acc, ItvEdgeManager edgeManager) throws Exception {
        return edgeManager.getAccountInfo(acc);
    }

    /**
     * Returns the live list, not a copy, and may return null.
     */
    public List<UserAccountObject> getAccounts() {
        return accounts;
    }

    /**
     * Returns the first account whose ID matches, or null when the list is null or empty, accId is
     * null or no ID matches.
     */
    public UserAccountObject getCurrentAccount(final String accId) {
        if (accounts != null && accounts.size() > 0 && accId != null) {
            for (UserAccountObject account : accounts) {
                if (account.getAccountId().equals(accId)) {
                    return account;
                }
            }
        }

        return null;
    }

    public UserAccountObject getPrimaryAccount() {
        if (accounts != null) {
            for (UserAccountObject account : accounts) {
                if (account.isPrimaryAcc()) {
                    return account;
                }
            }
        }

        return null;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Locks on the list object itself; returns false when no list was ever loaded.
     */
    public boolean areAccountsAvailable() {
        if (accounts != null) {
            synchronized (accounts) {
                return !accounts.isEmpty();
            }
        }
        return false;
    }

    /**
     * Copies only the entered password and name into the stored entry with the same ID, and saves
     * only when a match is found. The list must be loaded.
     */
    public void onAccountUpdated(final UserAccountObject account) {
        boolean found = false;
        for (final UserAccountObject obi : accounts) {
            if (obi.getAccountId().equals(account.getAccountId())) {
                obi.setUserEnteredPassword(account.getUserEnteredPassword());
                obi.setName(account.getName());
                found = true;
                break;
            }
        }

        if (found) {
            final SharedPreferences.Editor editor = preferences.edit();
            putAccounts(editor, accounts);
            editor.apply();
        } else {
            ItvLog.w(TAG, "user not found!");
        }
    }

    /**
     * updateFrom merges the server's full info into the matching entry. The list is saved and the
     * unlock string refreshed, then the input is returned unchanged so callers can wrap it in a
     * promise.
     */
    private UserAccountFullInfo onAccountUpdated(final SessionDataManager sessionDataManager, final UserAccountFullInfo userAcc) throws EdgeCommException {
        final String accId = userAcc.getAccountId();
        UserAccountObject acc = null;
        for (final UserAccountObject obi : accounts) {
            if (obi.getAccountId().equals(accId)) {
                acc = obi;
                acc.updateFrom(userAcc);
                break;
            }
        }

        if (acc == null) {
            throw new EdgeCommException("user account id not found: " + accId);
        }

        final SharedPreferences.Editor editor = preferences.edit();
        putAccounts(editor, accounts);
        editor.apply();

        setUnlockString(sessionDataManager);

        return userAcc;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * If JSON conversion fails nothing is put for the key, so apply saves only the editor's other
     * changes, such as the API level.
     */
    private void putAccounts(final SharedPreferences.Editor editor, final List<UserAccountObject> accs) {
        try {
            final String s = ItvList.toJSONArray(accs).toString();
            CryptoUtils.putString(getSecret(), editor, NEW_SUB_ACCOUNTS, s);
        } catch (JSONException je) {
        }
    }

    @Override
    public void cleanup() {
    }

    /**
     * Adopts the other manager's list reference, so both managers then share and change the same
     * list.
     */
    public void resync(UsersDataManager fresh) {
        accounts = fresh.getAccounts();
        customerId = fresh.getCustomerId();
    }
}
