/*
 * Tests that the sign-in web screen refuses a navigation to a URL the server's remote config
 * lists, while other links go on; Device.redirect returns whether the page was let through. The
 * server is shared through the static Device.server(), so an @After hook empties the list and ends
 * the config outage after every test.
 */
package com.lge.lgaccount.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lge.onyx.OnyxBridgeTest;
import com.lge.stubs.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J19: the web screens refuse the redirects that the remote config lists. */
@RunWith(RobolectricTestRunner.class)
public class NoRedirectTest {

    private static final String BLOCKED = "https://signin.mobile.login-portal.example/login/elsewhere";

    @After
    public void serverAsBefore() {
        // Without this reset a leftover blocked list or 503 outage would leak into later tests.
        Device.server().setNoRedirectUrls(List.of());
        Device.server().setOutage("/config/config", 0);
    }

    @Test
    public void aListedRedirectIsRefusedOthersGoOn() {
        Device.server().setNoRedirectUrls(List.of(BLOCKED));
        Device device = OnyxBridgeTest.signInPage();
        assertFalse(device.redirect(BLOCKED));
        // Only the exact URL is refused: the same address with a query string still loads.
        assertTrue(device.redirect(BLOCKED + "?step=2"));
        assertTrue(device.redirect("https://signin.mobile.login-portal.example/login/help"));

        // A dial link that no app on the phone takes leaves the page as it is.
        shadowOf(device.app).checkActivities(true);
        assertFalse(device.redirect("tel:0123456789"));
        assertEquals(SignInMain.class, device.top().getClass());
    }

    @Test
    public void withoutTheConfigNothingIsRefusedUntilItIsHad() throws Exception {
        Device.server().setNoRedirectUrls(List.of(BLOCKED));
        // The config request fails with 503 while the page loads, so no list is known yet and the
        // listed URL still goes through.
        Device.server().setOutage("/config/config", 503);
        Device device = OnyxBridgeTest.signInPage();
        assertTrue(device.redirect(BLOCKED));

        Device.server().setOutage("/config/config", 0);
        // After the outage ends the same URL is refused, so a failed config load is not kept as
        // the answer.
        assertFalse(device.redirect(BLOCKED));

        // Each load's worker thread ends with it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The "pool-" prefix is the default thread name of java.util.concurrent executors;
            // each such thread must end within 5 seconds, or a worker left running per load fails
            // the test.
            if (thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
