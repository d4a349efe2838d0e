/*
 * Follows Google sign-in on a device whose country and target country are both KR, where a
 * NoticeUIActivity listing the needed permissions comes before the permission grant. The first
 * test closes the system dialog, accepts the notice, grants the permission and reuses
 * GoogleSignInTest.chooseGoogleAccount to finish. The second test denies twice and expects the
 * notice to turn into a screen that points to the app's settings.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.view.View;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.stubs.device.Device;
import com.lge.support.noticeui.NoticeUIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J3: Google sign-in on a device built for Korea, through the permission notice. */
@RunWith(RobolectricTestRunner.class)
public class KoreanGoogleSignInTest {

    @Test
    public void showsTheNoticeAndSignsInOnceThePermissionIsGranted() throws Exception {
        Device device = new Device().country("KR").targetCountry("KR");
        Device.AccountManagerAnswer answer = device.addAccount("com.android.settings");
        device.follow(answer);
        device.click("Google");
        // The system's dialog that SignInKcc asked for shows over the notice; the user closes it.
        device.back();
        // After the back press, the notice is on top and names Contacts as the permission it
        // needs.
        assertEquals(NoticeUIActivity.class, device.top().getClass());
        assertNotNull(Device.findByText(device.top().getWindow().getDecorView(), "Contacts"));
        device.click("Accept");
        device.permissions(true);
        GoogleSignInTest.chooseGoogleAccount(device, "gina@gmail.example", "109876543210");
        device.pageLoaded();
        device.submit("Continue", Map.of());

        assertEquals("gina@gmail.example", answer.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("GGL", AccountDatabase.AccountSet.getInstance().userType);
    }

    @Test
    public void aPermissionDeniedForGoodLeavesTheNoPermissionScreen() throws Exception {
        Device device = new Device().country("KR").targetCountry("KR");
        device.follow(device.addAccount("com.android.settings"));
        device.click("Google");
        // There are two denials: one on the first request and one after Accept. After the second,
        // the notice shows the no-permission text and a Settings button.
        device.permissions(false);
        device.click("Accept");
        device.permissions(false);

        assertEquals(NoticeUIActivity.class, device.top().getClass());
        View settings = Device.findByText(device.top().getWindow().getDecorView(), "Settings");
        assertNotNull(settings);
        assertNotNull(Device.findByText(device.top().getWindow().getDecorView(), "To continue, allow Account to use:\n• Contacts"));
        assertNotNull(Device.findByText(device.top().getWindow().getDecorView(),
                "Go to Settings > Apps & notifications > App info > Account > Permissions to allow them."));
        // Clicking Settings opens APPLICATION_DETAILS_SETTINGS, and still no account is stored.
        settings.performClick();
        device.settle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", device.topRecord().intent.getAction());
        assertFalse(AccountDatabase.AccountSet.hasAccount());
    }
}
