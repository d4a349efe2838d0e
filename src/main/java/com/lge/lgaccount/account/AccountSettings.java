package com.lge.lgaccount.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lge.lgaccount.R;
import com.lge.lgaccount.config.DebugConfig.DebugLog;
import com.lge.lgaccount.config.DebugConfig.LanguagePref;
import com.lge.lgaccount.config.DebugConfig.RequestTimeout;
import com.lge.lgaccount.config.Endpoints;
import com.lge.lgaccount.database.AccountDatabase.AccountSet;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lgaccount.signin.BaseSignInActivity;
import com.lge.lgaccount.signin.SignInUrlBuilder;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.StringUtil;
import com.lge.onyx.OnyxError;

import java.util.HashMap;
import java.util.Map;

public class AccountSettings extends BaseSignInActivity {

	/**
	 * The account is refreshed only on success, but the toast and the reload of the user-info page
	 * happen for any error code.
	 */
	private void handleUpdateAccount(int errorCode) {
		Logger.verbose("Update account (errorCode=%d)", errorCode);

		if (errorCode == 0) {
			super.showProgress(true);
			AccountManager2.getInstance(this).updateAccount();
		}
		
		AppUtil.showToast(this, (errorCode == 0) ? R.string.lgaccount_user_info_changed : R.string.lgaccount_unknown_error);
		loadPage("com.lge.lgaccount.action.SHOW_USERINFO");
	}

	/**
	 * Hands the result to dispatchResult on a worker thread, so handlers and their loadPage calls
	 * run off the main thread.
	 */
	private void postResult(final int opCode, final int errorCode) {
		super.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				dispatchResult(opCode, errorCode);
			}
		});
	}

	private void postCallback(final Uri uri) {
		Logger.verbose("Callback URL: %s", uri);
		
		super.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				handleCallback(uri);
			}
		});
	}

	private void postPage(final String pageAction) {
		super.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				loadPage(pageAction);
			}
		});
	}

	/**
	 * On success, the account and its token are both removed before the activity closes with
	 * RESULT_OK; on failure, the user-info page is reloaded.
	 */
	private void handleRemoveAccount(int errorCode) {
		Logger.verbose("Remove account (errorCode=%d)", errorCode);

		if (errorCode == 0) {
			super.showProgress(true);
			AccountManager2.getInstance(this).removeAccount();
			AccountManager2.getInstance(this).removeToken();
		}
		
		if (errorCode == 0) {
			AppUtil.showToast(this, R.string.lgaccount_account_deleted);
			AppUtil.closeActivity(this, Activity.RESULT_OK, null);
		} else {
			AppUtil.showToast(this, R.string.lgaccount_unknown_error);
			loadPage("com.lge.lgaccount.action.SHOW_USERINFO");
		}
	}

	/**
	 * Codes 100/101 update the account, 200 the password, 300/800 remove the account, 301/801
	 * update services and 999 handles session expiry; unknown codes are ignored.
	 */
	private void dispatchResult(int opCode, int errorCode) {
		switch (opCode) {
		case 999:
			handleSessionExpired(errorCode);
			break;

		case 100:
		case 101:
			handleUpdateAccount(errorCode);
			break;

		case 200:
			handleUpdatePassword(errorCode);
			break;

		case 800:
		case 300:
			handleRemoveAccount(errorCode);
			break;

		case 801:
		case 301:
			handleUpdateService(opCode, errorCode);
			break;

		default:
			break;
		}
	}

	private void handleCallback(Uri uri) {
		int opCode = 999;
		int errorCode = -2;

		String opValue = (uri != null) ? uri.getQueryParameter("opCode") : null;
		String errValue = (uri != null) ? uri.getQueryParameter("errorCode") : null;

		Logger.verbose("Callback URL: " + uri);
		opCode = StringUtil.toInteger(opValue, opCode);
		errorCode = StringUtil.toInteger(errValue, errorCode);

		postResult(opCode, errorCode);
	}

	private void loadPage(String pageAction) {
		try {
			if (AccountManager2.getInstance(this).isTokenExpired()) {
				// An expired token skips loading and goes through dispatch as (999, -1), which
				// shows the sign-in-again dialog.
				postResult(999, -1);
				return;
			}

			String url = buildRequestUrl(pageAction);
			Map<String, String> headers = buildHeaders(pageAction);
			long timeout = RequestTimeout.getTimeoutMillis(this);
			startLoading(url, headers, timeout);
			
		} catch (Exception e) {
			Logger.error("Exception : " + e);
			// Any failure, including no stored account or an unrecognised action, loads the
			// generic error page with a 0L timeout.
			startLoading(OnyxError.getUrl("GENERIC_ERROR"), 0L);
		}
	}

	/**
	 * Throws "Invalid account" when the database is empty and "Invalid URL" when pageAction
	 * matches none of the five actions; loadPage turns both into the error page.
	 */
	private String buildRequestUrl(String pageAction) throws Exception {
		if (!AccountSet.hasAccount()) {
			throw new Exception("Invalid account");
		}

		AccountSet accountSet = AccountSet.getInstance();
		Endpoints endpoints = Endpoints.createForContext(this);
		SignInUrlBuilder params = new SignInUrlBuilder();
		String userUrl;

		params.setParam("country", accountSet.countryCode);
		params.setParam("language", LanguagePref.getSelectedLanguage(this));
		params.setParam("debuggable", DebugLog.getFlag(this));
		params.setParam("show_select_country", null);
		params.setParam("show_add_services", null);
		params.setParam("show_3rd_party_login", null);
		params.setParam("svcCode", null);
		params.setParam("callbackUrl", "callback://lgaccount_callback");
		params.setParam("oauthTokenExpiredFlag", null);
		params.setParam("is_startup", null);
		params.setParam("fromApp", null);
		params.setParam("user_id", accountSet.userId);
		params.setParam("user_id_type", accountSet.userType);
		params.setParam("user_display_name", accountSet.displayName);
		params.setParam("user_credential", null);
		// The third-party fields repeat the stored user id, user type and display name.
		params.setParam("thirdPartyId", accountSet.userId);
		params.setParam("thirdParty", accountSet.userType);
		params.setParam("set_userid", accountSet.displayName);
		params.setParam("thirdPartyToken", null);

		if ("com.lge.lgaccount.action.SHOW_AUTHUSERINFO".equals(pageAction)) {
			userUrl = params.buildUrl(endpoints.editInfoConfirmPasswordUrl);

		} else if ("com.lge.lgaccount.action.SHOW_USERINFO".equals(pageAction)) {
			userUrl = params.buildUrl(endpoints.editInfoUrl);

		} else if ("com.lge.lgaccount.action.SHOW_SERVICES".equals(pageAction)) {
			userUrl = params.buildUrl(endpoints.serviceUrl);

		} else if ("com.lge.lgaccount.action.SHOW_SUPPORT".equals(pageAction)) {
			userUrl = params.buildUrl(endpoints.supportUrl);

		} else if ("com.lge.lgaccount.action.SHOW_DELETE_ACCOUNTINTRO".equals(pageAction)) {
			// Only the delete-intro page gets directCancelMembership=Y.
			params.setParam("directCancelMembership", "Y");
			userUrl = params.buildUrl(endpoints.deleteAccountIntroUrl);

		} else {
			throw new Exception("Invalid URL");
		}
		return userUrl;
	}

	private void handleUpdatePassword(int errorCode) {
		Logger.verbose("Update password (errorCode=%d)", errorCode);
		
		// After a password change, progress is hidden and the dialog leads to a fresh token,
		// because the user must sign in again.
		if (errorCode == 0) {
			super.showProgress(false);
			showMessageDialog(getString(R.string.lgaccount_pw_changed_signin_again));
		} else {
			AppUtil.showToast(this, R.string.lgaccount_unknown_error);
			loadPage("com.lge.lgaccount.action.SHOW_USERINFO");
		}
	}

	private void handleUpdateService(int opCode, int errorCode) {
		Logger.verbose("Update service (errorCode=%d)", errorCode);
		
		if (errorCode == 0) {
			super.showProgress(true);
			AccountManager2.getInstance(this).updateServices();
		}
		
		AppUtil.showToast(this, (errorCode == 0)
				? R.string.lgaccount_service_withdrawal_completed
				: R.string.lgaccount_unknown_error);
		
		// Opcode 801 closes the activity with RESULT_OK after the toast, while 301 stays and
		// reloads the user-info page.
		if (opCode == 801) {
			AppUtil.closeActivity(this, Activity.RESULT_OK, null);
		} else {
			loadPage("com.lge.lgaccount.action.SHOW_USERINFO");
		}
	}

	private Map<String, String> buildHeaders(String pageAction) {
		Map<String, String> headers = new HashMap<String, String>();

		// Every page request carries the current session key under X-emp_session.
		headers.put("X-emp_session", AccountManager2.getInstance(this).getSessionKey());

		return headers;
	}

	private void handleSessionExpired(int errorCode) {
		// Only -1, the code loadPage uses for an expired token, shows the sign-in dialog; any
		// other code closes with RESULT_CANCELED.
		if (errorCode == -1) {
			super.showProgress(false);
			showMessageDialog(getString(R.string.lgaccount_session_expired_signin_again));

		} else {
			AppUtil.showToast(this, R.string.lgaccount_unknown_error);
			AppUtil.closeActivity(this, Activity.RESULT_CANCELED, null);
		}
	}

	private void showMessageDialog(final String message) {
		// The dialog is built on the main thread because callers may be on a worker thread.
		super.runOnMainThread(new Runnable() {

			private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openUpdateToken();
				}
			};

			private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					openUpdateToken();
				}
			};

			// OK and cancel both open the UPDATE_TOKEN action with app id LGA.SETTING, passing
			// FLAG_ACTIVITY_FORWARD_RESULT so that activity's result goes to this activity's
			// caller.
			private void openUpdateToken() {
				Intent intent = new Intent("com.lge.lgaccount.action.UPDATE_TOKEN");
				intent.putExtra("com.lge.lgaccount.extra.app_id", "LGA.SETTING");
				AppUtil.openActivity(AccountSettings.this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettings.this);
				builder.setMessage(message);
				builder.setTitle(R.string.lgaccount_note);
				builder.setPositiveButton(android.R.string.ok, okListener);
				builder.setOnCancelListener(cancelListener);
				builder.show();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Progress is shown before the first page is queued.
		super.showProgress(true);
		postPage(getIntent().getAction());
	}

	@Override
	public boolean onRedirectPage(String url) {
		// Callback URLs are parsed and handled here and answered with false; every other URL goes
		// to the base implementation.
		if (url != null && url.startsWith("callback://lgaccount_callback")) {
			postCallback((url != null) ? Uri.parse(url) : null);
			return false;
		}
		return super.onRedirectPage(url);
	}
}
