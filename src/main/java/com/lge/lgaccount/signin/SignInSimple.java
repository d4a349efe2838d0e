/*
 * Signs the user into one cloud service through a web page and reports the outcome to the calling
 * activity. onCreate validates the requested app id, then a worker checks the stored token. An
 * expired token leads to a dialog that opens the token update screen; otherwise the sign-in page
 * loads with the session key as a header. The page finishes by redirecting to the callback scheme,
 * which is intercepted, and its errorCode value is dispatched a second later. That code adds the
 * service, shows a country or session dialog, or fails. Dialogs go through runOnMainThread because
 * these decisions are made on worker threads.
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
import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.config.Endpoints;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.StringUtil;
import com.lge.onyx.OnyxError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SignInSimple extends BaseSignInActivity {

    /**
     * Requested service id, read from the launching intent. The sign-in URL, the service add and
     * both dialogs use it.
     */
    private String appId = null;

    /**
     * Collects the display name of every registered app whose appId equals the given one. Each
     * name is inserted at the front, so the list ends up in reverse order. The names are joined
     * with commas and the last character of the joined text is cut off.
     */
    private String getServiceNames(String appId) {
        ArrayList<CharSequence> serviceNames = new ArrayList<CharSequence>();
        for (AppInfo app : AppInfo.getAppsById(this).values()) {
            if (app.appId.equals(appId)) {
                serviceNames.add(0, app.displayName);
            }
        }
        String data = StringUtil.toString(serviceNames, ",");
        return data.substring(0, (data.length() - 1));
    }

    private void handleResultCode(int resultCode) {
        Intent intent = null;

        // Codes come from the callback page or from the session check. 0 and 1 add the service, 2
        // shows the unsupported-country dialog, -1 shows the session-expired dialog and -2 reports
        // an unknown error. Any other value does nothing and the activity stays open.
        switch (resultCode) {
            case 1:
                // fall-through
            case 0:
                intent = AccountManager2.getInstance(this).addService(appId);

                boolean showFailure = true;
                // A null intent, or a result extra that is missing or false, counts as failure.
                // The activity still closes with RESULT_OK and returns whatever intent addService
                // gave back.
                if ((intent != null)) {
                    showFailure = !intent.getBooleanExtra("com.lge.lgaccount.extra.result", false);
                }
                if (showFailure) {
                    AppUtil.showToast(this, getString(R.string.lgaccount_signin_failure));
                }

                AppUtil.closeActivity(this, Activity.RESULT_OK, intent);
                break;
            case 2:
                showUnsupportedCountryDialog();
                break;
            case -1:
                showSessionExpiredDialog();
                break;
            case -2:
                AppUtil.showToast(this, R.string.lgaccount_unknown_error);
                AppUtil.closeActivity(this, Activity.RESULT_CANCELED, null);
                break;
            default:
                break;
        }
    }

    private void handleErrorCode(final int errorCode, long delayMillis) {

        // The runnable runs after the delay on a pool worker, so handleResultCode and everything
        // it calls start off the main thread.
        super.runOnWorkerThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.verbose("errorCode=%d", errorCode);
                handleResultCode(errorCode);
            }
        }, delayMillis);
    }

    private void handleCallbackUri(final Uri uri) {
        Logger.verbose("Callback URL: %s", uri);

        // Parsing moves to a worker so the redirect callback can return immediately.
        super.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                parseCallbackUri(uri);
            }
        });
    }

    private void startSessionCheck() {
        super.runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                checkSessionAndLoad();
            }
        });
    }

    private void parseCallbackUri(Uri uri) {
        Logger.verbose("Callback URL: " + uri);

        String errorCode = null;
        if (uri != null) {
            errorCode = uri.getQueryParameter("errorCode");
        }

        handleErrorCode(StringUtil.toInteger(errorCode, -2), 1000L);
    }

    private void checkSessionAndLoad() {
        try {
            // An expired token skips the page: the spinner is hidden and -1 is dispatched with no
            // delay, which opens the session-expired dialog.
            if (AccountManager2.getInstance(this).isTokenExpired()) {
                super.showProgress(false);
                handleErrorCode(-1, 0L);
            } else {
            // The page request carries the session header and a timeout taken from a debug
            // preference.
            super.startLoading(buildSignInUrl(), buildSessionHeaders(), DebugConfig.RequestTimeout
                    .getTimeoutMillis(this));
            }
        } catch (Exception e) {
            Logger.logException(e);
            super.startLoading(OnyxError.getUrl("GENERIC_ERROR"), 0L);
        }
    }

    /**
     * Writes every sign-in parameter over the builder's defaults. Keys set to null are left out of
     * the final URL because buildUrl skips null values.
     */
    private String buildSignInUrl() throws Exception {
        AccountDatabase.AccountSet accountSet = AccountDatabase.AccountSet.getInstance();

        AppInfo appInfo = AppInfo.findByAppId(this, appId);
        // An app id with no AppInfo stops URL building, and checkSessionAndLoad turns the
        // exception into the error page.
        if (appInfo == null) {
            throw new Exception("Invalid cloud app");
        }

        // Keys keep the order set by the builder's constructor, because putting an existing key
        // into a LinkedHashMap again keeps its place. terms_main_svcCode is not seeded there, so
        // it goes last. The callbackUrl value set below must match the prefix checked in
        // onRedirectPage.
        SignInUrlBuilder params = new SignInUrlBuilder();

        // country
        params.setParam("country", accountSet.countryCode);

        // language
        params.setParam("language", DebugConfig.LanguagePref.getSelectedLanguage(this));

        // debuggable
        params.setParam("debuggable", DebugConfig.DebugLog.getFlag(this));

        // show_select_country
        params.setParam("show_select_country", null);

        // show_add_services
        params.setParam("show_add_services", null);

        // show_3rd_party_login
        params.setParam("show_3rd_party_login", null);

        // svcCode
        params.setParam("svcCode", appInfo.serviceCode);

        // terms_main_svcCode
        params.setParam("terms_main_svcCode", appInfo.serviceCode);

        // callbackUrl
        params.setParam("callbackUrl", "callback://lgaccount_callback");

        // oauthTokenExpiredFlag
        params.setParam("oauthTokenExpiredFlag", null);

        // is_startup
        params.setParam("is_startup", null);

        // fromApp
        params.setParam("fromApp", null);

        // user_id
        params.setParam("user_id", accountSet.userId);

        // user_id_type
        params.setParam("user_id_type", accountSet.userType);

        // user_display_name
        params.setParam("user_display_name", accountSet.displayName);

        // user_credential
        params.setParam("user_credential", null);

        // thirdPartyId
        params.setParam("thirdPartyId", null);

        // thirdParty
        params.setParam("thirdParty", null);

        // set_userid
        params.setParam("set_userid", accountSet.displayName);

        // thirdPartyToken
        params.setParam("thirdPartyToken", null);

        // build URL
        Endpoints endpoints = Endpoints.createForContext(this);
        // The parameters are appended to the add-service endpoint for this context. For example,
        // country US and svcCode S1 give a query that starts onyx_feature=Y&division=mc%3A1.1 and
        // later holds country=US, svcCode=S1 and callbackUrl=callback%3A%2F%2Flgaccount_callback.
        return params.buildUrl(endpoints.addEachServiceUrl);
    }

    private Map<String, String> buildSessionHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // The session key is sent as the X-emp_session request header.
        headers.put("X-emp_session", AccountManager2.getInstance(this).getSessionKey());
        return headers;
    }

    /**
     * OK and cancel both open the token update screen. The dialog is built on the main thread.
     */
    private void showSessionExpiredDialog() {
        super.runOnMainThread(new Runnable() {

            private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUpdateTokenScreen();
                }
            };

            private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    openUpdateTokenScreen();
                }
            };

            private void openUpdateTokenScreen() {
                // Requests the token update screen for app id LGA.SETTING with
                // FLAG_ACTIVITY_FORWARD_RESULT. With that flag, the result goes from that screen
                // to this activity's caller.
                Intent intent = new Intent("com.lge.lgaccount.action.UPDATE_TOKEN");
                intent.putExtra("com.lge.lgaccount.extra.app_id", "LGA.SETTING");
                AppUtil.openActivity(SignInSimple.this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignInSimple.this);

                builder.setTitle(R.string.lgaccount_note);
                builder.setMessage(R.string.lgaccount_session_expired_signin_again);

                builder.setPositiveButton(android.R.string.ok, okClickListener);
                builder.setOnCancelListener(cancelListener);

                builder.create().show();
            }
        });
    }

    private void showUnsupportedCountryDialog() {
        super.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignInSimple.this);
                String serviceNames = getServiceNames(appId);
                // The service names fill the format placeholder of the combined message.
                String msg = String.format(getString(R.string.lgaccount_unsupported_country_note)
                        + "\n\n" + getString(R.string.lgaccount_unsupported_country_note2),
                        serviceNames);
                builder.setTitle(R.string.onyx_note);
                builder.setMessage(msg);

                builder.setPositiveButton(R.string.sp_com_settings_SHORT,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("com.lge.lgaccount.action.SHOW_ACCOUNT_INFO");
                                AppUtil.openActivity(SignInSimple.this, intent,
                                        Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            }
                        });
                builder.setNegativeButton(R.string.lgaccount_signinWithOther,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Signs in with another account: the stored account and token are
                                // removed first, then SignInMain is started to add an account for
                                // the same app id.
                                AccountManager2.getInstance(SignInSimple.this).removeAccount();
                                AccountManager2.getInstance(SignInSimple.this).removeToken();
                                Intent newIntent =
                                        new Intent(SignInSimple.this, SignInMain.class);
                                newIntent.setAction("ACTION_ADD_ACCOUNT");
                                newIntent.putExtra("com.lge.lgaccount.extra.app_id", appId);
                                AppUtil.openActivity(SignInSimple.this, newIntent,
                                        Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            }
                        });
                // Cancelling the dialog closes this activity with RESULT_CANCELED.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AppUtil.closeActivity(SignInSimple.this, Activity.RESULT_CANCELED,
                                null);
                    }
                });
                AlertDialog alertDialog = builder.create();
                // Touches outside the dialog do not cancel it, so only the buttons or the back key
                // end it.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();

            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spinner shows at once; checkSessionAndLoad hides it on the expired-token path.
        super.showProgress(true);
        appId = getIntent().getStringExtra("com.lge.lgaccount.extra.app_id");
        Logger.verbose("appId=" + appId);

        try {
            // 1. check whether the service exists
            AppInfo.checkServiceExists(this, appId);

            // 2. check whether the app is authorized.
            AccountDatabase.AuthAppSet.checkAuthorized(appId);

            // 3. check if token is expired or not.
            startSessionCheck();
        } catch (Exception e) {
            // on any failure, close the current activity
            AppUtil.closeActivity(this, Activity.RESULT_CANCELED, null);
            Logger.logException(e);
        }
    }

    @Override
    public boolean onRedirectPage(String url) {
        boolean result;
        // Only the sign-in callback is intercepted, and returning false keeps the web view from
        // loading it. Every other URL goes through the base class's no-redirect check.
        if (url != null && url.startsWith("callback://lgaccount_callback")) {
            handleCallbackUri((url != null) ? Uri.parse(url) : null);

            result = false;
        } else {
            result = super.onRedirectPage(url);
        }
        return result;
    }
}
