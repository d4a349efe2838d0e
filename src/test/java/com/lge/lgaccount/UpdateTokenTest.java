/*
 * Robolectric tests of the UPDATE_TOKEN request a client app sends. Each test signs an account in
 * on a Device, starts the request with the store's app id, walks the sign-in screen that opens,
 * and then checks the result intent, the token in AccountDatabase.TokenSet and what the client app
 * is told. One test renews an email account's token after the server revoked it. The other first
 * cancels the Google picker for a Google account, which must leave the token as it was, and then
 * signs in with Google again.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lgaccount.signin.SignInGoogle;
import com.lge.lgaccount.signin.SignInMain;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** J5: the token is renewed by signing in again. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTokenTest {

    /**
     * App id the client app is installed under in both tests; updateToken sends it as the app_id
     * extra so the request is made for that app.
     */
    private static final String STORE = "LGA.QGdrikxmNvN2";

    /**
     * Starts the request for a result and returns the activity it opened, so a caller can check
     * which sign-in screen answers it.
     */
    private static Activity updateToken(Device device) {
        return device.startForResult(new Intent("com.lge.lgaccount.action.UPDATE_TOKEN")
                .putExtra("com.lge.lgaccount.extra.app_id", STORE));
    }

    @Test
    public void renewsARevokedToken() throws Exception {
        Device device = new Device().country("US").installClientApp("com.example.store", STORE, "SVC401", "Store");
        device.signIn("alice@mail.example", "alice-pass-1");
        String old = AccountDatabase.TokenSet.getInstance().token;
        // Revoking the current token at Device.server() is what makes isTokenExpired report true;
        // without it there would be nothing to renew.
        Device.server().revokeToken(old);
        assertTrue(AccountManager2.getInstance(device.app).isTokenExpired());
        // Dropping the calls made during installation and sign-in leaves only those caused by the
        // update, so the last assertion can expect exactly one entry.
        device.clientCalls.clear();

        // An email account is sent to SignInMain, where only the password is submitted again.
        assertEquals(SignInMain.class, updateToken(device).getClass());
        device.pageLoaded();
        device.submit("Sign in", Map.of("password", "alice-pass-1"));

        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertEquals("com.lge.lgaccount.action.TOKEN_UPDATED", device.lastResultData.getAction());
        assertTrue(device.lastResultData.getBooleanExtra("com.lge.lgaccount.extra.result", false));
        String renewed = AccountDatabase.TokenSet.getInstance().token;
        // The renewed token must differ from the revoked one and be the last one the server issued
        // for the account, so an old token kept from before would fail here.
        assertFalse(old.equals(renewed));
        List<String> issued = Device.server().getIssuedTokens("alice@mail.example");
        assertEquals(renewed, issued.get(issued.size() - 1));
        assertFalse(AccountManager2.getInstance(device.app).isTokenExpired());
        // The client app is told exactly once, through tokenUpdated.
        assertEquals(List.of("com.example.store tokenUpdated"), device.clientCalls);
    }

    @Test
    public void aGoogleUserSignsInWithGoogleAgainOrCancels() throws Exception {
        Device device = new Device().country("US").installClientApp("com.example.store", STORE, "SVC401", "Store")
                .googleAccount("gina@gmail.example");
        shadowOf(device.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Signs in through the add-account request of Settings and its Google button, so the
        // stored account is a Google one (GGL) before any renewal.
        device.follow(device.addAccount("com.android.settings"));
        device.click("Google");
        device.chooseGoogleAccount("gina@gmail.example", "109876543210", "id-token-109876543210");
        device.pageLoaded();
        device.submit("Continue", Map.of());
        String old = AccountDatabase.TokenSet.getInstance().token;

        // First request: the Google picker it opens is cancelled, so the result is RESULT_CANCELED
        // and the stored token is unchanged.
        updateToken(device);
        device.answer(Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertEquals(old, AccountDatabase.TokenSet.getInstance().token);

        // Second request: choosing the same Google account leads to SignInGoogle, and Continue
        // there stores a new token while the account stays of type GGL.
        updateToken(device);
        device.chooseGoogleAccount("gina@gmail.example", "109876543210", "id-token-109876543210");
        assertEquals(SignInGoogle.class, device.top().getClass());
        device.pageLoaded();
        device.submit("Continue", Map.of());
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertEquals("com.lge.lgaccount.action.TOKEN_UPDATED", device.lastResultData.getAction());
        assertFalse(old.equals(AccountDatabase.TokenSet.getInstance().token));
        assertEquals("GGL", AccountDatabase.AccountSet.getInstance().userType);
    }
}
