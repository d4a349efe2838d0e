/*
 * Shows the terms-update web page for the app named by the app_id extra and reports the outcome as
 * a TOS_UPDATED result plus a service notification. onCreate checks that the app is signed in,
 * known and authorized, and answers code 1 or 2 at once if a check fails. Otherwise loadUpdatePage
 * runs on a worker thread: it either reports an expired token as code 4 or loads the page with the
 * session header. The callback redirect carries the final errorCode, which finishWithResult turns
 * into a reason before it sets the result and finishes.
 */
package com.lge.lgaccount.terms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lge.lgaccount.app.AppInfo;
import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.config.Endpoints;
import com.lge.lgaccount.manager.AccountEvent;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lgaccount.signin.BaseSignInActivity;
import com.lge.lgaccount.signin.SignInUrlBuilder;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.StringUtil;
import com.lge.onyx.OnyxError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TermsUpdate extends BaseSignInActivity
{
    /**
     * Set from the intent in onCreate and read by the URL builder and by the result, so it stays
     * null only when the extra is absent.
     */
    private String appId = null;

    private void postResult(final int errorCode)
    {
        super.runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                finishWithResult(errorCode);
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
                onCallbackUri(uri);
            }
        });
    }

    private void finishWithResult(int errorCode)
    {
        // Codes not listed leave the reason null. Only 0 and 200 count as success; for example,
        // 200 reports success with the reason "Already agreed".
        String errorReason = null;
        switch (errorCode)
        {
            case 0: errorReason = "Success"; break;
            case 200: errorReason = "Already agreed"; break;
            case 1: errorReason = "Sign-in required"; break;
            case 4: errorReason = "Token expired"; break;
            case 2: errorReason = "Invalid APP ID"; break;
            case 100: errorReason = "Invalid request"; break;
            case 300: errorReason = "Unknwon error"; break;
        }

        // The same broadcast intent becomes the activity result. Services are then notified for a
        // one-element list holding the app id, which is null if the extra was missing.
        Intent broadcast = AccountEvent.TOS_UPDATED.broadcast(
            this, (errorCode == 0 || errorCode == 200),
            errorReason, Arrays.asList(this.appId)
        );
        this.setResult(RESULT_OK, broadcast);

        AccountEvent.TOS_UPDATED.notifyServices(this, Arrays.asList(this.appId));

        this.finish();
    }

    private void onCallbackUri(Uri uri)
    {
        DebugConfig.DebugLog.showAndLogInfo(this, "Callback: " + uri);

        // A null URI or a missing errorCode parameter leaves null here, and 300 is passed to
        // toInteger as the fallback value.
        String errorCode  = uri != null ? uri.getQueryParameter("errorCode")  : null;
        this.postResult(StringUtil.toInteger(errorCode, 300));
    }

    private void postUpdatePage()
    {
        super.runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                TermsUpdate.this.loadUpdatePage();
            }
        });
    }

    private void loadUpdatePage()
    {
        try
        {
            AccountManager2 accmgr = AccountManager2.getInstance(this);
            if (accmgr.isTokenExpired())
            {
                // An expired token skips the page: the progress indicator is hidden and code 4
                // ("Token expired") is reported.
                super.showProgress(false);
                this.postResult(4);
            }
            else
            {
                String url = this.buildUpdateUrl();
                Map<String, String> headers = this.buildAuthHeaders();
                super.startLoading(url, headers, DebugConfig.RequestTimeout.getTimeoutMillis(this));
            }
        }
        catch(Exception ex)
        {
            // Any failure, including the exception buildUpdateUrl throws for an unknown app, loads
            // the generic error page with a timeout of 0 instead of finishing.
            Logger.error("Exception : " + ex);
            super.startLoading(OnyxError.getUrl("GENERIC_ERROR"), 0L);
        }
    }

    private String buildUpdateUrl() throws Exception
    {
        // Country and user identity come from the stored account rather than the preferences,
        // which supply only language and the debug flag.
        AccountDatabase.AccountSet accountSet = AccountDatabase.AccountSet.getInstance();

        AppInfo app = AppInfo.findByAppId(this, appId);

        if (app != null)
        {
            DebugConfig.DebugLog.showAndLogInfo(this, "displayName=" + app.displayName);
            DebugConfig.DebugLog.showAndLogInfo(this, "serviceCode=" + app.serviceCode);
        }
        else
        {
            throw new Exception("Invalid cloud app");
        }

        // add arguments
        SignInUrlBuilder builder = new SignInUrlBuilder();
        builder.setParam("country",  accountSet.countryCode);
        builder.setParam("language", DebugConfig.LanguagePref.getSelectedLanguage(this));
        builder.setParam("debuggable", DebugConfig.DebugLog.getFlag(this));
        builder.setParam("show_select_country", null);
        builder.setParam("show_add_services", null);
        builder.setParam("show_3rd_party_login", null);
        builder.setParam("svcCode", app.serviceCode);
        // This callback URL must match the prefix checked in onRedirectPage, otherwise the result
        // redirect would fall through to the base class.
        builder.setParam("callbackUrl", "callback://lgaccount_callback");
        builder.setParam("oauthTokenExpiredFlag", null);
        builder.setParam("is_startup", null);
        builder.setParam("fromApp",     null);
        builder.setParam("user_id",           accountSet.userId   );
        builder.setParam("user_id_type",      accountSet.userType );
        builder.setParam("user_display_name", accountSet.displayName );
        builder.setParam("user_credential",   null);
        builder.setParam("thirdPartyId",      null);
        builder.setParam("thirdParty",        null);
        builder.setParam("set_userid", null);
        builder.setParam("thirdPartyToken", null);

        // load page
        return builder.buildUrl(Endpoints.createForContext(this).termsUpdateUrl);
    }

    private Map<String, String> buildAuthHeaders()
    {
        Map<String, String> headers = new HashMap<String, String>();

        AccountManager2 accmgr = AccountManager2.getInstance(this);
        headers.put("X-emp_session", accmgr.getSessionKey());

        return headers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.showProgress(true);

        Intent intent = this.getIntent();
        this.appId = intent.getStringExtra("com.lge.lgaccount.extra.app_id");
        Logger.verbose("appId=" + appId);

        // check if the signed account has the service
        if (!AccountDatabase.SignInSet.hasEntry(appId))
        {
            // Without a sign-in entry for this app, the result is code 1 ("Sign-in required").
            this.postResult(1);
            return;
        }

        // check valid service code
        AppInfo app = AppInfo.findByAppId(this, this.appId);
        if (app == null)
        {
            this.postResult(2);
            return;
        }

        // check that the service is authorized
        boolean authorized = AccountDatabase.AuthAppSet.isAuthorized(appId);
        // A known app that is not authorized reports the same code 2 as an unknown app.
        if (!authorized)
        {
            this.postResult(2);
            return;
        }

        this.postUpdatePage();
    }

    @Override
    public boolean onRedirectPage(String url)
    {
        boolean result = false;
        // Only the callback prefix ends the flow, and handling it returns false; every other URL
        // keeps the base-class behaviour.
        if (url != null && url.startsWith("callback://lgaccount_callback"))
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
