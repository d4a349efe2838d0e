/*
 * Activity that makes sure GET_ACCOUNTS is granted on Android M and later before it opens
 * SignInGoogle for an add-account flow. onCreate reads the app id extra, then either starts Google
 * sign-in at once or requests the permission. The grant result comes back through
 * onRequestPermissionsResult, which starts sign-in only when the result helper returns false.
 */
package com.lge.lgaccount.kcc;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lge.app.permission.DefaultUiProvider;
import com.lge.app.permission.RequestPermissionsHelper;
import com.lge.lgaccount.signin.SignInGoogle;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.support.noticeui.PermissionHelper;

public class SignInKcc extends Activity{

    private final String[] permissions = { permission.GET_ACCOUNTS };
    private final int requestCode = 100;
    private String appId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        appId = it.getStringExtra("com.lge.lgaccount.extra.app_id");
        Logger.verbose("appId="+appId);

        // Below M the permission is granted at install time, so the check is skipped and sign-in
        // starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED){
            PermissionHelper.requestPermissions(this, permissions, new GetAccountsPermissionUi());
            // Request code 100 here must match the case in onRequestPermissionsResult, or the
            // result is ignored.
            requestPermissions(permissions, requestCode);
        } else {
            startGoogleSignIn();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.verbose("onRequestPermissionsResult : RequestCode = " + requestCode);

        switch (requestCode) {
            case 100:
                boolean result = RequestPermissionsHelper.handlePermissionRequestResult(
                        this, permissions, true, new DefaultUiProvider());
                if(!result) {
                    // A true result ends handling here without opening SignInGoogle.
                    startGoogleSignIn();
                }
                break;

            default:
                break;
        }
    }

    private void startGoogleSignIn() {

        Logger.verbose("startGoogleSignIn() !!! ");

        Intent intent = new Intent(this, SignInGoogle.class);
        intent.setAction("ACTION_ADD_ACCOUNT");
        intent.putExtra("com.lge.lgaccount.extra.app_id", appId);

        // FORWARD_RESULT hands the pending result over to SignInGoogle, so its result goes
        // straight to whoever started this activity.
        AppUtil.openActivity(this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    }
}
