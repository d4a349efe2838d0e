/*
 * Bound service that gives the platform AccountManager the binder of an AccountAuthenticator
 * created in onCreate. On destroy it compares the app's own record (AccountSet.hasAccount) with
 * the accounts the system lists for the type. When the system lists none but the app still has
 * one, it removes the app's stored account and token through AccountManager2.
 */
package com.lge.lgaccount.authenticator;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lge.lgaccount.database.AccountDatabase.AccountSet;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lib.logging.Logger;

public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator = null;

    @Override
    public IBinder onBind(final Intent intent) {
        Logger.verbose("onBind (account=%d)", AccountManager.get(this).getAccountsByType("com.lge.lgaccount").length);
        // The platform runs onCreate before onBind, so authenticator is set by the time it is read
        // here.
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        Logger.verbose("onCreate (account=%d)", AccountManager.get(this).getAccountsByType("com.lge.lgaccount").length);
        super.onCreate();

        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        final boolean hasAccount = AccountSet.hasAccount();
        final boolean removed = (AccountManager.get(this).getAccountsByType("com.lge.lgaccount").length == 0);

        if (removed && hasAccount) {
            Logger.verbose("Remove account and revoke token");
            AccountManager2.getInstance(this).removeAccount();
            AccountManager2.getInstance(this).removeToken();
        }

        Logger.verbose("onDestroy (account=%d)", AccountManager.get(this).getAccountsByType("com.lge.lgaccount").length);
        super.onDestroy();
    }

}
