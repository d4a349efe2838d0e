/*
 * Tests the SHOW_TOS and UPDATE_TOS intents. SHOW_TOS opens the terms page for a service code,
 * taking the country from the caller's COUNTRY_CODE extra, else from the signed-in account, else
 * from the phone. UPDATE_TOS opens a terms-update page for a client app and reports TOS_UPDATED
 * with a result flag and a description. On agreement the same action is also broadcast and the
 * client app is told tosUpdated. Each test registers a new user on the server, so terms agreed in
 * one test do not carry over.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** J12: a service's terms (TermsView) and the update of its terms (TermsUpdate). */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    /** An app id that the app itself authorizes (one of its test apps, written plainly in AppInfo). */
    private static final String CLOUD = "LGA.hqlQORgTHKyg";

    private final Device device = new Device().country("US");
    /**
     * System.nanoTime makes the address differ for each test instance, so the user starts with no
     * agreed terms on a server reached through a static call.
     */
    private final String user = "terms-" + System.nanoTime() + "@mail.example";

    private void signIn() throws Exception {
        // The user is registered in country US with services SVC302 and SVC401 before signing in.
        Device.server().addUser(user, "pass-1", "US", "SVC302", "SVC401");
        device.signIn(user, "pass-1");
    }

    private void showTerms(String... extras) {
        Intent intent = new Intent("com.lge.lgaccount.action.SHOW_TOS");
        // Extras come in name-value pairs: ("SERVICE_CODE", "SVC401") puts extra.SERVICE_CODE =
        // SVC401, so the argument count must be even.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra("com.lge.lgaccount.extra." + extras[i], extras[i + 1]);
        device.startForResult(intent);
    }

    private void updateTerms(String appId) {
        device.startForResult(new Intent("com.lge.lgaccount.action.UPDATE_TOS").putExtra("com.lge.lgaccount.extra.app_id", appId));
    }

    /** The caller's result: TOS_UPDATED with its result flag and description. */
    private String updated() {
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertEquals("com.lge.lgaccount.action.TOS_UPDATED", device.lastResultData.getAction());
        // Joined as flag, space, description, such as "true Success", so one assertEquals checks
        // both values.
        return device.lastResultData.getBooleanExtra("com.lge.lgaccount.extra.result", false) + " "
                + device.lastResultData.getStringExtra("com.lge.lgaccount.extra.description");
    }

    @Test
    public void showsTheTermsOfTheServiceForTheAccountsCountry() throws Exception {
        signIn();
        showTerms("SERVICE_CODE", "SVC401");
        assertTrue(device.pageUrl, device.pageUrl.contains("/member/serviceTerms?") && device.pageUrl.contains("svcCode=SVC401"));
        assertTrue(device.fetchPage().contains("Terms of App store for country US."));
    }

    @Test
    public void theCountryComesFromTheCallerElseTheAccountElseThePhone() throws Exception {
        // With no account and no country extra, the phone's KR is used for both the host and the
        // country parameter.
        device.country("KR");
        showTerms("SERVICE_CODE", "SVC401");
        assertTrue(device.pageUrl, device.pageUrl.contains("https://KR.") && device.pageUrl.contains("country=KR"));
        device.back();
        showTerms("SERVICE_CODE", "SVC401", "COUNTRY_CODE", "DE");
        assertTrue(device.pageUrl, device.pageUrl.contains("country=DE"));
        device.back();
        // With no SERVICE_CODE, the screen closes at once with RESULT_CANCELED.
        showTerms();
        assertTrue(device.stack.isEmpty());
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
    }

    @Test
    public void agreedTermsAreReportedToTheCallerAndTheApp() throws Exception {
        device.installClientApp("com.example.cloud", CLOUD, "SVC302", "Cloud");
        signIn();
        updateTerms(CLOUD);
        assertTrue(device.pageUrl, device.pageUrl.contains("/login/terms_update?") && device.pageUrl.contains("svcCode=SVC302"));
        device.submit("Agree", Map.of());

        assertEquals("true Success", updated());
        assertEquals(List.of(CLOUD), List.of(device.lastResultData.getStringArrayExtra("com.lge.lgaccount.extra.app_ids")));
        // The cloud app was told accountAdded at sign-in and then tosUpdated after the agreement.
        assertEquals(List.of("accountAdded", "tosUpdated"), JobSteps.calls(device, "com.example.cloud"));
        assertTrue(Device.server().getAgreedTerms(user).contains("SVC302"));
        assertEquals(device.lastResultData.getAction(), JobSteps.lastBroadcast(device, "com.lge.lgaccount.action.TOS_UPDATED").getAction());

        // A second update for the same app needs only the page fetch and reports Already agreed.
        updateTerms(CLOUD);
        device.fetchPage();
        assertEquals("true Already agreed", updated());
    }

    @Test
    public void noAccountAnUnauthorizedAppAndAnExpiredTokenGiveTheirCodes() throws Exception {
        device.installClientApp("com.example.cloud", CLOUD, "SVC302", "Cloud");
        device.installClientApp("com.example.store", "LGA.example.store", "SVC401", "Store");
        updateTerms(CLOUD);
        assertEquals("false Sign-in required", updated());

        signIn();
        // The store app has a sign-in entry yet is refused with Invalid APP ID, unlike CLOUD,
        // which the app authorizes.
        assertTrue(AccountDatabase.SignInSet.hasEntry("LGA.example.store"));
        updateTerms("LGA.example.store");
        assertEquals("false Invalid APP ID", updated());

        // An expired token fails the update, and the server records no agreement for SVC302.
        Device.server().expireToken(AccountDatabase.TokenSet.getInstance().token);
        updateTerms(CLOUD);
        assertEquals("false Token expired", updated());
        assertFalse(Device.server().getAgreedTerms(user).contains("SVC302"));
    }
}
