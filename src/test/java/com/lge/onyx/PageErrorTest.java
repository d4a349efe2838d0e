package com.lge.onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: a page that cannot be had shows web/Error.html with the message of its error code. */
@RunWith(RobolectricTestRunner.class)
public class PageErrorTest {

    /** A client app's add-account request at the sign-in screen (SignInMain), its page not loaded. */
    private static Device signInScreen() {
        // The page is not marked loaded here, so the load can still time out or fail.
        Device device = new Device().country("US");
        device.startForResult(new Intent("com.lge.lgaccount.action.ADD_ACCOUNT")
                .putExtra("com.lge.lgaccount.extra.app_id", "LGA.SETTING"));
        device.click("Sign in");
        return device;
    }

    /** Checks that the error page of the code shows, and gives what it says once it asked the app (getToken). */
    private static String errorPage(Device device, String code) {
        // The URL is the failure message, and startsWith allows more after the code.
        assertTrue(device.webView().getUrl(), device.webView().getUrl().startsWith("LGAERRORURL://" + code));
        String page = shadowOf(device.webView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("onyx.call('getToken'"));
        // The app joins the page's lines: a line comment would end the script there.
        assertFalse(page.contains("//"));
        // The page passes the error code as url; the app answers with getErrorString, whose
        // javascript: URL is returned.
        device.onyx("getToken", "{\"url\":\"" + code + "\"}");
        return shadowOf(device.webView()).getLastLoadedUrl();
    }

    @Test
    public void aLoadThatTimesOutShowsTheErrorPageAndBackWalksTheHistoryThenCloses() {
        Device device = signInScreen();
        String signInPage = device.webView().getUrl();
        // 30000 ms without the page finishing counts as a timeout.
        device.waitFor(30000);
        assertEquals("javascript:getErrorString('Connection timeout','The connection timed out.','NETWORK_TIMEOUT_ERROR')",
                errorPage(device, "NETWORK_TIMEOUT_ERROR"));

        // Back from the error page returns to the sign-in page; the second back closes the screen
        // with RESULT_CANCELED.
        device.back();
        assertEquals(signInPage, device.webView().getUrl());
        device.back();
        assertTrue(device.stack.isEmpty());
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
    }

    @Test
    public void noNetworkAnOutageAndNoPageShowTheirMessage() throws Exception {
        Device device;
        try {
            Device.server().setOffline(true);
            device = signInScreen();
        } finally {
            // The finally puts the shared server back online even if opening the screen fails, so
            // later tests are not offline.
            Device.server().setOffline(false);
        }
        assertEquals("javascript:getErrorString('No connection','Could not connect to the server. Try again later.','NETWORK_ERROR')",
                errorPage(device, "NETWORK_ERROR"));

        try {
            // A 500 on the request-token call gives OPERATION_ERROR.
            Device.server().setOutage("/oauth1/request_token", 500);
            device = signInScreen();
        } finally {
            Device.server().setOutage("/oauth1/request_token", 0);
        }
        assertEquals("javascript:getErrorString('Web page error','The page could not be loaded.','OPERATION_ERROR')",
                errorPage(device, "OPERATION_ERROR"));

        // An account screen opened with no page to show.
        device = new Device().country("US");
        device.signIn("alice@mail.example", "alice-pass-1");
        // AccountSettings opened by class with no page to show gives GENERIC_ERROR, with the same
        // texts as OPERATION_ERROR.
        device.startForResult(new Intent().setClassName("com.lge.lgaccount", "com.lge.lgaccount.account.AccountSettings"));
        assertEquals("javascript:getErrorString('Web page error','The page could not be loaded.','GENERIC_ERROR')",
                errorPage(device, "GENERIC_ERROR"));
    }

    @Test
    public void aCertificateErrorEndsTheLoad() {
        Device device = signInScreen();
        WebView view = device.webView();
        // A one-element array lets the anonymous handler record that cancel was called.
        boolean[] cancelled = {false};
        // Calls the screen's WebViewClient directly with an untrusted-certificate error; the load
        // must end by cancelling the handler.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, view.getUrl()));
        assertTrue(cancelled[0]);
    }
}
