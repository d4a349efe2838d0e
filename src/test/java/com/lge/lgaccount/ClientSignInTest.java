/*
 * Tests the ADD_ACCOUNT flow that a client app starts while an account is already signed in. Each
 * test builds a Device with installed client apps and signs in through signedIn. It then starts
 * the add-account intent with addService and drives the page or dialog that follows. Outcomes are
 * read from the Device's lastResultCode and lastResultData, the AccountDatabase sign-in set, the
 * server's service list and the calls recorded in clientCalls.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.signin.SignInMain;
import com.lge.lgaccount.signin.SignInSimple;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** J4: a client app's service signs in while an account exists. */
@RunWith(RobolectricTestRunner.class)
public class ClientSignInTest {

    // App ids written plainly in the app (AppInfo's test apps).
    private static final String HEALTH = "LGA.heNMq1oG4eax";
    private static final String HOME_CLOUD = "LGA.qzXXJRxOG8Nq";
    private static final String CLOUD = "LGA.hqlQORgTHKyg";
    private static final String HOME_CHAT = "LGA.HHHrNBb5ZmLa";

    private static Device signedIn(Device device) throws Exception {
        device.signIn("alice@mail.example", "alice-pass-1");
        // Clearing here drops the calls made during sign-in, so later assertions on clientCalls
        // see only what the flow under test produced.
        device.clientCalls.clear();
        return device;
    }

    private static Activity addService(Device device, String appId) {
        // Integer.MIN_VALUE matches neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a code left
        // over from an earlier call in the same test can't pass for the new result.
        device.lastResultCode = Integer.MIN_VALUE;
        return device.startForResult(new Intent("com.lge.lgaccount.action.ADD_ACCOUNT")
                .putExtra("com.lge.lgaccount.extra.app_id", appId));
    }

    @Test
    public void addsTheServiceOfAClientApp() throws Exception {
        Device device = signedIn(new Device().country("US")
                .installClientApp("com.example.health", HEALTH, "SVC708", "Health"));
        // With an account already stored, the add-account intent lands on SignInSimple; loading
        // the page and submitting its button with no fields completes the add.
        assertEquals(SignInSimple.class, addService(device, HEALTH).getClass());
        device.pageLoaded();
        device.submit("Agree and continue", Map.of());

        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertEquals("com.lge.lgaccount.action.ACCOUNT_ADDED", device.lastResultData.getAction());
        assertTrue(device.lastResultData.getBooleanExtra("com.lge.lgaccount.extra.result", false));
        assertArrayEquals(new String[] {HEALTH}, device.lastResultData.getStringArrayExtra("com.lge.lgaccount.extra.app_ids"));
        assertTrue(AccountDatabase.SignInSet.hasEntry(HEALTH));
        assertTrue(Device.server().getServices("alice@mail.example").contains("SVC708"));
        // Exactly one entry is expected, because signedIn cleared the calls made during sign-in.
        assertEquals(List.of("com.example.health accountAdded"), device.clientCalls);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void callbackCodesAddTheServiceShowTheCountryNoteOrCancel() throws Exception {
        Device device = signedIn(new Device().country("US")
                .installClientApp("com.example.cloud", CLOUD, "SVC302", "Cloud")
                .installClientApp("com.example.chat", HOME_CHAT, "SVC712", "Home Chat"));

        // 1: the user has the service already; it is added all the same.
        addService(device, CLOUD);
        // Only the page fetch is needed for this case; no form is submitted, yet the result is
        // RESULT_OK with the result flag true.
        device.fetchPage();
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertTrue(device.lastResultData.getBooleanExtra("com.lge.lgaccount.extra.result", false));

        // 2: the service is not offered in the account's country.
        addService(device, HOME_CHAT);
        device.fetchPage();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) note.findViewById(android.R.id.message)).getText().toString().startsWith("Home Chat is not available"));
        // Cancelling the note and then settling lets the dismissal's follow-up run before the
        // result code is read; the service is not added to the sign-in set.
        note.cancel();
        device.settle();
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertFalse(AccountDatabase.SignInSet.hasEntry(HOME_CHAT));

        // -2: the page's cancel.
        addService(device, CLOUD);
        device.pageLoaded();
        // The cancel arrives as a redirect to the callback URL carrying errorCode=-2, which ends
        // with a generic toast, RESULT_CANCELED and an empty stack.
        device.redirect("callback://lgaccount_callback?errorCode=-2");
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertEquals("An unknown error occurred.", ShadowToast.getTextOfLatestToast());
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void anExpiredSessionRenewsTheTokenForTheCaller() throws Exception {
        Device device = signedIn(new Device().country("US")
                .installClientApp("com.example.homecloud", HOME_CLOUD, "SVC404", "Home Cloud"));
        // Revoking the stored token on the server makes the next add-service call find the session
        // expired, which shows the dialog read below.
        String old = AccountDatabase.TokenSet.getInstance().token;
        Device.server().revokeToken(old);

        addService(device, HOME_CLOUD);
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to SignInMain, where only the password is submitted again.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals(SignInMain.class, device.top().getClass());
        device.pageLoaded();
        device.submit("Sign in", Map.of("password", "alice-pass-1"));

        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        // A renewed session answers TOKEN_UPDATED rather than ACCOUNT_ADDED, and the stored token
        // must now differ from the revoked one.
        assertEquals("com.lge.lgaccount.action.TOKEN_UPDATED", device.lastResultData.getAction());
        assertFalse(old.equals(AccountDatabase.TokenSet.getInstance().token));
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void refusesAnAppItDoesNotAuthorizeOrDoesNotFind() throws Exception {
        Device device = signedIn(new Device().country("US")
                .installClientApp("com.example.other", "LGA.example0001", "SVC404", "Other"));
        // Two refusals are covered: an installed app with an id not in the app's authorized list,
        // and HOME_CLOUD, which is authorized but not installed on this device.
        for (String appId : new String[] {"LGA.example0001", HOME_CLOUD}) {
            addService(device, appId);
            assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
            // A refusal returns no data intent at all, not a data intent with the result flag
            // false.
            assertNull(device.lastResultData);
            assertTrue(device.stack.isEmpty());
            assertFalse(AccountDatabase.SignInSet.hasEntry(appId));
        }
    }
}
