/*
 * Reads the manageSpaceActivityName declared for the package and starts that activity by class
 * name, as the system settings would. It then checks that the activity finishes at once with
 * RESULT_CANCELED and leaves nothing on the stack.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: the manage-space screen, started as the system's settings start it, closes at once. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest {

    @Test
    public void closesAtOnce() throws Exception {
        Device device = new Device();
        String name = device.app.getPackageManager().getApplicationInfo("com.lge.lgaccount", 0).manageSpaceActivityName;
        device.startForResult(new Intent().setClassName("com.lge.lgaccount", name));
        assertTrue(device.stack.isEmpty());
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
    }
}
