// Stand-in for Google Play services' GoogleSignInAccount: the account the picker's answer names.
package com.google.android.gms.auth.api.signin;

/**
 * Unlike Play services, email and id token are filled whatever the options requested, not null
 * when left unrequested.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String id;
    private final String idToken;
    private final String displayName;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String email, String id, String idToken, String displayName,
            String givenName, String familyName) {
        this.email = email;
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
