package com.lge.lgaccount;

import static org.junit.Assert.assertTrue;

import com.lge.lgaccount.account.ManageSpace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13: the manage-space screen closes at once. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest {

    @Test
    public void closesAtOnce() {
        assertTrue(Robolectric.buildActivity(ManageSpace.class).setup().get().isFinishing());
    }
}
