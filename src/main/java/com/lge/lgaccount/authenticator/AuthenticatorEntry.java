/*
 * Activity launched by AccountAuthenticator that carries out an add-account or confirm-credentials
 * request and reports back through the AccountAuthenticatorResponse in its launch Intent. onCreate
 * reads that response and routes by action. Each branch either fails at once or starts a
 * sub-activity with request code 100, and onActivityResult routes the returned Intent by its
 * action to build the result bundle. Each path that runs a branch ends with response.onResult or
 * finishWithError, followed by closing the activity. The response and launch intent fields are set
 * once in onCreate and read by the later steps.
 */
package com.lge.lgaccount.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lge.lgaccount.R;
import com.lge.lgaccount.database.AccountDatabase.AccountSet;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.StringUtil;

public class AuthenticatorEntry extends Activity {

    /**
     * Must be non-null before any handler runs, since finishWithError and the result handlers call
     * it directly. onCreate ensures this by finishing when it is absent.
     */
    private AccountAuthenticatorResponse response = null;
    private Intent intent = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(StringUtil.toString(getIntent()));

        // A missing launch Intent is replaced by an empty one, which has no response extra and so
        // leads straight to finish().
        intent = (getIntent() != null) ? (getIntent()) : (new Intent());
        response = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (response != null) {
            handleAction(intent.getAction());
        } else {
            // With no response to report to, the activity closes without calling onResult or
            // onError.
            finish();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(StringUtil.toString(data));

        // Any result other than RESULT_OK is reported as ERROR_CODE_CANCELED, including the user
        // backing out of the sub-activity. requestCode is not checked, because both branches use
        // 100.
        if (resultCode == Activity.RESULT_OK) {
            handleResponse(data);
        } else {
            finishWithError(AccountManager.ERROR_CODE_CANCELED, "CANCELED");
        }
    }

    /**
     * Maps the action set by AccountAuthenticator to a branch, and an unknown action fails with
     * BAD_REQUEST. The returned boolean is ignored by onCreate.
     */
    private boolean handleAction(final String action) {
        boolean result = false;

        if ("com.lge.lgaccount.action.AM_ADD_ACCOUNT".equals(action)) {
            result = startAddAccount();
        } else if ("com.lge.lgaccount.action.AM_CONFIRM_USER".equals(action)) {
            result = startUserConfirm();
        } else {
            result = finishWithError(AccountManager.ERROR_CODE_BAD_REQUEST, "BAD REQUEST");
        }

        return result;
    }

    private boolean startAddAccount() {
        boolean result = false;

        final AccountManager manager = AccountManager.get(this);
        // Only one account of this type is allowed. If AccountManager already lists one, the user
        // sees a toast and the request fails with UNSUPPORTED_OPERATION.
        final Account[] accounts = manager.getAccountsByType("com.lge.lgaccount");

        if (accounts.length > 0) { // already added
            AppUtil.showToast(this, R.string.lgaccount_already_exist_account);
            result = finishWithError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "UNSUPPORTED OPERATION");
        } else { // not added
            final String packageName = intent.getStringExtra("androidPackageName");
            // The app id sent to the add-account screen is fixed whatever the caller package is;
            // the package name is only logged.
            final String appId = "LGA.SETTING";

            if ("com.android.settings".equals(packageName)) {}

            Logger.verbose("Add account");
            Logger.verbose("  packageName=" + packageName);
            Logger.verbose("  appId=" + appId);

            // Starts the add-account flow by implicit action. The reply handled in handleResponse
            // is matched on the ACCOUNT_ADDED action.
            final Intent intent = new Intent("com.lge.lgaccount.action.ADD_ACCOUNT");
            intent.putExtra("com.lge.lgaccount.extra.app_id", appId);
            startActivityForResult(intent, 100);

            result = true;
        }

        return result;
    }

    private boolean startUserConfirm() {
        boolean result = false;

        final Bundle userdata = intent.getParcelableExtra(AccountManager.KEY_USERDATA);
        // COUNTRYCODE comes from the options bundle that confirmCredentials stored as
        // KEY_USERDATA. A missing bundle yields null and so BAD_REQUEST below.
        final String countryCode = ((userdata != null) ? (userdata.getString("COUNTRYCODE")) : (null));
        final String userId = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

        Logger.verbose("Confirm user");
        Logger.verbose("  userId=" + userId);
        Logger.verbose("  countryCode=" + countryCode);

        // The confirm screen gets both values. For example, a caller passing options without
        // COUNTRYCODE gets BAD_REQUEST and no screen is shown.
        if ((userId != null) && (countryCode != null)) {
            final Intent confirmIntent = new Intent("com.lge.lgaccount.action.CONFIRM_USER");
            confirmIntent.putExtra("com.lge.lgaccount.extra.USER_ID", userId);
            confirmIntent.putExtra("com.lge.lgaccount.extra.COUNTRY_CODE", countryCode);
            startActivityForResult(confirmIntent, 100);

            result = true;
        } else {
            result = finishWithError(AccountManager.ERROR_CODE_BAD_REQUEST, "BAD REQUEST");
        }

        return result;
    }

    private boolean handleResponse(final Intent intent) {
        boolean result = false;
        // A null result Intent becomes an empty action and an empty bundle, so it falls through to
        // INVALID_RESPONSE instead of throwing.
        final String action = (intent != null) ? (intent.getAction()) : (new String());
        final Bundle bundle = (intent != null) ? (intent.getExtras()) : (new Bundle());

        if ("com.lge.lgaccount.action.ACCOUNT_ADDED".equals(action)) {
            result = handleAccountAdded(bundle);
        } else if ("com.lge.lgaccount.action.USER_CONFIRMED".equals(action)) {
            result = handleUserConfirmed(bundle);
        } else {
            result = finishWithError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "INVALID RESPONSE");
        }

        return result;
    }

    private boolean handleAccountAdded(final Bundle bundle) {
        boolean result = false;
        // A missing result extra defaults to false, so a reply without it counts as
        // BAD_AUTHENTICATION.
        final boolean addResult = bundle.getBoolean("com.lge.lgaccount.extra.result", false);
        final String addDescription = bundle.getString("com.lge.lgaccount.extra.description", null);

        Logger.verbose("Account added");
        Logger.verbose("  result=" + addResult);
        Logger.verbose("  description=" + addDescription);

        if (addResult == false) {
            result = finishWithError(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "BAD AUTHENTICATION");
        } else {
            final Bundle resultBundle = new Bundle();
            resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.lge.lgaccount");
            // The account name is read from the AccountSet singleton, not from the reply bundle.
            // This code relies on that singleton holding the new user id once the reply arrives.
            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, AccountSet.getInstance().userId);

            // onResult delivers the final bundle to the AccountManager caller; the activity is
            // then closed through AppUtil.
            response.onResult(resultBundle);
            result = AppUtil.closeActivity(this, Activity.RESULT_OK, null);
        }

        return result;
    }

    private boolean handleUserConfirmed(final Bundle bundle) {
        boolean result = false;
        final boolean confirmResult = bundle.getBoolean("com.lge.lgaccount.extra.result", false);
        final String confirmDescription = bundle.getString("com.lge.lgaccount.extra.description", null);
        final String userId = bundle.getString("com.lge.lgaccount.extra.USER_ID", null);

        Logger.verbose("User confirmed");
        Logger.verbose("  result=" + confirmResult);
        Logger.verbose("  description=" + confirmDescription);
        Logger.verbose("  userId=" + userId);

        if (confirmResult == false) {
            result = finishWithError(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "BAD AUTHENTICATION");
        } else {
            final Bundle resultBundle = new Bundle();
            // Unlike the add branch, the user id comes from the reply's USER_ID extra.
            // KEY_BOOLEAN_RESULT is set to true here, since false was handled above.
            resultBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, confirmResult);
            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, userId);
            resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.lge.lgaccount");

            response.onResult(resultBundle);
            result = AppUtil.closeActivity(this, Activity.RESULT_OK, null);
        }

        return result;
    }

    /**
     * Common failure exit: it logs, passes the error code and message to the caller through
     * onError, then closes the activity and returns closeActivity's result.
     */
    private boolean finishWithError(final int errorCode, final String errorMessage) {
        Logger.error("Error: errorCode=%d, errorMessage=%s", errorCode, errorMessage);
        response.onError(errorCode, errorMessage);
        return AppUtil.closeActivity(this, Activity.RESULT_OK, null);
    }

}
