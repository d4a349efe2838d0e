/*
 * Manages the Android `AccountManager` entries of type `com.lge.lgaccount`: checks whether any
 * exist, adds one built from the `AccountDatabase.AccountSet` singleton and prunes the rest, or
 * removes them all. Profile fields are stored as account user data, not in the account name.
 */
package com.lge.lgaccount.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.lge.lgaccount.config.DebugConfig.DebugLog;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lib.logging.Logger;

public class AccountHelper {

    /**
     * True when `AccountManager` lists at least one account of this type on the device.
     */
    public static boolean hasAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.lge.lgaccount");
        return accounts.length > 0;
    }

    /**
     * The account is named by the display name, gets no password, and stores the `AccountSet`
     * fields under the upper-case user-data keys below. It returns the result of
     * `addAccountExplicitly`, which is false when an account of that name and type already exists.
     */
    public static boolean addAccount(Context context) {
        Logger.verbose("Add account");

        AccountDatabase.AccountSet accountSet = AccountDatabase.AccountSet.getInstance();
        Account newAccount = new Account(accountSet.displayName, "com.lge.lgaccount");

        Bundle b = new Bundle();
        b.putString("USERID", accountSet.userId);
        b.putString("DISPLAYNAME", accountSet.displayName);
        b.putString("USERNO", accountSet.userNo);
        b.putString("USERTYPE", accountSet.userType);
        b.putString("USERNAME", accountSet.userName);
        b.putString("FIRSTNAME", accountSet.firstName);
        b.putString("LASTNAME", accountSet.lastName);
        b.putString("COUNTRYCODE", accountSet.countryCode);
        b.putString("COUNTRYNAME", accountSet.countryName);
        b.putString("AGE", accountSet.age);
        b.putString("GENDER", accountSet.gender);
        b.putString("DATEOFBIRTH", accountSet.dateOfBirth);
        b.putString("ADDRESS", accountSet.address);
        b.putString("STREET", accountSet.street);
        b.putString("CITY", accountSet.city);
        b.putString("STATE", accountSet.state);
        b.putString("ZIP", accountSet.zip);
        b.putString("SECONDARYEMAIL", accountSet.secondaryEmail);
        b.putString("MOBILENUMBER", accountSet.mobileNumber);

        AccountManager am = AccountManager.get(context);
        boolean result = am.addAccountExplicitly(newAccount, null, b);

        // Pruning runs even when the add failed, so an existing account with the same display name
        // survives while accounts with any other name get removal requests. The removals have no
        // callback, and their completion is not awaited.
        Account[] accounts = am.getAccountsByType("com.lge.lgaccount");

        // Only the account just added is kept
        for(Account acc : accounts) {
            if(!acc.name.equals(accountSet.displayName)) {
                am.removeAccount(acc, null, null);
            }
        }

        if (!result) {
            DebugLog.showAndLogError(context, "Failed to add LG Account into Account Manager");
        }

        return result;
    }

    /**
     * Always returns true; each removal is only requested with no callback, so accounts may still
     * be listed right after this returns.
     */
    public static boolean removeAllAccounts(Context context) {
        Logger.verbose("Remove account");

        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.lge.lgaccount");

        for(Account account : accounts) {
            am.removeAccount(account, null, null);
        }

        return true;
    }
}
