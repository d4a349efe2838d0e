package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: the provider as a client app reaches it through its authority. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void answersStatusAndQueriesForItsOwnCaller() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.lge.lgaccount.provider");
        Bundle status = resolver.call(uri, "FUNC_A", null, null);
        assertNotNull(status);
        assertFalse(status.getBoolean("result"));
        assertEquals("need register", status.getString("description"));
        Cursor cursor = resolver.query(Uri.withAppendedPath(uri, "AUTHAPPS"), null, null, null, null);
        assertTrue(cursor == null || cursor.getColumnIndex("DATASET") == 0);
    }
}
