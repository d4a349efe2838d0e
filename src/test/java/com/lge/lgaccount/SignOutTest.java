/*
 * Tests the REMOVE_ACCOUNT intent with two client apps signed in. With the settings' app id
 * LGA.SETTING, the whole account goes: the token is revoked, the system account is removed and
 * both clients are notified. With a client's own app id, only that app's sign-in entry is dropped,
 * and the account and token stay. Both cases report ACCOUNT_REMOVED with the affected app ids,
 * read from the caller's result or from the broadcast.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** J10: sign-out from the settings removes the account; from a client app, only its service. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private final Device device = new Device().country("US");

    /**
     * Both clients are installed before sign-in, so sign-in gives each one a sign-in entry and an
     * accountAdded call.
     */
    private void signInWithTwoClients() throws Exception {
        device.installClientApp("com.example.cloud", "LGA.example.cloud", "SVC302", "Cloud");
        device.installClientApp("com.example.store", "LGA.example.store", "SVC401", "Store");
        device.signIn("alice@mail.example", "alice-pass-1");
    }

    private void signOut(String appId) {
        device.startForResult(new Intent("com.lge.lgaccount.action.REMOVE_ACCOUNT").putExtra("com.lge.lgaccount.extra.app_id", appId));
    }

    private static List<String> appIds(Intent intent) {
        // Arrays.asList keeps the array's order, so comparing it to a List also checks the order
        // of the app ids.
        return Arrays.asList(intent.getStringArrayExtra("com.lge.lgaccount.extra.app_ids"));
    }

    @Test
    public void signingOutInTheSettingsRevokesTheTokenAndRemovesTheAccount() throws Exception {
        signInWithTwoClients();
        String token = AccountDatabase.TokenSet.getInstance().token;
        signOut("LGA.SETTING");

        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertEquals("com.lge.lgaccount.action.ACCOUNT_REMOVED", device.lastResultData.getAction());
        // Both app ids are reported, cloud first and then store.
        assertEquals(List.of("LGA.example.cloud", "LGA.example.store"), appIds(device.lastResultData));
        assertFalse(AccountDatabase.AccountSet.hasAccount());
        assertNull(AccountDatabase.TokenSet.getInstance().token);
        assertEquals(0, AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount").length);
        assertTrue(JobSteps.revoked(token));
        assertTrue(JobSteps.calls(device, "com.example.cloud").contains("accountRemoved") && JobSteps.calls(device, "com.example.store").contains("accountRemoved"));
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void signingOutOfOneAppRemovesOnlyItsService() throws Exception {
        signInWithTwoClients();
        String token = AccountDatabase.TokenSet.getInstance().token;
        signOut("LGA.example.store");

        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        // Only the store's id is in the broadcast, which is read here instead of lastResultData.
        assertEquals(List.of("LGA.example.store"), appIds(JobSteps.lastBroadcast(device, "com.lge.lgaccount.action.ACCOUNT_REMOVED")));
        assertFalse(AccountDatabase.SignInSet.hasEntry("LGA.example.store"));
        assertTrue(AccountDatabase.SignInSet.hasEntry("LGA.example.cloud"));
        assertTrue(AccountDatabase.AccountSet.hasAccount());
        // The token is unchanged and not revoked, and the cloud app was only ever told
        // accountAdded.
        assertEquals(token, AccountDatabase.TokenSet.getInstance().token);
        assertEquals(List.of("accountAdded", "accountRemoved"), JobSteps.calls(device, "com.example.store"));
        assertEquals(List.of("accountAdded"), JobSteps.calls(device, "com.example.cloud"));
        assertFalse(Device.server().getRevokedTokens().contains(token));
    }
}
