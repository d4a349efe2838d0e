/*
 * Implements the platform account authenticator. Only adding an account and confirming credentials
 * do real work: each packs the request into an Intent aimed at AuthenticatorEntry and hands that
 * Intent back to the caller. The AccountAuthenticatorResponse travels inside the Intent, and the
 * activity later reports the outcome through it. The other overridden callbacks only log and
 * return null.
 */
package com.lge.lgaccount.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.StringUtil;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Holds the application context rather than the one passed in; the Intents built below use it
     * to target AuthenticatorEntry.
     */
    private Context context = null;

    public AccountAuthenticator(Context context) {
        super(context.getApplicationContext());
        this.context = context.getApplicationContext();
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        Logger.error("getAuthTokenLabel (authTokenType=%s)", authTokenType);
        return null;
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        Logger.error("editProperties (accountType=%s)", accountType);
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) {
        Logger.error("getAuthToken (name=%s)", account.name);
        return null;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) {
        Logger.error("updateCredentials (name=%s)", account.name);
        return null;
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) {
        Logger.error("hasFeatures (name=%s)", account.name);
        return null;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        Logger.verbose("addAccount (accountType=%s)", accountType);

        // The action string selects the add-account branch in AuthenticatorEntry.handleAction. The
        // caller's package name from options is passed on as androidPackageName for that activity
        // to read.
        final Intent intent = new Intent("com.lge.lgaccount.action.AM_ADD_ACCOUNT", null, context, AuthenticatorEntry.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("androidPackageName", options.getString("androidPackageName"));

        final Bundle bundle = new Bundle();
        // Returning an Intent under KEY_INTENT makes AccountManager start that activity instead of
        // treating this bundle as the final result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options) {
        Logger.verbose("confirmCredentials");
        Logger.verbose("  account=" + account.name);
        Logger.verbose("  options=" + StringUtil.toString(options));

        // Passes the account name, and the options bundle as KEY_USERDATA, so
        // AuthenticatorEntry.startUserConfirm can read the user id and the COUNTRYCODE entry. If
        // either is missing, that method ends with BAD_REQUEST.
        final Intent intent = new Intent("com.lge.lgaccount.action.AM_CONFIRM_USER", null, context, AuthenticatorEntry.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(AccountManager.KEY_USERDATA, options);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

}
