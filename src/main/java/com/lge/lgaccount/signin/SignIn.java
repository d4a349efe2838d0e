/*
 * Entry activity that routes an incoming intent by its action. ADD_ACCOUNT opens a sign-in screen
 * for a result, UPDATE_TOKEN forwards to a token-refresh screen, and anything else closes the
 * activity as canceled. Results from the add-account screens come back through onActivityResult,
 * which closes this activity with the same outcome.
 */
package com.lge.lgaccount.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.PropertyUtil;

public class SignIn extends Activity{

	private boolean dispatchAction(Intent intent) {

		boolean result = false;

		// A null intent or missing extras are replaced with empty ones so the reads below don't
		// throw; an empty intent ends in the invalid-action branch.
		if (intent == null) {
			intent = new Intent();
		}

		Bundle extras;
		if(intent.getExtras() != null) {
			extras = intent.getExtras();
		} else {
			extras = new Bundle();
		}

		if ("com.lge.lgaccount.action.ADD_ACCOUNT".equals(intent.getAction())) {
			result = startAddAccount(extras);
		} else if ("com.lge.lgaccount.action.UPDATE_TOKEN".equals(intent.getAction())) {
			result = startUpdateToken(extras);
		} else {
			Logger.error("Invalid action");
			result = AppUtil.closeActivity(this, RESULT_CANCELED, null);
		}

		return result;
	}

	private boolean startAddAccount(Bundle extras) {

		// With no stored account, the CN target country goes to SignInMain and every other country
		// to SignInEntry. An existing account goes to SignInSimple, which gets only the app id.
		if(AccountDatabase.AccountSet.hasAccount() == false) {
			Logger.verbose("## add account ##");
			Intent intent;

			if("CN".equals(PropertyUtil.getTargetCountry())) {
				intent = new Intent(this, SignInMain.class);
			} else {
				intent = new Intent(this, SignInEntry.class);
			}

			intent.setAction("ACTION_ADD_ACCOUNT");
			intent.putExtra("com.lge.lgaccount.extra.app_id", extras.getString("com.lge.lgaccount.extra.app_id"));
			// The access point defaults to -1 when the extra is absent.
			intent.putExtra("com.lge.lgaccount.extra.access_point", extras.getInt("com.lge.lgaccount.extra.access_point", -1));
			// Request code 1000 is the only one onActivityResult acts on for success.
			startActivityForResult(intent, 1000);
		} else {
			Logger.verbose("## add account simply ##");
			Intent intent = new Intent(this, SignInSimple.class);
			intent.putExtra("com.lge.lgaccount.extra.app_id", extras.getString("com.lge.lgaccount.extra.app_id"));
			startActivityForResult(intent, 1000);
		}

		return true;
	}

	private boolean startUpdateToken(Bundle extras) {
		Logger.verbose("## update token ##");

		AccountDatabase.AccountSet lgAccount = null;

		// The stored account is read only when the system holds an account of this type. With no
		// such account, or a user type other than GGL, SignInMain handles the update.
		if(AccountManager.get(this).getAccountsByType("com.lge.lgaccount").length > 0){
			lgAccount = AccountDatabase.AccountSet.getInstance();
		}

		Intent intent;
		if(lgAccount != null && lgAccount.userType.equals("GGL")){
			Logger.verbose("## update token ## : GGL");
			intent = new Intent(this, SignInGoogle.class);
		} else {
			Logger.verbose("## update token ## : ELSE");
			intent = new Intent(this, SignInMain.class);
		}
		intent.setAction("ACTION_UPDATE_TOKEN");
		intent.putExtra("com.lge.lgaccount.extra.app_id", extras.getString("com.lge.lgaccount.extra.app_id"));
		// FORWARD_RESULT passes the result past this activity, so onActivityResult is not called
		// for the token path.
		return AppUtil.openActivity(this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK with any other request code does nothing, while any non-OK code closes as
		// canceled and passes data through.
		if (resultCode == RESULT_OK)	{
			switch (requestCode)  {
				case 1000:
					Logger.verbose("## SignIn onActivityResult RESULT_OK ##");
					AppUtil.closeActivity(this, RESULT_OK, data);
					break;	
			}
		}
		else{
			Logger.verbose("## SignIn onActivityResult RESULT_CANCELED ##");	
			AppUtil.closeActivity(this, RESULT_CANCELED, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle)  {
		super.onCreate(bundle);

		dispatchAction(getIntent());
	}

}
