/*
 * Tests adding an account through a Google account. The Google button on the add-account screen
 * asks for a runtime permission and then opens the Google sign-in picker. The chosen account's id
 * token is passed in the URL of the SignInGoogle page. chooseGoogleAccount is shared with the
 * Korean test, and the failure paths check that a denied permission or a cancelled picker leaves
 * no account stored.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.signin.SignInGoogle;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** J2: sign-in with a Google account chosen in the picker. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /** The Google account picker answers with this account. */
    static void chooseGoogleAccount(Device device, String email, String id) {
        // This fails early if the picker is not on top, so a test that skipped a step does not
        // answer the wrong screen.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, device.topRecord().intent.getAction());
        // The id token is built from the id: "109876543210" gives "id-token-109876543210", the
        // value the page URL check expects.
        device.chooseGoogleAccount(email, id, "id-token-" + id);
    }

    @Test
    public void addsAGoogleUserChosenInThePicker() throws Exception {
        Device device = new Device().country("US");
        Device.AccountManagerAnswer answer = device.addAccount("com.android.settings");
        device.follow(answer);
        device.click("Google");
        device.permissions(true);
        chooseGoogleAccount(device, "gina@gmail.example", "109876543210");
        assertEquals(SignInGoogle.class, device.top().getClass());
        // The page receives the third-party type GGL with the token, matching the userType stored
        // after the submit.
        assertTrue(device.pageUrl.contains("thirdParty=GGL&thirdPartyToken=id-token-109876543210"));
        device.pageLoaded();
        device.submit("Continue", Map.of());

        assertEquals("gina@gmail.example", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("GGL", AccountDatabase.AccountSet.getInstance().userType);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void aDeniedPermissionOrACancelledChoiceSignsNoOneIn() throws Exception {
        Device device = new Device().country("US");
        // Starting ADD_ACCOUNT directly, rather than through AccountManager, lets the test read
        // lastResultCode; the same intent is reused for both attempts.
        Intent add = new Intent("com.lge.lgaccount.action.ADD_ACCOUNT").putExtra("com.lge.lgaccount.extra.app_id", "LGA.SETTING");
        device.startForResult(add);
        device.click("Google");
        device.permissions(false);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        // A denied permission shows an explanation dialog, and its negative button ends the flow
        // cancelled.
        assertTrue(shadowOf(denied).getMessage().toString().contains("find accounts on the device"));
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);

        device.startForResult(add);
        device.click("Google");
        device.permissions(true);
        // Answering the picker with RESULT_CANCELED and no data cancels the caller, leaves an
        // empty stack and stores no account.
        device.answer(Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
        assertFalse(AccountDatabase.AccountSet.hasAccount());
    }
}
