/*
 * Displays the service terms web page for the service code given in the intent, without any user
 * identity. onCreate reads the service and country codes and finishes at once when the service
 * code is missing or empty. Otherwise loadTermsPage builds the URL on a worker thread and starts
 * loading it, and all redirects are left to the base class.
 */
package com.lge.lgaccount.terms;

import android.os.Bundle;

import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.config.Endpoints;
import com.lge.lgaccount.signin.BaseSignInActivity;
import com.lge.lgaccount.signin.SignInUrlBuilder;
import com.lge.lgaccount.database.AccountDatabase;

public class TermsView extends BaseSignInActivity
{
    /**
     * Both fields are filled from intent extras in onCreate; loadTermsPage replaces countryCode
     * when it is missing or empty.
     */
    String serviceCode = null;
    String countryCode = null;

    private void postTermsPage()
    {
        super.runOnWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                TermsView.this.loadTermsPage();
            }
        });
    }

    private void loadTermsPage()
    {
        // prepare arguments
        if (this.countryCode == null || this.countryCode.isEmpty())
        {
            // The fallback country is the stored account's country when an account exists,
            // otherwise the selected country preference. The value is stored back into the field,
            // so later loads reuse it.
            AccountDatabase.AccountSet accountSet = AccountDatabase.AccountSet.hasAccount() ? AccountDatabase.AccountSet.getInstance() : null;
            this.countryCode = accountSet != null ? accountSet.countryCode : DebugConfig.CountryPref.getSelectedCountry(this);
        }

        SignInUrlBuilder builder = new SignInUrlBuilder();
        builder.setParam("country",  this.countryCode);
        builder.setParam("language", DebugConfig.LanguagePref.getSelectedLanguage(this));
        builder.setParam("debuggable", DebugConfig.DebugLog.getFlag(this));
        builder.setParam("show_select_country", null);
        builder.setParam("show_add_services", null);
        builder.setParam("show_3rd_party_login", null);
        builder.setParam("svcCode", serviceCode);
        builder.setParam("callbackUrl", null);
        builder.setParam("oauthTokenExpiredFlag", null);
        builder.setParam("is_startup", null);
        builder.setParam("fromApp",     null);
        // The user and third-party fields stay null, so unlike the sign-in flows the request
        // carries no account identity.
        builder.setParam("user_id",           null);
        builder.setParam("user_id_type",      null);
        builder.setParam("user_display_name", null);
        builder.setParam("user_credential",   null);
        builder.setParam("thirdPartyId",      null);
        builder.setParam("thirdParty",        null);
        builder.setParam("set_userid", null);
        builder.setParam("thirdPartyToken", null);

        // load page
        String url = builder.buildUrl(Endpoints.createForCountry(this, this.countryCode).serviceTermsUrl);

        // The endpoint set is chosen for the resolved country, so the terms URL matches the
        // country param sent with it.
        super.startLoading(url, DebugConfig.RequestTimeout.getTimeoutMillis(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.showProgress(true);

        this.serviceCode = this.getIntent().getStringExtra("com.lge.lgaccount.extra.SERVICE_CODE");
        this.countryCode = this.getIntent().getStringExtra("com.lge.lgaccount.extra.COUNTRY_CODE");
        DebugConfig.DebugLog.showAndLogInfo(this, "serviceCode=" + this.serviceCode);
        DebugConfig.DebugLog.showAndLogInfo(this, "countryCode=" + this.countryCode);

        if (this.serviceCode == null || this.serviceCode.isEmpty())
        {
            // No result is set before finishing, so the caller receives the default
            // RESULT_CANCELED.
            this.finish();
            return;
        }

        this.postTermsPage();
    }
}
