/*
 * Loads the confirm-user web page for the user id and country given as intent extras and turns the
 * page's set_result call into an activity result. A missing extra reports error 1 immediately. A
 * result of 200 or 300 shows a mismatch toast and keeps the activity open. Any other code finishes
 * with RESULT_OK and a USER_CONFIRMED intent whose result flag is true only for 0.
 */
package com.lge.lgaccount.account;

import android.content.Intent;
import android.os.Bundle;

import com.lge.lgaccount.R;
import com.lge.lgaccount.config.DebugConfig.DebugLog;
import com.lge.lgaccount.config.DebugConfig.LanguagePref;
import com.lge.lgaccount.config.DebugConfig.RequestTimeout;
import com.lge.lgaccount.config.Endpoints;
import com.lge.lgaccount.signin.BaseSignInActivity;
import com.lge.lgaccount.signin.SignInUrlBuilder;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.ListUtil;
import com.lge.lib.util.StringUtil;

import java.util.List;

public class UserConfirm extends BaseSignInActivity {

	/**
	 * Both fields are read from extras in onCreate before the page load that uses them is queued.
	 */
	private String userId = null;
	private String countryCode = null;
	
	private void postResult(final int errorCode) {
		// Runs on the main thread because handleResult shows toasts and finishes the activity.
		super.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				handleResult(errorCode);
			}
		});
	}
	
	private void postConfirmPage() {
		super.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				loadConfirmPage();
			}
		});
	}

	private void handleResult(int errorCode) {
		
		switch(errorCode) {
		// On 200 and 300 the activity stays open, so the user can try again on the page.
		case 200:
			AppUtil.showToast(this, R.string.lgaccount_email_mismatched);
			break;
		case 300:
			AppUtil.showToast(this, R.string.lgaccount_pw_not_matched);
			break;
		default:
			// The activity result is always RESULT_OK here; success or failure is carried by the
			// result and description extras.
			Intent intent = new Intent("com.lge.lgaccount.action.USER_CONFIRMED");
			intent.putExtra("com.lge.lgaccount.extra.result", (errorCode == 0));
			intent.putExtra("com.lge.lgaccount.extra.description", (errorCode == 0) ? "Success" : "Failure");
			intent.putExtra("com.lge.lgaccount.extra.USER_ID", userId);
	
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	private void loadConfirmPage() {
		// Endpoints are chosen from the country extra rather than a stored account, so this works
		// before any account is saved.
		Endpoints endpoints = Endpoints.createForCountry(this, countryCode);
		SignInUrlBuilder params = new SignInUrlBuilder();

		params.setParam("country", countryCode);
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
		params.setParam("user_id", userId);
		// The user id is always sent with a fixed user_id_type, and the third-party fields are
		// left null.
		params.setParam("user_id_type", "LGE");
		params.setParam("user_display_name", null);
		params.setParam("user_credential", null);
		params.setParam("thirdPartyId", null);
		params.setParam("thirdParty", null);
		params.setParam("set_userid", null);
		params.setParam("thirdPartyToken", null);

		String pageUrl = params.buildUrl(endpoints.confirmUserUrl);
		long timeout = RequestTimeout.getTimeoutMillis(this);
		
		super.startLoading(pageUrl, timeout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.showProgress(true);
		userId = getIntent().getStringExtra("com.lge.lgaccount.extra.USER_ID");
		countryCode = getIntent().getStringExtra("com.lge.lgaccount.extra.COUNTRY_CODE");
		
		// Example: without COUNTRY_CODE, postResult(1) reaches the default branch and returns
		// result false with "Failure".
		if (userId == null || countryCode == null) {
			postResult(1);
		} else {
			postConfirmPage();
		}
	}

	@Override
	public void onExecuteFunc(String name, String script, List<Object> args) {
		super.onExecuteFunc(name, script, args);
		
		if ("set_result".equals(name)) {
			DebugLog.showAndLogInfo(this,
					"Execute (%s) with (%s)", "set_result", StringUtil.toString(args, ", "));
			
			// The first argument is cast to Integer; when ListUtil.size reports no arguments, 400
			// is used, which falls to the default branch as a failure.
			postResult((ListUtil.size(args) > 0) ? ((Integer) args.get(0)).intValue() : 400);
		}
	}

}
