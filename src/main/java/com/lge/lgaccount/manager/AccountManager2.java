/*
 * Runs the account lifecycle on top of an OAuth client: it exchanges a sign-in callback for a
 * token, refreshes the profile and per-app sign-in set, removes accounts, services and tokens, and
 * fetches session keys. State persists in the TokenSet, AccountSet and SignInSet stores.
 * restoreSession copies the stored token and host into the client, so it runs before each flow
 * that sends authorised requests. Methods that change accounts or signed-in services notify the
 * affected app ids and return an Intent from the matching AccountEvent. addAccount, updateToken,
 * addService and updateAccount refuse to run on the main thread, and they turn any exception into
 * a failure broadcast.
 */
package com.lge.lgaccount.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lge.lgaccount.app.AppInfo;
import com.lge.lgaccount.app.ServiceCode;
import com.lge.lgaccount.config.KeySet;
import com.lge.lgaccount.database.AccountDatabase.AccountSet;
import com.lge.lgaccount.database.AccountDatabase.SignInSet;
import com.lge.lgaccount.database.AccountDatabase.TokenSet;
import com.lge.lgaccount.security.AesStringDecryptor;
import com.lge.lib.account.ErrorCode;
import com.lge.lib.account.OAuthManager;
import com.lge.lib.account.Responses.EmpSession;
import com.lge.lib.account.Responses.OAuthRequestToken;
import com.lge.lib.account.Responses.OAuthToken;
import com.lge.lib.account.Responses.ServiceItem;
import com.lge.lib.account.Responses.ServiceList;
import com.lge.lib.account.Responses.UserInfo;
import com.lge.lib.http.error.HttpException;
import com.lge.lib.http.error.NetworkException;
import com.lge.lib.http.error.TimeoutException;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.DateTimeUtil;
import com.lge.lib.util.StringUtil;
import com.lge.onyx.OnyxError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AccountManager2 {
    /**
     * Single shared instance, created lazily inside the class-locked getInstance.
     */
    private static AccountManager2 instance = null;
    /**
     * Holds the application context, not the caller's, because the singleton outlives whichever
     * component first asked for it.
     */
    private Context context = null;
    /**
     * Shared OAuth client; saveAccessToken and restoreSession overwrite its token and host, so
     * later calls use whatever was set last.
     */
    private OAuthManager api = null;

    /**
     * Decrypts four keys from KeySet: the first becomes the app key and the other three go to
     * initialize. Any failure is only logged, so getInstance still returns an instance.
     */
    private AccountManager2(Context context) {
        try {
            this.context = context.getApplicationContext();
            this.api = new OAuthManager(context);
            KeySet keySet = KeySet.create(context);
            this.api.setAppKey(AesStringDecryptor.decrypt(keySet.firstKey));
            this.api.initialize(AesStringDecryptor.decrypt(keySet.secondKey), AesStringDecryptor.decrypt(keySet.thirdKey), AesStringDecryptor.decrypt(keySet.fourthKey));
        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    /**
     * Only the context from the first call is used; later contexts are ignored.
     */
    public static synchronized AccountManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager2(context);
        }

        return instance;
    }

    /**
     * Both arguments must be non-null. The host is set before the verifier is exchanged, and the
     * resulting token is stored together with that host and the current time in seconds.
     */
    private void saveAccessToken(String oauthVerifier, String apiHost)
            throws Exception {
        if ((oauthVerifier == null) || (apiHost == null)) {
            throw new Exception("Invalid arguments");
        }
        this.api.setHostName(apiHost);
        OAuthToken accessToken = this.api.getAccessToken(oauthVerifier);
        if ((accessToken == null) || (!accessToken.isSuccess())) {
            throw new Exception("Invalid accessToken");
        }
        TokenSet tokenSet = TokenSet.getInstance();
        tokenSet.token = accessToken.token;
        tokenSet.tokenSecret = accessToken.tokenSecret;
        tokenSet.apiEndpoint = apiHost;
        tokenSet.dateOfAdded = DateTimeUtil.currentTimeSeconds();
        if (!tokenSet.saveFields()) {
            throw new Exception("Failed to insert object");
        }
        Logger.debug("Set token:\n" + tokenSet.toString());
    }

    /**
     * Rebuilds the sign-in set as the installed apps among appIds whose service code the server
     * lists. For example, with appIds [A, B], where A's code is on the server list and B's is not,
     * only A is stored.
     */
    private void saveServices(List<String> appIds)
            throws Exception {
        ServiceList services = this.api.getServices();
        ArrayList<String> serviceCodes = new ArrayList<String>();
        if ((services == null) || (!services.isSuccess())) {
            throw new Exception("Invalid services");
        }
        // The account service itself is always available
        ServiceItem accountService = new ServiceItem();
        accountService.svcCode = ServiceCode.LG_ACCOUNT.serviceCode;
        services.serviceList.add(accountService);
        for (ServiceItem service : services.serviceList) {
            serviceCodes.add(service.svcCode);
        }
        SignInSet signInSet = SignInSet.getInstance();
        // Clearing first drops any app missing from the new intersection; updateServices relies on
        // this to detect removed apps.
        signInSet.clearEntries();
        for (AppInfo app : AppInfo.findByAppIds(this.context, appIds)) {
            if (serviceCodes.contains(app.serviceCode)) {
                signInSet.putEntry(app.appId, app.displayName);
            }
        }

        if (!signInSet.saveMap()) {
            throw new Exception("Failed to insert object");
        }
        Logger.debug("Set services:\n" + signInSet.toString());
    }

    /**
     * Returns false without touching the client when no token or secret is stored; exceptions are
     * logged and also yield false.
     */
    private boolean restoreSession() {
        boolean restored = false;
        try {
            TokenSet tokenSet = TokenSet.getInstance();
            if ((tokenSet.token == null) || (tokenSet.tokenSecret == null)) {
                return false;
            }
            this.api.setAccessToken(tokenSet.token, tokenSet.tokenSecret);
            this.api.setHostName(tokenSet.apiEndpoint);
            restored = true;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return restored;
    }

    /**
     * Copies the fetched profile into the account store and saves it, throwing if the fetch or the
     * save fails.
     */
    private void saveProfile()
            throws Exception {
        UserInfo profile = this.api.getProfile();
        AccountSet accountSet = AccountSet.getInstance();
        if ((profile == null) || (!profile.isSuccess())) {
            throw new Exception("Invalid profile");
        }
        // Missing name parts become empty strings, and trim removes the stray space; a first name
        // "A" with no last name gives "A".
        String firstName = profile.firstName != null ? profile.firstName : "";
        String lastName = profile.lastName != null ? profile.lastName : "";
        accountSet.userId = profile.userId;
        accountSet.displayName = profile.displayUserId;
        accountSet.userNo = profile.userNo;
        accountSet.userType = profile.userIdType;
        // Korean names are written family name first
        accountSet.userName = ("KR".equalsIgnoreCase(profile.country) ? lastName + " " + firstName : firstName + " " + lastName).trim();
        accountSet.firstName = profile.firstName;
        accountSet.lastName = profile.lastName;
        accountSet.countryCode = profile.country;
        accountSet.countryName = profile.countryName;
        accountSet.age = profile.age;
        accountSet.gender = profile.gender;
        accountSet.dateOfBirth = profile.dateOfBirth;
        accountSet.address = profile.addr;
        accountSet.street = profile.roadAddr;
        accountSet.city = profile.city;
        accountSet.state = profile.usState;
        accountSet.zip = profile.postal;
        accountSet.secondaryEmail = profile.subEmailAddr;
        accountSet.mobileNumber = profile.mblPhnNo;
        // Each flag is true only for "Y" in either case; null or any other value gives false.
        accountSet.isSsoId = (profile.lgAccount != null ? profile.lgAccount.equalsIgnoreCase("Y") : false);
        accountSet.isAuthenticated = (profile.authUser != null ? profile.authUser.equalsIgnoreCase("Y") : false);
        accountSet.isBlackListed = (profile.blacklist != null ? profile.blacklist.equalsIgnoreCase("Y") : false);
        accountSet.allowReceiveEmail = (profile.isSubscribe != null ? profile.isSubscribe.equalsIgnoreCase("Y") : false);
        accountSet.allowReceiveSms = (profile.isReceiveSms != null ? profile.isReceiveSms.equalsIgnoreCase("Y") : false);
        accountSet.needToChangePasswd = (profile.changePw != null ? profile.changePw.equalsIgnoreCase("Y") : false);
        accountSet.needToChangeId = (profile.toEmailId != null ? profile.toEmailId.equalsIgnoreCase("Y") : false);
        accountSet.periodicPasswordChange = (profile.periodPw != null ? profile.periodPw.equalsIgnoreCase("Y") : false);
        if (!accountSet.saveAccount()) {
            throw new Exception("Failed to insert object");
        }
        Logger.debug("Set account:\n" + accountSet.toString());
    }

    /**
     * Steps run in a fixed order: exchange the verifier, load the token into the client, save the
     * profile, save the services, then register the system account and notify. A failure at any
     * step skips the rest.
     */
    public Intent addAccount(Uri uri, String appId) {
        String apiHost = null;
        Logger.verbose("Add account (appId=%s)", appId);
        List<String> appIds = listAppIds(appId);
        Intent result;
        try {
            // Thread id 1 is the main thread
            if (Thread.currentThread().getId() == 1L) {
                throw new Exception("Not allowed to run on main thread");
            }
            if (uri == null) {
                throw new Exception("Invalid URI");
            }
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            // The token parameter is only logged.
            String oauthToken = uri.getQueryParameter("oauth_token");
            String oauthEndpoint = uri.getQueryParameter("oauth_endpoint");
            // Only the host part of the endpoint is kept; a missing parameter leaves apiHost null,
            // which makes saveAccessToken throw.
            Uri endpointUri = oauthEndpoint != null ? Uri.parse(oauthEndpoint) : null;
            if (endpointUri != null) {
                apiHost = endpointUri.getHost();
            }
            Logger.debug("oauthVerifier present=" + (oauthVerifier != null));
            Logger.debug("oauthToken present=" + (oauthToken != null));
            Logger.debug("oauthApiHost=" + apiHost);
            saveAccessToken(oauthVerifier, apiHost);
            restoreSession();
            saveProfile();
            saveServices(appIds);
            // The system account is registered only after the profile and services are stored.
            AccountHelper.addAccount(this.context);
            AccountEvent.ACCOUNT_ADDED.notifyServices(this.context, appIds);
            result = AccountEvent.ACCOUNT_ADDED.broadcast(this.context, true, "success", appIds);
        } catch (Exception e) {
            Logger.logException(e);
            // The exception message becomes the failure reason in the broadcast.
            result = AccountEvent.ACCOUNT_ADDED.broadcast(this.context, false, e.getMessage(), appIds);
        }
        return result;
    }

    public String getCallbackUrl()
    {
        return OAuthManager.getCallbackUrl();
    }

    /**
     * Returns the authorize URL on success; otherwise it returns an error URL from OnyxError
     * chosen by failure type, never throwing.
     */
    public String requestOAuthUrl(String countryCode) {
        Logger.verbose("Request OAuth URL (countryCode=%s)", countryCode);
        String url;
        try {
            OAuthRequestToken response = this.api.requestToken(countryCode, "signin", 0);
            if ((response == null) || (!response.isSuccess())) {
                throw new Exception("Invalid response");
            }
            url = response.authorizeUrl;
        } catch (TimeoutException e) {
            Logger.error("NetworkTimeoutException : " + e);
            url = OnyxError.getUrl("NETWORK_TIMEOUT_ERROR");
        } catch (NetworkException e) {
            Logger.error("NetworkErrorException: " + e);
            url = OnyxError.getUrl("NETWORK_ERROR");
        } catch (HttpException e) {
            Logger.error("HTTP_ERROR:HttpClientException : " + e);
            url = OnyxError.getUrl("OPERATION_ERROR");
        } catch (Exception e) {
            Logger.error("Exception" + e);
            url = OnyxError.getUrl("GENERIC_ERROR");
        }
        return url;
    }

    /**
     * appId is only logged. The flow covers every app already signed in and, unlike addAccount,
     * does not register a system account.
     */
    public Intent updateToken(Uri uri, String appId) {
        String apiHost = null;
        Logger.verbose("Update token (appId=%s)", appId);
        // Collected before saveServices rebuilds the sign-in set, so the services are re-checked
        // for the apps signed in before the update.
        List<String> appIds = listAllAppIds();
        Intent result;
        try {
            if (Thread.currentThread().getId() == 1L) {
                throw new Exception("Not allowed to run on main thread");
            }
            if (uri == null) {
                throw new Exception("Invalid URI");
            }
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            String oauthToken = uri.getQueryParameter("oauth_token");
            String oauthEndpoint = uri.getQueryParameter("oauth_endpoint");
            Uri endpointUri = oauthEndpoint != null ? Uri.parse(oauthEndpoint) : null;
            if (endpointUri != null) {
                apiHost = endpointUri.getHost();
            }
            Logger.debug("oauthVerifier present=" + (oauthVerifier != null));
            Logger.debug("oauthToken present=" + (oauthToken != null));
            Logger.debug("oauthApiHost=" + apiHost);
            saveAccessToken(oauthVerifier, apiHost);
            restoreSession();
            saveProfile();
            saveServices(appIds);
            AccountEvent.TOKEN_UPDATED.notifyServices(this.context, appIds);
            result = AccountEvent.TOKEN_UPDATED.broadcast(this.context, true, "success", appIds);
        } catch (Exception e) {
            Logger.logException(e);
            result = AccountEvent.TOKEN_UPDATED.broadcast(this.context, false, e.getMessage(), appIds);
        }
        return result;
    }

    /**
     * Works on any thread; it removes one sign-in entry, saves the set and reports that single id
     * as removed.
     */
    public Intent removeService(String appId) {
        Logger.verbose("Remove service (appId=%s)", appId);
        SignInSet signInSet = SignInSet.getInstance();
        signInSet.remove(appId);
        signInSet.saveMap();
        AccountEvent.ACCOUNT_REMOVED.notifyServices(this.context, Arrays.asList(appId));
        return AccountEvent.ACCOUNT_REMOVED.broadcast(this.context, true, "success", Arrays.asList(appId));
    }

    public void cancelRequest() {
        Logger.verbose("Request cancel");
        // Delegates to the client's cancel.
        this.api.cancel();
    }

    public Intent removeAccount() {
        Logger.verbose("Remove account");
        // Collected before SignInSet.reset, which empties the set that listAllAppIds reads, so the
        // removal notice still reaches every signed-in app.
        List<String> appIds = listAllAppIds();
        AccountSet.reset();
        SignInSet.reset();
        if (AccountHelper.hasAccount(this.context)) {
            AccountHelper.removeAllAccounts(this.context);
        }
        AccountEvent.ACCOUNT_REMOVED.notifyServices(this.context, appIds);
        return AccountEvent.ACCOUNT_REMOVED.broadcast(this.context, true, "success", appIds);
    }

    /**
     * Adds one installed app to the sign-in set without checking the server service list. An
     * unknown appId makes findByAppId return null, and the resulting exception ends in a failure
     * broadcast.
     */
    public Intent addService(String appId) {
        Logger.verbose("Add service (appId=%s)", appId);
        List<String> appIds = listAppIds(appId);
        Intent result;
        try {
            if (Thread.currentThread().getId() == 1L) {
                throw new Exception("Not allowed to run on main thread");
            }
            SignInSet signInSet = SignInSet.getInstance();
            AppInfo app = AppInfo.findByAppId(this.context, appId);
            signInSet.putEntry(app.appId, app.displayName);
            signInSet.saveMap();
            AccountEvent.ACCOUNT_ADDED.notifyServices(this.context, appIds);
            result = AccountEvent.ACCOUNT_ADDED.broadcast(this.context, true, "success", appIds);
        } catch (Exception e) {
            Logger.logException(e);
            result = AccountEvent.ACCOUNT_ADDED.broadcast(this.context, false, e.getMessage(), appIds);
        }
        return result;
    }

    public List<String> listAppIds(String appId) {
        // Follows display order; an id that matches no installed app yields an empty list.
        ArrayList<String> appIds = new ArrayList<String>();
        Iterator<AppInfo> iterator = AppInfo.getAppsById(this.context).values().iterator();

        while (iterator.hasNext()) {
            AppInfo app = iterator.next();
            // Startup and settings requests apply to every installed app
            if (("LGA.STARTUP".equals(appId)) || ("LGA.SETTING".equals(appId)) || (app.appId.equals(appId))) {
                appIds.add(app.appId);
            }
        }
        return appIds;
    }

    /**
     * Clears the stored token and revokes it on the server in the background, so it can be called
     * from the main thread.
     */
    public void removeToken() {
        Logger.verbose("Remove token");
        final Thread revokeThread = new Thread() {
            @Override
            public void run() {
                try {
                    Logger.verbose("Revoke token");
                    AccountManager2.this.api.revokeToken();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        };
        // The token is copied into the client before the store is reset, so the background thread
        // can still revoke the old token after the stored copy is gone.
        restoreSession();
        TokenSet.reset();
        revokeThread.start();
    }

    /**
     * Refreshes only the stored profile and announces a user-info change to every signed-in app.
     */
    public Intent updateAccount() {
        Logger.verbose("Update account");
        List<String> appIds = listAllAppIds();
        Intent result;
        try {
            if (Thread.currentThread().getId() == 1L) {
                throw new Exception("Not allowed to run on main thread");
            }
            restoreSession();
            saveProfile();
            AccountEvent.USERINFO_CHANGED.notifyServices(this.context, appIds);
            result = AccountEvent.USERINFO_CHANGED.broadcast(this.context, true, "success", appIds);
        } catch (Exception e) {
            Logger.logException(e);
            result = AccountEvent.USERINFO_CHANGED.broadcast(this.context, false, e.getMessage(), appIds);
        }
        return result;
    }

    /**
     * Re-checks the signed-in apps against the server and reports only those that dropped out.
     */
    public Intent updateServices() {
        Logger.verbose("Update service");
        List<String> removedAppIds = new ArrayList<String>();

        Intent result;
        try {
            List<String> oldAppIds = listAllAppIds();
            Logger.verbose("Old signed apps:\n" + StringUtil.toString(oldAppIds, ","));
            restoreSession();
            // Passing the old ids means the rebuild can only keep or drop apps, never add new
            // ones.
            saveServices(oldAppIds);
            List<String> newAppIds = listAllAppIds();
            Logger.verbose("New signed apps:\n" + StringUtil.toString(newAppIds, ","));
            // Set difference of old minus new; for example, old [A, B, C] and new [A, C] give
            // removed [B].
            Iterator<String> iterator = oldAppIds.iterator();
            while (iterator.hasNext()) {
                String appId = iterator.next();
                if (!newAppIds.contains(appId)) {
                    removedAppIds.add(appId);
                }
            }
            AccountEvent.ACCOUNT_REMOVED.notifyServices(this.context, removedAppIds);
            result = AccountEvent.ACCOUNT_REMOVED.broadcast(this.context, true, "success", removedAppIds);
        } catch (Exception e) {
            Logger.logException(e);
            // If the failure happened before the comparison, the list is still empty.
            result = AccountEvent.ACCOUNT_REMOVED.broadcast(this.context, false, e.getMessage(), removedAppIds);
        }
        return result;
    }

    public boolean isTokenExpired() {
        // Without a stored session the token counts as expired
        boolean expired = true;
        try {
            if (restoreSession()) {
                EmpSession session = this.api.getEmpSession(0);
                if (session == null) {
                    throw new Exception("Invalid EMP session");
                }
                // Counts as expired only when the session reports the authentication error code;
                // any other code means the token is valid.
                expired = ErrorCode.API_AUTHENTICATION_ERROR.getCode().equals(session.lgOAuthErrorCode);
                Logger.verbose("token expired: " + expired);
            }
        } catch (Exception e) {
            Logger.logException(e);
            // A failed check reports the token as not expired.
            expired = false;
        }
        return expired;
    }

    /**
     * Returns the session key only if the session has status 1 and no authentication error; any
     * other outcome is logged and yields null.
     */
    public String getSessionKey() {
        String sessionKey = null;
        try {
            restoreSession();
            EmpSession session = this.api.getEmpSession(0);
            if (session == null) {
                throw new Exception("Invalid EMP session");
            }
            if (session.status != 1) {
                throw new Exception("Invalid EMP ststus code");
            }
            if (ErrorCode.API_AUTHENTICATION_ERROR.matchesCode(session.lgOAuthErrorCode)) {
                throw new Exception("Token expired");
            }
            Logger.debug("EMP session key received");
            sessionKey = session.empSession;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return sessionKey;
    }

    /**
     * Ids of installed apps that have a sign-in entry, in display order.
     */
    public List<String> listAllAppIds()
    {
        ArrayList<String> appIds = new ArrayList<String>();
        Iterator<AppInfo> iterator = AppInfo.getKnownApps(this.context).values().iterator();
        while (iterator.hasNext()) {
            AppInfo app = iterator.next();
            appIds.add(app.appId);
        }
        return appIds;
    }
}
