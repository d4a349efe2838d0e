/*
 * Adds an account through the system AccountManager flow, as the settings app would request it.
 * The sign-in entry opens, and after the user signs in the answer carries the account name and
 * type. The account is then stored in AccountDatabase, registered with AccountManager and
 * announced with ACCOUNT_ADDED. A second request while an account exists is refused with
 * ERROR_CODE_UNSUPPORTED_OPERATION.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.signin.SignInEntry;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J1: an account added from the system's account settings. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    @Test
    public void addsTheAccountFromSettingsAndRefusesASecond() throws Exception {
        Device device = new Device().country("US");
        Device.AccountManagerAnswer answer = device.addAccount("com.android.settings");
        device.follow(answer);
        assertEquals(SignInEntry.class, device.top().getClass());
        device.click("Sign in");
        device.submit("Sign in", Map.of("user_id", "alice@mail.example", "password", "alice-pass-1"));

        assertEquals("alice@mail.example", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.lge.lgaccount", answer.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals("alice@mail.example", AccountDatabase.AccountSet.getInstance().userId);
        Account[] accounts = AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount");
        assertEquals(1, accounts.length);
        // The sign-in pages have all finished once the answer is given.
        assertTrue(device.stack.isEmpty());
        boolean added = false;
        // Every broadcast the app sent is scanned, because other actions may be sent alongside;
        // one ACCOUNT_ADDED is enough to pass.
        for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
            added |= "com.lge.lgaccount.action.ACCOUNT_ADDED".equals(sent.getAction());
        }
        assertTrue(added);

        Device.AccountManagerAnswer again = device.addAccount("com.android.settings");
        device.follow(again);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, again.errorCode);
    }
}
