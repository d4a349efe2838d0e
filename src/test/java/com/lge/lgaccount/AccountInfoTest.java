/*
 * Checks the account-info action. With an account, it opens the system's manage-accounts settings
 * for this account type and answers RESULT_OK once the user returns. Without an account, it
 * finishes at once with RESULT_CANCELED.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the account info opens the system's account settings and returns when the user is back. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    private final Device device = new Device().country("US");

    @Test
    public void opensTheAccountSettingsAndReturnsWhenBack() throws Exception {
        device.signIn("alice@mail.example", "alice-pass-1");
        device.startForResult(new Intent("com.lge.lgaccount.action.SHOW_ACCOUNT_INFO"));
        // The settings intent is read from the record on top of the stack, while top() returns no
        // activity for it.
        Intent settings = device.topRecord().intent;
        assertNull(device.top());
        assertEquals("com.android.settings.Settings$ManageAccountsSettingsActivity", settings.getComponent().getClassName());
        assertEquals("com.lge.lgaccount", settings.getStringExtra("account_type"));

        // The settings screen answers RESULT_CANCELED, yet the caller still receives RESULT_OK.
        device.answer(Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void withoutAnAccountItClosesAtOnce() {
        device.startForResult(new Intent("com.lge.lgaccount.action.SHOW_ACCOUNT_INFO"));
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
    }
}
