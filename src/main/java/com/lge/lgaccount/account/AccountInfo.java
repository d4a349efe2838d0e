/*
 * Shows the system account settings for this app's account type and closes once that screen
 * returns, waiting until the local account database matches the system. onCreate opens the
 * settings screen for a result only when the database holds an account; otherwise it finishes
 * cancelled. onActivityResult counts the system accounts of the type. If the system has none but
 * the database still has one, waitForAccountRemoval re-checks on the worker pool until the
 * database is empty, then closes with RESULT_OK.
 */
package com.lge.lgaccount.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.lge.lgaccount.database.AccountDatabase.AccountSet;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.ThreadPool;

public class AccountInfo extends Activity {
	/**
	 * Created in onCreate as "ACCOUNTINFO" with 2 threads, used only by the polling loop, and
	 * destroyed in onDestroy.
	 */
	private ThreadPool threadPool = null;

	// Polls until the account database no longer holds an account, then closes.
	private void waitForAccountRemoval() {
		Logger.warn("Wait for account DB removed");

		// Each check runs as a new task rather than a blocking loop: while the account remains,
		// the task calls waitForAccountRemoval again, which queues another task with the same 50L
		// argument.
		threadPool.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (AccountSet.hasAccount()) {
					waitForAccountRemoval();
				} else {
					AppUtil.closeActivity(AccountInfo.this,
							Activity.RESULT_OK, null);
				}
			}
		}, 50L);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		int size;

		AccountManager am = AccountManager.get(this);

		// Counts only accounts registered with the system AccountManager under this app's type,
		// which can differ from the local database.
		size = am.getAccountsByType("com.lge.lgaccount").length;

		boolean systemHasAccount = false;
		if (size != 0) {
			systemHasAccount = true;
		}

		boolean hasAccount = AccountSet.hasAccount();
		// The system account is gone but the local record is not, so closing waits for the
		// database to be cleared; in every other combination the activity closes at once with
		// RESULT_OK.
		if (systemHasAccount == false && hasAccount) {
			waitForAccountRemoval();
		} else {
			AppUtil.closeActivity(AccountInfo.this, Activity.RESULT_OK,
					null);
		}

	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the account check so that onDestroy can destroy it even on the early
		// finish path.
		threadPool = ThreadPool.create("ACCOUNTINFO", 2);

		if (AccountSet.hasAccount()) {
			// API levels 26 and 27 get the generic sync settings screen with no target account
			// type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
				// just launch sync settings activity 
				Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
				startActivityForResult(intent, 0);
			}
			else {
				// launch the account management settings for this account type
				Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
				// Other versions address the manage-accounts screen by explicit class name and
				// filter it by the account_type extra.
				intent.setClassName("com.android.settings", "com.android.settings.Settings$ManageAccountsSettingsActivity");
				intent.putExtra("account_type", "com.lge.lgaccount");
				startActivityForResult(intent, 0);
			}
		} else {
			// With no stored account, there is nothing to manage, so the activity returns
			// RESULT_CANCELED without opening settings.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		threadPool.destroy();
	}
}
