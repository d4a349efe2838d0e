/*
 * Drives the account pages shown by AccountSettings on a Device. Each action loads its own server
 * page in a web view with a session header. Callbacks from a page update the stored account,
 * broadcast to client apps, show a toast or a dialog, and may finish with a result code. Every
 * test first signs in a fresh user who joined SVC302, on a phone with one client app for that
 * service.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lge.lgaccount.account.AccountSettings;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.signin.SignInMain;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J8: the account pages (AccountSettings) and what their callbacks do. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private final Device device = new Device().country("US");
    /**
     * nanoTime gives each test instance its own user id, so users added to the shared server by
     * different tests do not collide.
     */
    private final String user = "pages-" + System.nanoTime() + "@mail.example";

    /** A user of the stand-in who has joined Cloud, signed in on a phone with a Cloud client app. */
    private void signIn() throws Exception {
        Device.server().addUser(user, "pass-1", "US", "SVC302");
        // Its service code matches the one the user joined, which is why the app's id appears in
        // the broadcasts below.
        device.installClientApp("com.example.cloud", "LGA.example.cloud", "SVC302", "Cloud");
        device.signIn(user, "pass-1");
    }

    private void open(String action) {
        device.startForResult(new Intent("com.lge.lgaccount.action." + action));
    }

    private String session() {
        // Reads the session header sent with the last loadUrl; null means the page was loaded
        // without it.
        return shadowOf(device.webView()).getLastAdditionalHttpHeaders().get("X-emp_session");
    }

    private String dialogMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after the click lets the work it starts finish before the test asserts.
        device.settle();
    }

    private String string(int id) {
        return device.app.getString(id);
    }

    @Test
    public void aNameChangedOnTheInfoPageIsReadBackFromTheServer() throws Exception {
        signIn();
        open("SHOW_USERINFO");
        assertTrue(device.pageUrl.contains("/member/edit_info?"));
        assertNotNull(session());
        device.submit("Save", Map.of("displayName", "Pat Example"));

        assertEquals("Pat Example", AccountDatabase.AccountSet.getInstance().displayName);
        Intent changed = JobSteps.lastBroadcast(device, "com.lge.lgaccount.action.USERINFO_CHANGED");
        assertTrue(changed.getBooleanExtra("com.lge.lgaccount.extra.result", false));
        assertEquals(List.of("LGA.example.cloud"), Arrays.asList(changed.getStringArrayExtra("com.lge.lgaccount.extra.app_ids")));
        // accountAdded comes from the sign-in and userInfoChanged from the save, in that order.
        assertEquals(List.of("accountAdded", "userInfoChanged"), JobSteps.calls(device, "com.example.cloud"));
        assertEquals(string(R.string.lgaccount_user_info_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(AccountSettings.class, device.top().getClass());
        // After the save, the page reloads with the new name percent-encoded: "Pat Example"
        // becomes "Pat%20Example".
        assertTrue(device.pageUrl.contains("/member/edit_info?") && device.pageUrl.contains("user_display_name=Pat%20Example"));
    }

    @Test
    public void eachActionLoadsItsOwnPage() throws Exception {
        signIn();
        Map<String, String> pages = Map.of("SHOW_USERINFO", "/member/edit_info?", "SHOW_AUTHUSERINFO",
                "/member/edit_info_confirm_password?", "SHOW_SERVICES", "/member/service?", "SHOW_SUPPORT",
                "/member/support?", "SHOW_DELETE_ACCOUNTINTRO", "/member/delete_account_intro?");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            open(page.getKey());
            assertTrue(page.getKey(), device.pageUrl.contains(page.getValue()));
            // Only the delete-intro page carries directCancelMembership=Y; the other four pages
            // must not.
            assertEquals(page.getKey().equals("SHOW_DELETE_ACCOUNTINTRO"), device.pageUrl.contains("directCancelMembership=Y"));
            assertNotNull(session());
            // Going back before the next open means each action is checked from the same starting
            // point.
            device.back();
        }
    }

    @Test
    public void aChangedPasswordAsksToSignInAgainForTheCaller() throws Exception {
        signIn();
        open("SHOW_AUTHUSERINFO");
        device.submit("Confirm", Map.of("password", "pass-1"));
        device.submit("Change password", Map.of("password", "pass-1", "newPassword", "pass-2"));
        assertEquals(string(R.string.lgaccount_pw_changed_signin_again), dialogMessage());
        pressOk();

        assertEquals(SignInMain.class, device.top().getClass());
        assertEquals("ACTION_UPDATE_TOKEN", device.top().getIntent().getAction());
        // The caller has no result yet while the sign-in page is open. After signing in with the
        // new password, it receives RESULT_OK and a TOKEN_UPDATED intent.
        assertEquals(Integer.MIN_VALUE, device.lastResultCode);
        device.submit("Sign in", Map.of("user_id", user, "password", "pass-2"));
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertEquals("com.lge.lgaccount.action.TOKEN_UPDATED", device.lastResultData.getAction());
    }

    @Test
    public void deletingTheAccountRemovesItAndItsToken() throws Exception {
        signIn();
        String token = AccountDatabase.TokenSet.getInstance().token;
        open("SHOW_DELETE_ACCOUNTINTRO");
        device.submit("Delete account", Map.of("password", "pass-1"));

        assertFalse(AccountDatabase.AccountSet.hasAccount());
        assertNull(AccountDatabase.TokenSet.getInstance().token);
        // The system AccountManager no longer lists an account of this type either.
        assertEquals(0, AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount").length);
        Intent removed = JobSteps.lastBroadcast(device, "com.lge.lgaccount.action.ACCOUNT_REMOVED");
        assertEquals(List.of("LGA.example.cloud"), Arrays.asList(removed.getStringArrayExtra("com.lge.lgaccount.extra.app_ids")));
        assertTrue(JobSteps.calls(device, "com.example.cloud").contains("accountRemoved"));
        assertEquals(string(R.string.lgaccount_account_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
        // The old token is revoked at the server as well as cleared locally.
        assertTrue(Device.server().getRevokedTokens().contains(token));
    }

    @Test
    public void aWithdrawnServiceIsReadAgainAndItsAppTold() throws Exception {
        signIn();
        open("SHOW_SERVICES");
        device.submit("Withdraw", Map.of());

        assertFalse(AccountDatabase.SignInSet.hasEntry("LGA.example.cloud"));
        Intent removed = JobSteps.lastBroadcast(device, "com.lge.lgaccount.action.ACCOUNT_REMOVED");
        assertEquals(List.of("LGA.example.cloud"), Arrays.asList(removed.getStringArrayExtra("com.lge.lgaccount.extra.app_ids")));
        // Withdrawing removes only that app's sign-in entry; the account stays and the page
        // returns to edit_info.
        assertEquals(List.of("accountAdded", "accountRemoved"), JobSteps.calls(device, "com.example.cloud"));
        assertEquals(string(R.string.lgaccount_service_withdrawal_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(AccountDatabase.AccountSet.hasAccount());
        assertTrue(device.pageUrl.contains("/member/edit_info?"));
    }

    @Test
    public void anExpiredTokenAsksToSignInAgainBeforeAnyPage() throws Exception {
        signIn();
        Device.server().expireToken(AccountDatabase.TokenSet.getInstance().token);
        open("SHOW_USERINFO");

        // With an expired token, no page is loaded at all: the dialog comes first.
        assertNull(shadowOf(device.webView()).getLastLoadedUrl());
        assertEquals(string(R.string.lgaccount_session_expired_signin_again), dialogMessage());
        pressOk();
        assertEquals(SignInMain.class, device.top().getClass());
        assertEquals("ACTION_UPDATE_TOKEN", device.top().getIntent().getAction());
    }

    @Test
    public void failedAndUnknownCallbacks() throws Exception {
        signIn();
        open("SHOW_USERINFO");
        // With opCode 100 and errorCode 1, the callback shows the unknown-error toast, sends no
        // broadcast, and leaves the page open.
        device.redirect("callback://lgaccount_callback?opCode=100&errorCode=1");
        assertEquals(string(R.string.lgaccount_unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(JobSteps.lastBroadcast(device, "com.lge.lgaccount.action.USERINFO_CHANGED"));
        assertEquals(AccountSettings.class, device.top().getClass());

        device.redirect("callback://lgaccount_callback?opCode=801&errorCode=0");
        // opCode 801 finishes the pages with RESULT_OK.
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertTrue(device.stack.isEmpty());

        open("SHOW_USERINFO");
        // A callback with no query cancels the pages, and the account is still kept.
        device.redirect("callback://lgaccount_callback");
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
        assertTrue(AccountDatabase.AccountSet.hasAccount());
    }
}
