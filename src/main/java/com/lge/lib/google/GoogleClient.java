/*
 * Runs Google sign-in, sign-out and cached-user lookups inside a short-lived activity and reports
 * each outcome through a callback. A static start method stores the request kind and the callback
 * in static fields, then launches the activity. onCreate builds the sign-in client and picks a
 * path from the stored kind. Each path ends in a finish method that casts the stored callback to
 * the matching interface, calls it and closes the activity. The kind and callback are static and
 * shared by all instances, so a second start call before onCreate runs replaces the first request.
 */
package com.lge.lib.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.ThreadPool;

public class GoogleClient extends Activity {

    /**
     * 0 asks for the cached user, 1 for sign-in and 2 for sign-out. onCreate reads it to pick a
     * path; any other value leaves the activity open and calls no callback.
     */
    private static int requestType = 0;

    /**
     * Stored as the base interface and cast in each finish method, so it must be the callback type
     * that matches requestType or the cast throws ClassCastException. It is not cleared after use.
     */
    private static GoogleCallbacks callback = null;
    private ThreadPool threadPool = null;
    private GoogleSignInOptions signInOptions = null;
    private GoogleSignInAccount signedInAccount = null;
    private GoogleSignInClient signInClient = null;

    /**
     * The email becomes userId, the account id becomes userNo, the display name fills both
     * displayName and nickName, and the ID token becomes accessToken. Birthday, location and
     * language are always null, and a null account yields null.
     */
    private GoogleUserInfo toUserInfo(GoogleSignInAccount signedInAccount) {
        GoogleUserInfo userInfo = null;

        if (signedInAccount != null) {
            userInfo = new GoogleUserInfo();
            userInfo.userId = signedInAccount.getEmail();
            userInfo.userNo = signedInAccount.getId();
            userInfo.displayName = signedInAccount.getDisplayName();

            userInfo.nickName = signedInAccount.getDisplayName();
            userInfo.givenName = signedInAccount.getGivenName();
            userInfo.familyName = signedInAccount.getFamilyName();
            userInfo.birthday = null;
            userInfo.location = null;
            userInfo.language = null;
            // getIdToken returns a value because the options built in onCreate request an ID
            // token.
            userInfo.accessToken = signedInAccount.getIdToken();
        }

        Logger.verbose("User info: %s", userInfo != null ? userInfo.userId : null);
        return userInfo;
    }

    /**
     * Reads only the cached account and shows no sign-in screen, so when nobody is signed in to
     * this app the callback gets a failure and a null user.
     */
    private void completeWithLastAccount() {
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signedInAccount != null) {
            finishUserInfo(true, "Success", toUserInfo(signedInAccount));
        } else {
            finishUserInfo(false, "Fail", null);
        }
    }

    /**
     * Each start method sets the static kind and callback before launching, because onCreate reads
     * them when the new activity starts.
     */
    public static void startSignIn(Context context, GoogleCallbacks.SignInCallback callback) {
        GoogleClient.requestType = 1;
        GoogleClient.callback = callback;
        context.startActivity(new Intent(context, GoogleClient.class));
    }

    public static void startSignOut(Context context, GoogleCallbacks.SignOutCallback callback) {
        GoogleClient.requestType = 2;
        GoogleClient.callback = callback;
        context.startActivity(new Intent(context, GoogleClient.class));
    }

    public static void startUserInfo(Context context, GoogleCallbacks.UserInfoCallback callback) {
        GoogleClient.requestType = 0;
        GoogleClient.callback = callback;
        context.startActivity(new Intent(context, GoogleClient.class));
    }

    /**
     * Handles the result of flows that answer request codes 100, 200 and 300: success moves on to
     * sign-in, and anything else ends sign-in as a failure.
     */
    private void closeDialog(boolean result) {
        Logger.verbose("Close dialog (result=%s)", result);
        if (result == true) {
            requestSignIn();
        } else {
            finishSignIn(false, "Dialog canceled or failed", null);
        }
    }

    private void finishSignOut(boolean success, String description) {
        if (GoogleClient.callback != null) {
            Logger.verbose("signOutCompleted (result=%s, description=%s)", success, description);
            ((GoogleCallbacks.SignOutCallback) GoogleClient.callback)
                    .onSignOutResult(success, description);
        }
        Logger.verbose("Close");
        finish();
    }

    private void finishUserInfo(boolean success, String description, GoogleUserInfo userInfo) {
        if (GoogleClient.callback != null) {
            Logger.verbose(
                    "userInfoCompleted (result=%s, description=%s)", success, description);
            ((GoogleCallbacks.UserInfoCallback) GoogleClient.callback)
                    .onUserInfoResult(success, description, userInfo);
        }
        Logger.verbose("Close");
        finish();
    }

    /**
     * A cached account finishes at once with success. Otherwise the Google sign-in screen starts
     * under request code 400, and its reply arrives in onActivityResult.
     */
    private void requestSignIn() {
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signedInAccount != null) {
            finishSignIn(true, "Success", toUserInfo(signedInAccount));
        } else {
            Intent signInIntent = signInClient.getSignInIntent();
            startActivityForResult(signInIntent, 400);
        }
    }

    private void finishSignIn(boolean success, String description, GoogleUserInfo userInfo) {
        if (GoogleClient.callback != null) {
            ((GoogleCallbacks.SignInCallback)GoogleClient.callback)
                    .onSignInResult(success, description, userInfo);
        }
        Logger.verbose("Close");
        finish();
    }

    private void signOut() {
        // Registering the listener with this activity ties it to the activity's lifecycle. The
        // outcome passed on is the task's success flag.
        signInClient
                .signOut()
                .addOnCompleteListener(
                        this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                finishSignOut(task.isSuccessful(), task.isSuccessful() ? "Success" : "Failed");
                            }
                        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose("Activity result (requestCode=%d, resultCode=%d)", requestCode, resultCode);

        // These codes and 400 are checked separately, so each result reaches at most one path.
        if ((requestCode == 100) || (requestCode == 200) || (requestCode == 300)) {
            closeDialog(resultCode == RESULT_OK);
        }

        if (requestCode == 400) {
            // getResult throws ApiException when the sign-in task failed, for example when the
            // user backs out of the sign-in screen. The status code is logged and the callback
            // gets a failure.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount signedInAccount = task.getResult(ApiException.class);
                GoogleUserInfo userInfo = toUserInfo(signedInAccount);
                finishSignIn(true, "Success", userInfo);
            } catch (ApiException e) {
                Logger.error("signInResult:failed code=" + e.getStatusCode());
                finishSignIn(false, "Fail", null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(Resources2.Layout.google_client_layout);

        threadPool = ThreadPool.create("Google", 2);
        // The client must exist before the dispatch below, because requestSignIn and signOut both
        // use signInClient.
        signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(
                                "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build();
        signInClient = GoogleSignIn.getClient(this, signInOptions);

        // Picks the path from the kind stored by the start method; at most one of these three
        // branches matches.
        if (GoogleClient.requestType == 0) {
            completeWithLastAccount();
        }

        if (GoogleClient.requestType == 1) {
            requestSignIn();
        }

        if (GoogleClient.requestType == 2) {
            signOut();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pool created in onCreate.
        threadPool.destroy();
    }
}
