// Stand-in for Google Play services' GoogleSignIn (play-services-auth), which is not served here.
// The sign-in intent is answered by whoever plays the account picker (a run or a test): it sets a
// result intent carrying the chosen account in the EXTRA_* extras below. No extras (or null data)
// is a cancelled sign-in (ApiException, status 12501). getLastSignedInAccount gives the last account
// read for this application; signOut forgets it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Action of the intent that starts the account picker. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extras of the picker's result intent; email, id and id token make an account. */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_GIVEN_NAME = "givenName";
    public static final String EXTRA_FAMILY_NAME = "familyName";
    /** Status code of a cancelled sign-in. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /** The last account read, for the application that asked (a new application starts empty). */
    private static GoogleSignInAccount lastAccount = null;
    private static Context owner = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        if (owner != activity.getApplicationContext()) {
            owner = activity.getApplicationContext();
            lastAccount = null;
        }
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return owner == context.getApplicationContext() ? lastAccount : null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_FAMILY_NAME));
        return new Task<GoogleSignInAccount>(lastAccount, null);
    }

    static void forget() {
        lastAccount = null;
    }
}
