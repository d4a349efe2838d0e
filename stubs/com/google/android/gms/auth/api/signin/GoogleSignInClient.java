// Stand-in for Google Play services' GoogleSignInClient: the picker's intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** An intent for the activity that plays the account picker (see GoogleSignIn.ACTION_SIGN_IN). */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Forgets the last signed-in account. */
    public Task<Void> signOut() {
        GoogleSignIn.forget();
        return new Task<Void>(null, null);
    }
}
