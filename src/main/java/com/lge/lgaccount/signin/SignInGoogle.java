/*
 * Runs a Google-based sign-in. onCreate checks the app id and starts a Google sign-out, and the
 * sign-out callback always chains into Google sign-in. A successful sign-in builds the account
 * sign-in page URL with the Google user's number and access token, then loads it. When the page
 * redirects to the account manager's callback URL, a worker thread adds the account or updates its
 * token according to the intent action. After a fixed two-second delay the main thread shows any
 * failure toast, then closes with the result or shows an unsupported-service dialog. The action,
 * appId and stopwatch fields are set once in onCreate and read by every later step.
 */
package com.lge.lgaccount.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lge.lgaccount.R;
import com.lge.lgaccount.app.AppInfo;
import com.lge.lgaccount.app.ServiceCode;
import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lib.google.GoogleCallbacks;
import com.lge.lib.google.GoogleClient;
import com.lge.lib.google.GoogleUserInfo;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.PropertyUtil;
import com.lge.lib.util.StopWatch;
import com.lge.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The third party login activity. This activity calls Google's sign-in UI and then loads the account sign-in page.
 * If a requested url starts with the redirect prefix, the result data (access token, etc.) is taken from that url
 * to add the account or update its token.
 */
public class SignInGoogle extends BaseSignInActivity implements GoogleCallbacks.SignInCallback, GoogleCallbacks.SignOutCallback {
    /**
     * Created in onCreate. stop() is read at stages [2] and [3] to log elapsed values, so those
     * stages must not run before onCreate has set it.
     */
    private StopWatch stopWatch = null;
    /**
     * Intent action read in onCreate. Only ACTION_ADD_ACCOUNT and ACTION_UPDATE_TOKEN make
     * callOAuthApis produce a result intent. Any other value leaves it null, and the activity then
     * closes cancelled.
     */
    private String action = null;
    /**
     * App id from the intent extra. It selects the service codes and names, is passed to the
     * account manager, and is forwarded to any activity opened from here.
     */
    private String appId = null;


    //*************************************************************************************************
    // Supported country check
    //*************************************************************************************************

    private String getLoginServiceCodes(String appId) {
        // Builds the comma-joined svcCode value: SMART_WORLD's code first, then every app code
        // except LG_ACCOUNT and SMART_WORLD, with the code of the app matching appId moved to
        // index 0. Example: apps "other" (code Y) then "own" (code X) give [SW], then [SW, Y],
        // then [X, SW, Y].
        List<String> svcList = new ArrayList<>();
        svcList.add(ServiceCode.SMART_WORLD.serviceCode);
        for (AppInfo app : AppInfo.getAppsById(this).values()) {
            if (!ServiceCode.LG_ACCOUNT.serviceCode.equals(app.serviceCode) && !ServiceCode.SMART_WORLD.serviceCode.equals(app.serviceCode)) {
                // 자신의 appId는 맨 앞으로 보낸다.
                if (app.appId.equals(appId)) {
                    svcList.add(0, app.serviceCode);
                } else {
                    svcList.add(app.serviceCode);
                }
            }
        }
        String svcCodes = StringUtil.toString(svcList, ",");
        // Cuts the final character off the joined text before returning it.
        return svcCodes.substring(0, svcCodes.length() - 1);
    }

    //*************************************************************************************************
    // Handler
    //*************************************************************************************************
    private void handleResultDelayed(final Intent lgaIntent, final Uri redirectUri) {
        // finishSignIn touches the UI, so it is posted to the main thread after a fixed 2000 ms.
        // Passing a null intent makes it close the activity cancelled.
        super.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                finishSignIn(lgaIntent, redirectUri);
            }
        }, 2000L);
    }

    private void handleRedirect(final Uri redirectUri) {
        // The account manager's add or update call inside callOAuthApis runs here, off the main
        // thread.
        super.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                callOAuthApis(redirectUri);
            }
        });
    }

    private void handleGoogleAccount(final GoogleUserInfo userInfo) {
        // Builds the sign-in URL and starts loading from the worker thread. userInfo may be null,
        // and then every user parameter is set to null.
        super.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                startSignInRequest(userInfo);
            }
        });
    }

    //*************************************************************************************************
    // Supported country
    //*************************************************************************************************

    private String getServiceNames(String appId) {
        // Collects display names for the unsupported-service note. "LGA.SETTING" maps to
        // SMART_WORLD's name alone. Any other appId collects the names of matching apps, each new
        // match inserted at the front.
        List<String> serviceList = new ArrayList<>();
        if("LGA.SETTING".equals(appId)) {
            serviceList.add(ServiceCode.SMART_WORLD.displayName);
        }else {
            for (AppInfo app : AppInfo.getAppsById(this).values()) {
                if (app.appId.equals(appId)) {
                    serviceList.add(0, app.displayName);
                }
            }
        }

        String serviceNames = StringUtil.toString(serviceList, ",");
        return serviceNames.substring(0, serviceNames.length()-1);
    }

    private void showUnsupportedCountryDialog() {

        // Shows a note with the service names put into the format string. The positive button
        // opens the account info screen; the negative button drops the local account and restarts
        // sign-in; pressing back closes the activity cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(SignInGoogle.this);

        String appName = getServiceNames(appId);
        String note = String.format(getString(R.string.lgaccount_unsupported_country_note) + "\n\n"
                + getString(R.string.lgaccount_unsupported_country_note2), appName);


        builder.setTitle(R.string.onyx_note);
        builder.setMessage(note);

        builder.setPositiveButton(R.string.sp_com_settings_SHORT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent accountConfigIntent = new Intent("com.lge.lgaccount.action.SHOW_ACCOUNT_INFO");
                // FLAG_ACTIVITY_FORWARD_RESULT makes the opened activity reply to this activity's
                // caller rather than to this activity.
                AppUtil.openActivity(SignInGoogle.this, accountConfigIntent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
        });
        builder.setNegativeButton(R.string.lgaccount_signinWithOther, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored account and token are removed before the restart, so the new sign-in
                // starts without the old account. The restart goes to SignInMain, the plain page
                // flow, not the Google flow.
                AccountManager2.getInstance(SignInGoogle.this).removeAccount();
                AccountManager2.getInstance(SignInGoogle.this).removeToken();


                Intent accountConfigIntent = new Intent(SignInGoogle.this, SignInMain.class);
                accountConfigIntent.setAction("ACTION_ADD_ACCOUNT");
                accountConfigIntent.putExtra("com.lge.lgaccount.extra.app_id", appId);
                AppUtil.openActivity(SignInGoogle.this, accountConfigIntent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);


            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtil.closeActivity(SignInGoogle.this, Activity.RESULT_CANCELED, null);
            }
        });

        AlertDialog alertDialog = builder.create();
        // Touching outside does not dismiss the dialog, so the user must pick a button or press
        // back.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();


    }


    //*************************************************************************************************
    // Internal methods
    //*************************************************************************************************
    private void finishSignIn(final Intent lgaIntent, final Uri redirectUri) {
        // Stage [3] runs on the main thread. A non-null lgaIntent means the redirect was handled;
        // null comes from a failed Google sign-in or from an action other than add or update.
        DebugConfig.DebugLog.showAndLogInfo(this, "[3] End of procedure (elapsed=%d)", stopWatch.stop());

        if (lgaIntent != null) {
            // LGLogin error -> show toast
            if (!lgaIntent.getBooleanExtra("com.lge.lgaccount.extra.result", false)) {
                AppUtil.showToast(this, getString(R.string.lgaccount_signin_failure));
            }

            // redirectUri is read only inside this branch. The null/null call from a failed Google
            // sign-in never reaches it.
            String unsupportedService = redirectUri.getQueryParameter("unsupported_service");
            Logger.verbose("unsupportedService : " + unsupportedService);

            // This is checked even after a failure toast. When true, the dialog keeps the activity
            // open instead of closing it.
            if ("true".equals(unsupportedService)) {
                Logger.verbose("showUnsupportedNote Call ");

                showUnsupportedCountryDialog();
            } else {
                // success -> get result and close
                AppUtil.closeActivity(this, Activity.RESULT_OK, lgaIntent);
            }
        } else {
            // close
            AppUtil.closeActivity(this, Activity.RESULT_CANCELED, null);
        }
    }

    private void callOAuthApis(Uri redirectUri) {
        // Stage [2] runs on the worker thread, reached from onRedirectPage through handleRedirect.
        DebugConfig.DebugLog.showAndLogInfo(this, "[2] Call OAuth APIs (elapsed=%d)", stopWatch.stop());

        // get OAuth information and call user/login2 or user/changeToken API
        Intent lgaIntent = null;
        if ("ACTION_ADD_ACCOUNT".equals(action)) {
            lgaIntent = AccountManager2.getInstance(this).addAccount(redirectUri, appId);
        } else if ("ACTION_UPDATE_TOKEN".equals(action)) {
            lgaIntent = AccountManager2.getInstance(this).updateToken(redirectUri, appId);

        }
        // The result is handed on even when it is null, so every redirect ends in finishSignIn.
        handleResultDelayed(lgaIntent, redirectUri);
    }

    private void startSignInRequest(final GoogleUserInfo userInfo) {
        // Sets the query parameters for the sign-in page. The "country" value set last also
        // chooses the OAuth base URL in buildUrl, so any override must come before that call.
        SignInUrlBuilder urlBuilder = new SignInUrlBuilder();
        final AccountDatabase.AccountSet info = AccountDatabase.AccountSet.getInstance();

        // option param
        urlBuilder.setParam("country", DebugConfig.CountryPref.getSelectedCountry(this));
        urlBuilder.setParam("language", DebugConfig.LanguagePref.getSelectedLanguage(this));
        urlBuilder.setParam("debuggable", DebugConfig.DebugLog.getFlag(this));
        // "HK" always offers country selection. Otherwise selection is hidden ("N") when a SIM is
        // used and shown ("Y") when not.
        if("HK".equals(PropertyUtil.getTargetCountry())){
        	urlBuilder.setParam("show_select_country", "Y");
        }else{
			urlBuilder.setParam("show_select_country",
					DebugConfig.SimPref.isSimUsed(this) ? "N" : "Y");
        }
        urlBuilder.setParam("show_add_services", "Y");
        // svcCode : login 하는 현재 서비스의 서비스 코드
        urlBuilder.setParam("svcCode", getLoginServiceCodes(appId));
        // terms_main_svcCode : 약관에 노출하고자 하는 서비스.
        urlBuilder.setParam("terms_main_svcCode", "LGA.SETTING".equals(appId) ? getLoginServiceCodes(appId) : getServiceCodes(appId));

        urlBuilder.setParam("is_startup", "Y");
        // Token renewal replaces the preference country with the stored account's country, when
        // one is stored, and flags the expired token.
        if ("ACTION_UPDATE_TOKEN".equals(action)) {
            if (info.countryCode != null) {
                // country must be countryCode got from access database for changeToken
                urlBuilder.setParam("country", info.countryCode);
            }
            urlBuilder.setParam("oauthTokenExpiredFlag", "Y");
        }
        // Google data fills both parameter sets: userNo goes to user_id and thirdPartyId, userId
        // to user_display_name, and accessToken to user_credential and thirdPartyToken.
        urlBuilder.setParam("user_id", userInfo!=null?userInfo.userNo: null);
        urlBuilder.setParam("user_id_type", "GGL");
        urlBuilder.setParam("user_display_name", userInfo!=null?userInfo.userId: null);
        urlBuilder.setParam("user_credential", userInfo!=null?userInfo.accessToken:null);
        urlBuilder.setParam("thirdPartyId", userInfo!=null?userInfo.userNo: null);
		urlBuilder.setParam("thirdParty", "GGL");
        urlBuilder.setParam("thirdPartyToken", userInfo!=null?userInfo.accessToken:null);

		// Third-party login is "N" for target country "CN" and "FBK" for every other country.
		if ("CN".equals(PropertyUtil.getTargetCountry())) {
			urlBuilder.setParam("show_3rd_party_login", "N");
        } else{
			urlBuilder.setParam("show_3rd_party_login", "FBK" );
        }
        
        urlBuilder.setParam("support_id_token", "Y");
        // build URL and start loading
        String url = urlBuilder.buildUrl(AccountManager2.getInstance(this).requestOAuthUrl(urlBuilder.getParam("country")));
        // Loading goes through the base activity with the configured timeout. Its redirects come
        // back through onRedirectPage.
        super.startLoading(url, DebugConfig.RequestTimeout.getTimeoutMillis(this));
    }

    private String getServiceCodes(String appId) {
        // Codes of apps whose appId matches, each new match inserted at the front. They are used
        // for terms_main_svcCode when appId is not "LGA.SETTING".
        List<String> serviceCode = new ArrayList<>();

        for (AppInfo app : AppInfo.getAppsById(this).values()) {
            if (app.appId.equals(appId)) {
                serviceCode.add(0, app.serviceCode);
            }
        }
        String svcCodes = StringUtil.toString(serviceCode, ",");
        return svcCodes.substring(0, svcCodes.length()-1);
    }
    //*************************************************************************************************
    // Callbacks
    //*************************************************************************************************

    @Override
    public void onSignOutResult(boolean success, String error) {
            // Sign-in starts whatever the sign-out result is, so success and error are not
            // checked.
            GoogleClient.startSignIn(this, this); // chain into signIn even if signOut is failed
    }

    @Override
    public void onSignInResult(boolean success, String error, GoogleUserInfo userInfo) {
        // On failure nothing is loaded: after the two-second delay the activity closes with
        // RESULT_CANCELED.
        if (success) {
            handleGoogleAccount(userInfo);
        } else {
            handleResultDelayed(null, null);
        }
    }

    //*********************************************************************************************
    // Callbacks
    //*********************************************************************************************
    @Override
    public void onCloseWindow(final int resultCode) {


        // Closing the page window opens SignInEntry with ACTION_ADD_ACCOUNT and the same appId,
        // and forwards its result to this activity's caller.
        Intent intent = new Intent(this, SignInEntry.class);
        intent.setAction("ACTION_ADD_ACCOUNT");
        intent.putExtra("com.lge.lgaccount.extra.app_id", appId);
        AppUtil.openActivity(this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);


    }

    //*************************************************************************************************
    // Overrides
    //*************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.showProgress(true, getString(R.string.lgaccount_loading), -1L);

        stopWatch = new StopWatch();
        action = getIntent().getAction();
        appId = getIntent().getStringExtra("com.lge.lgaccount.extra.app_id");

        Logger.verbose("action=" + action);
        Logger.verbose("appId=" + appId);

        // If either check throws, the activity closes cancelled before any Google call is made.
        try {
            AppInfo.checkServiceExists(this, appId);
            AccountDatabase.AuthAppSet.checkAuthorized(appId);

            // Sign-out runs first; its callback, onSignOutResult, then starts the Google sign-in.
            GoogleClient.startSignOut(this,this);


        } catch (Exception e) {
            AppUtil.closeActivity(this, Activity.RESULT_CANCELED, null);
            Logger.logException(e);
        }
    }

    @Override
    public boolean onRedirectPage(String url) {
        // Only URLs starting with the account manager's callback URL are handled here; any other
        // URL goes to the base class. For a callback URL, account handling starts on the worker
        // thread and false is returned.
        if (url == null || !url.startsWith(AccountManager2.getInstance(this).getCallbackUrl())) return super.onRedirectPage(url);

        // This loading is redirect page
        Uri redirectUri = (url != null) ? Uri.parse(url) : null;
        handleRedirect(redirectUri);
        return false;
    }
}
