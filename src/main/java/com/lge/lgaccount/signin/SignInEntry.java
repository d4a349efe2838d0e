/*
 * Sign-in chooser screen that offers LG account or Google sign-in and forwards the chosen flow's
 * result to its own caller. onCreate inflates a layout that depends on multi-window mode, records
 * the action and app id, and stores any access point passed in. The layout is rebuilt on
 * configuration and multi-window changes. Both buttons need an active network; Google sign-in goes
 * through SignInKcc for the KR target, and otherwise requests GET_ACCOUNTS first and continues in
 * onRequestPermissionsResult.
 */
package com.lge.lgaccount.signin;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.app.permission.DefaultUiProvider;
import com.lge.app.permission.RequestPermissionsHelper;
import com.lge.lgaccount.R;
import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.kcc.SignInKcc;
import com.lge.lgaccount.security.PackageSignatureChecker;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.PropertyUtil;

public class SignInEntry extends Activity {

    private final String[] permissions = { permission.GET_ACCOUNTS };
    /**
     * Must match case 100 in onRequestPermissionsResult.
     */
    private final int requestCode = 100;
	private String action = null;
	/**
	 * Set in onCreate and passed as the app id extra to every sign-in screen this activity opens.
	 */
	private String appId = null;

	private void startKccSignIn() {
		Intent intent = new Intent(this, SignInKcc.class);
		intent.setAction("ACTION_ADD_ACCOUNT");
		intent.putExtra("com.lge.lgaccount.extra.app_id", appId);

		AppUtil.openActivity(this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	}

	private void startGoogleSignInWithPermission(){

		// Below M the permission is granted at install time, so Google sign-in starts immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED){
			Logger.verbose("onClickGoogleSignIn : Need get Permissions");
			requestPermissions(permissions, requestCode);
		} else {
			startGoogleSignIn();
		}
	}

	private void startGoogleSignIn() {
		Intent intent = new Intent(this, SignInGoogle.class);
		intent.setAction("ACTION_ADD_ACCOUNT");
		intent.putExtra("com.lge.lgaccount.extra.app_id", appId);

		AppUtil.openActivity(this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	}

	public void updateLayout(){
		if(isMultiWindow() == true) {
			Logger.verbose("multi Windows view");
			super.setContentView(R.layout.signin_layout_multi);
		} else {
			Logger.verbose("single Windows view");
			super.setContentView(R.layout.signin_layout);
		}

		// setContentView replaces the views, so the description must be set again on the new
		// TextView after every layout switch.
		updateDescription();
	}

	public void updateDescription(){
		final TextView descView = findViewById(R.id.account_description_view);
		final String lgAccountDesc = getString(R.string.sp_lgacc_lgaccountDesc_NORMAL);
		final String ggAccountDesc = getString(R.string.sp_lgacc_signinWithGoogleDesc_NORMAL);
		// The two strings are joined with a single space into one text.
		descView.setText(lgAccountDesc + " " + ggAccountDesc);
	}

	@TargetApi(Build.VERSION_CODES.N)
	public boolean isMultiWindow() {
		//for Multi Windows
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return isInMultiWindowMode();
		} else {
			// Multi-window mode exists only from N, so older releases always report single-window.
			return false;
		}
	}

	public boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Only a connected active network counts; no active network gives false.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	@SuppressLint("NewApi")
	public void onClickGoogleSignIn(final View view) {
		if(isNetworkAvailable()) {
			if("KR".equals(PropertyUtil.getTargetCountry())) {
				startKccSignIn();
			}else{
				startGoogleSignInWithPermission();
			}
		} else {
			Toast.makeText(this, R.string.sp_lgacc_noNetworkAvailable_NORMAL, Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickLGAccountSignIn(final View v) {
		if(isNetworkAvailable()) {
			Logger.verbose("onClickLGAccountSignIn");
			Intent intent = new Intent(this, SignInMain.class);
			intent.setAction("ACTION_ADD_ACCOUNT");
			intent.putExtra("com.lge.lgaccount.extra.app_id", appId);

			AppUtil.openActivity(this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		} else {
			Toast.makeText(this, R.string.sp_lgacc_noNetworkAvailable_NORMAL, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)    {
		Logger.verbose("onConfigurationChanged : orientation = " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		updateLayout();
	}

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // requestWindowFeature must come before any content is set, which is why it precedes
        // updateLayout.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        updateLayout();

		final Intent it = getIntent();
		action = it.getAction();
		appId = it.getStringExtra("com.lge.lgaccount.extra.app_id");
		Logger.verbose("action="+action);
		Logger.verbose("appId="+appId);
		
		// The access point is stored only when the extra is present. Since -1 means absent, a
		// previously saved value stays when the extra is missing.
		if(it.getIntExtra("com.lge.lgaccount.extra.access_point", -1) != -1) {
			DebugConfig.AccessPointPref.setAccessPoint(this, it.getIntExtra("com.lge.lgaccount.extra.access_point", -1));
		}		
		// A stored access point of 1 shows and logs the QA notice.
		if(DebugConfig.AccessPointPref.getAccessPoint(this) == 1) {
			DebugConfig.DebugLog.showAndLogInfo(this, "Access point set to QA.");
		}

		// Only obtains the checker instance; the returned object is not kept.
		PackageSignatureChecker.getInstance();
    }

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		Logger.verbose("onMultiWindowModeChanged : isInMultiWindowMode = " + isInMultiWindowMode);
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		updateLayout();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.verbose("onRequestPermissionsResult : RequestCode = " + requestCode);

		switch (requestCode) {
			case 100:
				boolean result = RequestPermissionsHelper.handlePermissionRequestResult(
						this, permissions, true, new DefaultUiProvider());
				// A false result from the helper continues to Google sign-in, while true ends
				// handling here.
				if(!result) {
					startGoogleSignIn();
				}
				break;

			default:
				break;
		}
	}
}
