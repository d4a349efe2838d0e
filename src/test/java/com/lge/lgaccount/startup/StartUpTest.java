/*
 * Tests of the setup wizard's account step, started with SHOW_STARTUP and a flow name in the
 * flowcontroller extra. The step answers with an action com.lge.setupwizard_flowcontroller.Back or
 * .Next. StartUpEntry is shown when the device has a Google account and nobody is signed in;
 * without a Google account, or with an account already signed in, the step returns at once. A
 * Google sign-in through the picker and SignInGoogle ends the step with Next and stores a GGL
 * account.
 */
package com.lge.lgaccount.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J7: the setup wizard's account step. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * The tests pass "Next" and "back" as the flow name.
     */
    private static Intent showStartUp(String flow) {
        return new Intent("com.lge.lgaccount.action.SHOW_STARTUP").putExtra("com.android.LGSetupWizard.extra.flowcontroller", flow);
    }

    /** The Google account picker answers with Gina's account, or is cancelled. */
    private static void chooseGoogleAccount(Device device, boolean chosen) {
        // The Google picker must be the top activity, opened with GoogleSignIn.ACTION_SIGN_IN,
        // before it is answered.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, device.topRecord().intent.getAction());
        if (chosen) {
            device.chooseGoogleAccount("gina@gmail.example", "109876543210", "id-token-gina");
        } else {
            // A cancelled picker answers with RESULT_CANCELED and no data.
            device.answer(Activity.RESULT_CANCELED, null);
        }
    }

    @Test
    public void signsInWithGoogleAndMovesTheWizardNext() throws Exception {
        Device device = new Device().country("US").googleAccount("gina@gmail.example");
        device.startForResult(showStartUp("Next"));
        assertEquals(StartUpEntry.class, device.top().getClass());
        device.click("Google");
        chooseGoogleAccount(device, true);
        device.pageLoaded();
        device.submit("Continue", Map.of());

        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertEquals("com.lge.setupwizard_flowcontroller.Next", device.lastResultData.getAction());
        assertEquals("GGL", AccountDatabase.AccountSet.getInstance().userType);
        // Once the wizard has its answer, no screen of the app is left on the stack.
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void answersTheWizardWithBackOrNext() {
        Device device = new Device().country("US").googleAccount("gina@gmail.example");
        // Each row pairs what the user does with the flow action expected: the back key counts as
        // Back, and a cancelled Google sign-in followed by Next gives Next.
        String[][] cases = {{"Back", "Back"}, {"Next", "Next"}, {"back key", "Back"}, {"Google", "Next"}};
        for (String[] c : cases) {
            // Each case starts its own request on the same device.
            device.startForResult(showStartUp("Next"));
            if (c[0].equals("back key")) {
                device.back();
            } else if (c[0].equals("Google")) {
                // A cancelled Google sign-in comes back to the choice screen.
                device.click("Google");
                chooseGoogleAccount(device, false);
                assertEquals(StartUpEntry.class, device.top().getClass());
                device.click("Next");
            } else {
                device.click(c[0]);
            }
            // The row's first entry is the assertion message, so a failing row names itself.
            assertEquals(c[0], "com.lge.setupwizard_flowcontroller." + c[1], device.lastResultData.getAction());
        }
    }

    @Test
    public void returnsAtOnceWithoutAGoogleAccountOrWhenSignedIn() throws Exception {
        Device device = new Device().country("US");
        // Without a Google account no screen is shown, and the "back" flow gets Back.
        device.startForResult(showStartUp("back"));
        assertTrue(device.stack.isEmpty());
        assertEquals("com.lge.setupwizard_flowcontroller.Back", device.lastResultData.getAction());

        device.googleAccount("gina@gmail.example");
        // A signed-in account makes the step return at once even with a Google account present,
        // here with Next.
        device.signIn("alice@mail.example", "alice-pass-1");
        device.startForResult(showStartUp("Next"));
        assertTrue(device.stack.isEmpty());
        assertEquals("com.lge.setupwizard_flowcontroller.Next", device.lastResultData.getAction());
    }
}
