/*
 * Checks what happens when the account is removed through the system settings. Local account,
 * sign-in and token data are cleared, the token is revoked on the server from a thread of the
 * app's own, and ACCOUNT_REMOVED is broadcast with the signed-in client's app id. A second test
 * creates and destroys the authenticator service while the account remains, and checks that
 * nothing is cleared or revoked.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.lge.lgaccount.authenticator.AuthenticatorService;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J11: the account removed in the system's settings is cleared here and its token revoked. */
@RunWith(RobolectricTestRunner.class)
public class RemovedInSettingsTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with its own Device.
     */
    private final Device device = new Device().country("US");

    private Account signIn() throws Exception {
        device.installClientApp("com.example.cloud", "LGA.example.cloud", "SVC302", "Cloud");
        device.signIn("alice@mail.example", "alice-pass-1");
        return AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount")[0];
    }

    @Test
    public void theAccountRemovedInTheSettingsIsClearedAndItsTokenRevoked() throws Exception {
        Account account = signIn();
        String token = AccountDatabase.TokenSet.getInstance().token;
        device.removeAccountInSettings(account);

        assertFalse(AccountDatabase.AccountSet.hasAccount());
        // An empty string from the sign-in set means no sign-in entries are left.
        assertEquals("", AccountDatabase.SignInSet.getInstance().toString());
        assertNull(AccountDatabase.TokenSet.getInstance().token);
        assertTrue(JobSteps.revoked(token));
        assertEquals(List.of("LGA.example.cloud"), List.of(JobSteps.lastBroadcast(device, "com.lge.lgaccount.action.ACCOUNT_REMOVED")
                .getStringArrayExtra("com.lge.lgaccount.extra.app_ids")));
        // The client app was told it was added at sign-in and told again when the account was
        // removed, in that order.
        assertEquals(List.of("accountAdded", "accountRemoved"), JobSteps.calls(device, "com.example.cloud"));
    }

    @Test
    public void theServiceGoingWhileTheAccountStaysClearsNothing() throws Exception {
        signIn();
        String token = AccountDatabase.TokenSet.getInstance().token;
        // The service being created and destroyed on its own must not be taken as a removal of the
        // account.
        Robolectric.buildService(AuthenticatorService.class).create().destroy();
        device.settle();

        assertTrue(AccountDatabase.AccountSet.hasAccount());
        assertEquals(token, AccountDatabase.TokenSet.getInstance().token);
        assertFalse(Device.server().getRevokedTokens().contains(token));
    }
}
