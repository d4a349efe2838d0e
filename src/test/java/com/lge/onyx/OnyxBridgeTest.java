/*
 * Tests of the onyx bridge between a web screen's page and the app. Each test opens a web screen
 * and has the page call the bridge through Device.onyx with a command name and JSON arguments. It
 * then checks the native UI that appears and the javascript: URL the app loads to call the page
 * back. The commands covered are toasts, alerts, lists, option menus, the navigation bar, the back
 * key and window.close, native.exec functions, the progress dialog and its timeout, date pickers
 * and cookies. signInPage is public so other tests can start from the same loaded page.
 */
package com.lge.onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import com.lge.lgaccount.account.UserConfirm;
import com.lge.lgaccount.signin.SignInMain;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** J17: the page of a web screen calls the app through its onyx bridge. */
@RunWith(RobolectricTestRunner.class)
public class OnyxBridgeTest {

    /** A client app's add-account request at the sign-in page (SignInMain), loaded. */
    public static Device signInPage() {
        // The add-account request uses the app id LGA.SETTING; "Sign in" opens SignInMain, and
        // pageLoaded finishes its load so the page's bridge calls can be made.
        Device device = new Device().country("US");
        device.startForResult(new Intent("com.lge.lgaccount.action.ADD_ACCOUNT")
                .putExtra("com.lge.lgaccount.extra.app_id", "LGA.SETTING"));
        device.click("Sign in");
        device.pageLoaded();
        return device;
    }

    /** The script the app ran last in the page. */
    private static String ran(Device device) {
        // Each callback reaches the page as a javascript: URL loaded into the WebView, so the last
        // loaded URL is the last callback run.
        return shadowOf(device.webView()).getLastLoadedUrl();
    }

    @Test
    public void toastAndAlertCallThePageBack() {
        Device device = signInPage();
        device.onyx("toast.show", "{\"message\":\"Saved\",\"duration\":1}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        device.onyx("alert.show", "{\"title\":\"Leave?\",\"message\":\"Changes are lost.\",\"positiveButtonCaption\":\"Yes\","
                + "\"positiveButtonCallback\":\"onYes\",\"negativeButtonCaption\":\"No\",\"negativeButtonCallback\":\"onNo\","
                + "\"neutralButtonCaption\":\"Later\",\"neutralButtonCallback\":\"onLater\",\"cancelable\":true,\"cancelCallback\":\"onCancel\"}");
        // A dialog button calls its callback with no arguments: Later runs onLater().
        device.dialog("Later");
        assertEquals("javascript:onLater()", ran(device));
        device.onyx("alert.show", "{\"message\":\"Sure?\",\"positiveButtonCaption\":\"Yes\",\"positiveButtonCallback\":\"onYes\","
                + "\"cancelable\":true,\"cancelCallback\":\"onCancel\"}");
        // With cancelable true the back key cancels the dialog and runs cancelCallback; settle
        // lets the posted work run first.
        ShadowDialog.getLatestDialog().onBackPressed();
        device.settle();
        assertEquals("javascript:onCancel()", ran(device));
        device.onyx("alert.show", "{\"title\":\"Colour\",\"listItems\":[\"Red\",\"Green\"],\"listItemsCallback\":\"onPick\"}");
        device.dialog("Green");
        // List items give the callback a zero-based index, so Green, the second item, gives 1.
        assertEquals("javascript:onPick(1)", ran(device));
    }

    @Test
    public void listViewAndOptionMenuHandTheChoiceToThePage() {
        Device device = signInPage();
        device.onyx("listview.show", "{\"items\":[\"One\",\"Two\",\"Three\"],\"itemSelectCallback\":\"onItem\"}");
        // While the list shows, the WebView is hidden (GONE).
        assertEquals(View.GONE, device.webView().getVisibility());
        device.click("Three");
        // Three is the third item, so the index passed is 2.
        assertEquals("javascript:onItem(2)", ran(device));

        device.onyx("optionmenu.show", "{\"options\":[\"Help\",\"About\"],\"optionSelectCallback\":\"onOption\"}");
        device.menu("About");
        assertEquals("javascript:onOption(1)", ran(device));
    }

    @Test
    public void navigationButtonsCallThePage() {
        Device device = signInPage();
        device.onyx("navigation.show", "{\"backButtonCaption\":\"Prev\",\"backButtonCallback\":\"onPrev\","
                + "\"nextButtonCaption\":\"Next\",\"nextButtonCallback\":\"onNext\",\"neutralButtonCaption\":\"Skip\","
                + "\"neutralButtonCallback\":\"onSkip\",\"buttonBarType\":\"2\"}");
        device.click("Prev");
        assertEquals("javascript:onPrev()", ran(device));
        device.click("Skip");
        assertEquals("javascript:onSkip()", ran(device));
        device.click("Next");
        assertEquals("javascript:onNext()", ran(device));
        // With buttonBarType "2" and all three buttons, the empty left-space view is gone.
        assertEquals(View.GONE, device.top().findViewById(R.id.onyx_empty_left_space).getVisibility());

        // A button without caption is hidden, one not enabled stays on screen but does nothing.
        device.onyx("navigation.show", "{\"nextButtonCaption\":\"Next\",\"nextButtonCallback\":\"onNext\",\"enableNextButton\":false}");
        // No back caption was given, so the back button is hidden.
        assertEquals(View.GONE, device.top().findViewById(R.id.onyx_button_back).getVisibility());
        Button next = device.top().findViewById(R.id.onyx_button_next);
        assertTrue(next.isShown());
        assertFalse(next.isEnabled());
    }

    @Test
    public void backKeyCallsThePageUntilTheNextPageAndCloseGivesTheResultBySteps() {
        Device device = signInPage();
        // window.setback gives the back key to the page: back runs onBack() and the screen stays.
        device.onyx("window.setback", "{\"backCallback\":\"onBack\"}");
        device.back();
        assertEquals("javascript:onBack()", ran(device));
        assertEquals(SignInMain.class, device.top().getClass());

        // The page's next page has no back callback: back walks the history, then closes.
        String first = device.webView().getUrl();
        // After this new page loads, the back callback is no longer used.
        device.webView().loadUrl("https://signin.mobile.login-portal.example/login/help");
        device.settle();
        // The first back goes back in the WebView history; the second, with no history left,
        // closes the screen with RESULT_CANCELED.
        device.back();
        assertEquals(first, device.webView().getUrl());
        device.back();
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);

        device = signInPage();
        // steps 0 closes with RESULT_OK; steps -1 closes with RESULT_CANCELED and leaves no screen
        // on the stack.
        device.onyx("window.close", "{\"steps\":0}");
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        device = signInPage();
        device.onyx("window.close", "{\"steps\":-1}");
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void nativeExecPostsTheMailNotification() {
        Device device = signInPage();
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // functionArguments is a JSON string that holds an array of typed arguments; a value that
        // is not a mail address posts no notification under id 256.
        device.onyx("native.exec", "{\"functionName\":\"show_auth_email_notification\",\"functionCallback\":null,"
                + "\"functionArguments\":\"[{\\\"type\\\":\\\"string\\\",\\\"value\\\":\\\"no-address\\\"}]\"}");
        assertNull(shadowOf(notifications).getNotification(256));

        device.onyx("native.exec", "{\"functionName\":\"show_auth_email_notification\",\"functionCallback\":null,"
                + "\"functionArguments\":\"[{\\\"type\\\":\\\"string\\\",\\\"value\\\":\\\"alice@mail.example\\\"}]\"}");
        Notification posted = shadowOf(notifications).getNotification(256);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("http://mail.example", opens.getDataString());
        assertEquals(SignInMain.class, device.top().getClass());
    }

    @Test
    public void setResultWantsANumberAndWithoutOneTheConfirmationFails() throws Exception {
        Device device = new Device().country("US");
        device.signIn("alice@mail.example", "alice-pass-1");
        Bundle options = new Bundle();
        options.putString("COUNTRYCODE", "US");
        // Confirming credentials of the signed-in account opens UserConfirm, and the test keeps
        // the AccountManager answer to read its error code.
        Device.AccountManagerAnswer answer = device.confirmCredentials(
                AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount")[0], options);
        device.follow(answer);
        device.pageLoaded();

        // set_result with the string "0" leaves the confirmation screen open.
        device.onyx("native.exec", "{\"functionName\":\"set_result\",\"functionArguments\":\"[{\\\"type\\\":\\\"string\\\",\\\"value\\\":\\\"0\\\"}]\"}");
        assertEquals(UserConfirm.class, device.top().getClass());
        // Without any argument, the confirmation fails with ERROR_CODE_BAD_AUTHENTICATION.
        device.onyx("native.exec", "{\"functionName\":\"set_result\"}");
        assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, answer.errorCode);
    }

    @Test
    public void progressShowTellsThePageAndItsTimeOutLoadsTheErrorPage() {
        Device device = signInPage();
        // progressCallback is called with the dialog's new visibility, true or false.
        device.onyx("progress.show", "{\"visible\":true,\"message\":\"Working\",\"progressCallback\":\"onProgress\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("javascript:onProgress(true)", ran(device));
        device.onyx("progress.show", "{\"visible\":false,\"progressCallback\":\"onProgress\"}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("javascript:onProgress(false)", ran(device));

        device.onyx("progress.show", "{\"visible\":true,\"message\":\"Working\"}");
        // A progress dialog that is never hidden times out after 30000 ms and loads the
        // network-timeout error page.
        device.waitFor(30000);
        assertEquals("LGAERRORURL://NETWORK_TIMEOUT_ERROR", device.webView().getUrl());
    }

    @Test
    public void datePickersHandTheChosenDateToThePage() {
        Device device = signInPage();
        device.onyx("datepicker.show", "{\"title\":\"Birthday\",\"year\":\"1990\",\"month\":\"3\",\"day\":\"5\",\"dateSetCallback\":\"onDate\"}");
        device.pickDate(1991, 12, 24);
        device.dialog("OK");
        // The callback gets the date as text and then year, month and day, with the month counted
        // from 1: 24 Dec 1991 gives '12/24/91', 1991, 12, 24.
        assertEquals("javascript:onDate('12/24/91', 1991, 12, 24)", ran(device));

        // A newer UI shows the calendar picker; a date out of range starts at today.
        ShadowSystemProperties.override("ro.vendor.lge.lguiversion", "8.0");
        // With UI version 8.0 the text takes the form yyyy-mm-dd, and year 1800, month 13, day 0
        // are out of range, so the picker starts at today.
        device.onyx("datepicker.show", "{\"year\":\"1800\",\"month\":\"13\",\"day\":\"0\",\"dateSetCallback\":\"onDate\"}");
        device.dialog("OK");
        Calendar today = Calendar.getInstance();
        assertEquals(String.format("javascript:onDate('%1$tY-%1$tm-%1$td', %2$d, %3$d, %4$d)", today,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)), ran(device));
    }

    @Test
    public void cookiesAnswerThePage() throws Exception {
        Device device = signInPage();
        String site = "https://signin.mobile.login-portal.example/";
        // onyxCall returns the bridge method's return value, here true for a cookie set on the
        // page's own site.
        assertEquals(true, device.onyxCall("setCookie", site, "sid=abc"));
        device.onyxCall("setCookie", site, "lang=en");
        assertEquals("abc", device.onyxCall("getCookie", site, "sid"));
        assertEquals(true, device.onyxCall("removeCookie", site, "sid"));
        assertEquals(false, device.onyxCall("hasCookie", site, "sid"));
        // Once sid is removed only lang remains, given as "name=value;".
        assertEquals("lang=en;", device.onyxCall("getCookies", site));
        // removeCookies returns how many it removed: 1.
        assertEquals(1, device.onyxCall("removeCookies", site));
        assertEquals("", device.onyxCall("getCookies", site));

        // Another site's cookies are the page's to neither read nor change.
        String other = "https://other-site.example/";
        // This cookie is set through CookieManager directly, not by the page.
        CookieManager.getInstance().setCookie(other, "sid=xyz");
        assertEquals("", device.onyxCall("getCookies", other));
        assertEquals(false, device.onyxCall("setCookie", other, "sid=abc"));
        assertEquals(0, device.onyxCall("removeCookies", other));
        // The other site's cookie is still there after the page's calls.
        assertEquals("sid=xyz", CookieManager.getInstance().getCookie(other));
    }
}
