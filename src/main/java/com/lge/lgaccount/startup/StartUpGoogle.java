/*
 * Runs Google sign-in during setup, then the account OAuth web page, and ends by answering the
 * wizard with Next or returning to StartUpEntry. onCreate starts a stopwatch and signs out of
 * Google first, and the sign-out callback starts a fresh sign-in. A successful sign-in loads the
 * OAuth page with the Google user data on a worker thread. A redirect to the callback URL then
 * adds the account and maps the outcome to a code for finishFlow: codes 0 and 1 continue with
 * Next, while 2 and 3 reopen StartUpEntry.
 */
package com.lge.lgaccount.startup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lge.lgaccount.R;
import com.lge.lgaccount.app.AppInfo;
import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lgaccount.signin.BaseSignInActivity;
import com.lge.lgaccount.signin.SignInUrlBuilder;
import com.lge.lib.google.GoogleCallbacks;
import com.lge.lib.google.GoogleClient;
import com.lge.lib.google.GoogleUserInfo;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.StopWatch;

public class StartUpGoogle extends BaseSignInActivity implements GoogleCallbacks.SignInCallback, GoogleCallbacks.SignOutCallback
{
    /**
     * Created in onCreate and read at each logged stage; handleOAuthCallback and finishFlow depend
     * on onCreate having set it before they run.
     */
    private StopWatch stopWatch = null;

    @Override
    public void onSignOutResult(boolean success, String message)
    {
        // Sign-in follows the sign-out whatever its success flag, so a failed sign-out does not
        // stop the flow.
        GoogleClient.startSignIn(this, this);
    }

    @Override
    public void onSignInResult(boolean success, String message, GoogleUserInfo userInfo)
    {
        if (success)
        {
            this.handleGoogleUser(userInfo);
        }
        else
        {
            // Code 2 makes finishFlow reopen StartUpEntry, so the user can choose again.
            this.postResult(2);
        }
    }

    private void postResult(final int errorCode)
    {
        super.runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.verbose("errorCode=%d", errorCode);
                StartUpGoogle.this.finishFlow(errorCode);
            }
        });
    }

    private void handleRedirect(final Uri uri)
    {
        super.runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                StartUpGoogle.this.handleOAuthCallback(uri);
            }
        });
    }

    private void handleGoogleUser(final GoogleUserInfo userInfo)
    {
        super.runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                StartUpGoogle.this.loadOAuthPage(userInfo);
            }
        });
    }

    @Override
    public void onCloseWindow(int resultCode)
    {
        // Closing the web window returns to StartUpEntry for every resultCode instead of finishing
        // this step.
        Intent intent = new Intent(this, StartUpEntry.class);
        AppUtil.openActivity(
                this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT
        );
    }

    private void finishFlow(int errorCode)
    {
        DebugConfig.DebugLog.showAndLogInfo(this, "[3] End of procedure (elapsed=%d)", stopWatch.stop());
        switch (errorCode)
        {
        case 0: // authorized
        case 1: // not authorized
            AppUtil.closeActivity(this, RESULT_OK, new Intent("com.lge.setupwizard_flowcontroller.Next"));
            break;
        case 2: // Google sign-in failed
        case 3: // back to the entry activity
            Intent intent = new Intent(this, StartUpEntry.class);
            AppUtil.openActivity(
                this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT
            );
            break;
        default:
            break;
        }
    }

    private void handleOAuthCallback(Uri uri)
    {
        DebugConfig.DebugLog.showAndLogInfo(this, "[2] Call OAuth APIs (elapsed=%d)", stopWatch.stop());

        // addAccount consumes the callback URI. A null intent or a missing result extra counts as
        // not authorized: an extra of true gives code 0 and anything else gives code 1, and both
        // codes continue the wizard with Next.
        Intent intent = AccountManager2.getInstance(this).addAccount(uri, "LGA.STARTUP");

        boolean authorized = false;
        if (intent != null)
        {
            authorized = intent.getBooleanExtra("com.lge.lgaccount.extra.result", false);
        }

        this.postResult(authorized ? 0 : 1);
    }

    private void loadOAuthPage(GoogleUserInfo userInfo)
    {
        SignInUrlBuilder builder = new SignInUrlBuilder();

        StringBuffer svcCodes = new StringBuffer();
        // Joins the service codes of all known apps with commas. For example, apps with codes A
        // and B give "A,B", and no apps give an empty string.
        for (AppInfo app : AppInfo.getAppsById(this).values())
        {
            svcCodes.append((svcCodes.length() > 0) ? "," : "").append(app.serviceCode);
        }
        
        // add arguments
        builder.setParam("country",  DebugConfig.CountryPref.getSelectedCountry(this));
        builder.setParam("language", DebugConfig.LanguagePref.getSelectedLanguage(this));
        builder.setParam("debuggable", DebugConfig.DebugLog.getFlag(this));
        // The country picker is hidden when a SIM is in use and shown otherwise.
        builder.setParam("show_select_country", DebugConfig.SimPref.isSimUsed(this) ? "N" : "Y");
        builder.setParam("show_add_services", "Y");
        builder.setParam("show_3rd_party_login", null);
        builder.setParam("svcCode", svcCodes.toString());
        builder.setParam("callbackUrl", null);
        builder.setParam("oauthTokenExpiredFlag", null);
        builder.setParam("is_startup", "Y");
        builder.setParam("fromApp",     null);
        // The Google user number, account id and access token are sent under both the user_* and
        // the thirdParty* names, each falling back to null when userInfo is null.
        builder.setParam("user_id",           userInfo != null ? userInfo.userNo   : null);
        builder.setParam("user_id_type",      "GGL");
        builder.setParam("user_display_name", userInfo != null ? userInfo.userId   : null);
        builder.setParam("user_credential",   userInfo != null ? userInfo.accessToken : null);
        builder.setParam("thirdPartyId",      userInfo != null ? userInfo.userNo   : null);
        builder.setParam("thirdParty",      "GGL");
        builder.setParam("set_userid", null);
        builder.setParam("thirdPartyToken", userInfo != null ? userInfo.accessToken : null);

        // load page
        String url = builder.buildUrl(AccountManager2.getInstance(this).requestOAuthUrl(builder.getParam("country")));

        // The URL was built from the base OAuth URL requested for the builder's country param, so
        // that param must be set before the build. Loading uses the configured request timeout.
        super.startLoading(url, DebugConfig.RequestTimeout.getTimeoutMillis(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.showProgress(true, this.getString(R.string.lgaccount_loading), -1L);
        this.stopWatch = new StopWatch();

        GoogleClient.startSignOut(this, this);
    }

    @Override
    public boolean onRedirectPage(String url)
    {
        boolean result = false;

        // Only URLs starting with getCallbackUrl() are taken as the OAuth callback. Handling
        // one returns false, and every other URL goes to the base class.
        if (url != null && url.startsWith(AccountManager2.getInstance(this).getCallbackUrl()))
        {
            this.handleRedirect(url != null ? Uri.parse(url) : null);
        }
        else
        {
            result = super.onRedirectPage(url);
        }

        return result;
    }
}
