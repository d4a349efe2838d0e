/*
 * Tests confirmCredentials through the account manager. Each test signs in, asks the Device for
 * confirmCredentials with a country option bundle, and follows the returned intent to the
 * UserConfirm page. The page is then driven either by submitting its form or by sending set_result
 * messages through the page's native bridge. The AccountManagerAnswer ends holding either a result
 * bundle or an error code, and the activity stack is checked empty once the flow is over.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.lge.lgaccount.account.UserConfirm;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J6: AccountManager.confirmCredentials asks the user to confirm on the account's page. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmCredentialsTest {

    /** A user whose account is named after a display id that is not the login id. */
    private static Account signedIn(Device device) throws Exception {
        // The first account of the type is the signed-in one; its name is the display id asserted
        // later, not the login address.
        device.signIn("minji@mail.example", "minji-pass-2");
        return AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount")[0];
    }

    /**
     * The country is passed under the COUNTRYCODE option; the last test sends an empty bundle to
     * see the request refused.
     */
    private static Bundle country(String code) {
        Bundle options = new Bundle();
        options.putString("COUNTRYCODE", code);
        return options;
    }

    /**
     * Builds the JSON the page sends to native.exec to call set_result with one number argument;
     * for 200 the value field reads 200, unquoted.
     */
    private static String setResult(int code) {
        return "{\"functionName\":\"set_result\",\"functionCallback\":null,\"functionArguments\":[{\"type\":\"number\",\"value\":" + code + "}]}";
    }

    @Test
    public void confirmsTheUserOnThePage() throws Exception {
        Device device = new Device().country("US");
        Account account = signedIn(device);
        Device.AccountManagerAnswer answer = device.confirmCredentials(account, country("US"));
        assertEquals(UserConfirm.class, device.follow(answer).getClass());
        device.pageLoaded();
        device.submit("Confirm", Map.of("email", "minji@mail.example", "password", "minji-pass-2"));
        // Running the page script after the submit is what reports the confirmation back into the
        // answer.
        device.runPageScript();

        assertTrue(answer.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("minji.kim", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.lge.lgaccount", answer.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void mismatchesToastAndStayOtherCodesFail() throws Exception {
        Device device = new Device().country("US");
        Account account = signedIn(device);
        Device.AccountManagerAnswer answer = device.confirmCredentials(account, country("US"));
        device.follow(answer);
        device.pageLoaded();

        // Codes 200 and 300 only toast a mismatch message, leaving UserConfirm on top and the
        // answer empty so the user can try again.
        device.onyx("native.exec", setResult(200));
        assertEquals("The email address does not match this account.", ShadowToast.getTextOfLatestToast());
        device.onyx("native.exec", setResult(300));
        assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals(UserConfirm.class, device.top().getClass());
        assertNull(answer.result);

        // Code 1, unlike 200 and 300, closes the page and answers ERROR_CODE_BAD_AUTHENTICATION
        // with no result bundle.
        device.onyx("native.exec", setResult(1));
        assertTrue(device.stack.isEmpty());
        assertNull(answer.result);
        assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, answer.errorCode);
    }

    @Test
    public void withoutTheCountryTheRequestIsBad() throws Exception {
        Device device = new Device().country("US");
        Device.AccountManagerAnswer answer = device.confirmCredentials(signedIn(device), new Bundle());
        // Without COUNTRYCODE, following the answer ends with ERROR_CODE_BAD_REQUEST and leaves no
        // activity open.
        device.follow(answer);
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, answer.errorCode);
        assertTrue(device.stack.isEmpty());
    }
}
