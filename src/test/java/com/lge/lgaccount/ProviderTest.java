/*
 * Calls the app's content provider as client apps would, switching the calling uid with
 * ShadowBinder so each call comes from a chosen installed package. FUNC_A reports whether the
 * caller may use the provider, FUNC_B attempts a registration, and each table under the provider
 * URI answers a query for a DATASET column. A preinstalled client gets answers. A client that is
 * not preinstalled, an unknown uid, an unknown method or an unknown table gets a false status or
 * null. Inserts, updates and deletes from the preinstalled client throw SecurityException.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lge.stubs.client.ExampleClientReceiver;
import com.lge.stubs.client.ExampleClientService;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

/** J14: the provider as client apps reach it, each from its own package and uid. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private static final Uri URI = Uri.parse("content://com.lge.lgaccount.provider");
    /**
     * These five tables are each queried in a loop, expecting a cursor for the allowed caller and
     * null for the others.
     */
    private static final String[] TABLES = { "ACCOUNT", "SIGNIN", "TOKEN", "SETTINGS", "AUTHAPPS" };

    /**
     * FUNC_B takes its arguments as extras: the app id under A and the data under B.
     */
    private static Bundle funcB(String appId, String data) {
        Bundle extras = new Bundle();
        extras.putString("A", appId);
        extras.putString("B", data);
        return extras;
    }

    @Test
    public void answersAPreinstalledClientAndRefusesOthers() throws Exception {
        Device device = new Device();
        // The two apps differ only in package, uid and the preinstalled flag (true for 10101,
        // false for 10102), and that is what the answers below tell apart.
        device.installClientApp("com.example.client", 10101, true, ExampleClientService.class, ExampleClientService.metaData(), ExampleClientReceiver.class);
        device.installClientApp("com.example.other", 10102, false, ExampleClientService.class, ExampleClientService.metaData(), ExampleClientReceiver.class);
        ContentResolver resolver = device.app.getContentResolver();

        // Every provider call after this runs as uid 10101 until the uid is set again.
        ShadowBinder.setCallingUid(10101);
        Bundle status = resolver.call(URI, "FUNC_A", null, null);
        assertTrue(status.getBoolean("result"));
        assertEquals("system app", status.getString("description"));
        for (String table : TABLES) {
            assertNotNull(table, resolver.query(Uri.withAppendedPath(URI, table), new String[] { "DATASET" }, null, null, null));
        }
        Cursor settings = resolver.query(Uri.withAppendedPath(URI, "SETTINGS"), new String[] { "DATASET" }, null, null, null);
        // The SETTINGS row holds a Java-serialized Map in its first column; ENABLED is read from
        // it as the string "true".
        Map<?, ?> values = (Map<?, ?>) new ObjectInputStream(new ByteArrayInputStream(settings.getBlob(0))).readObject();
        assertEquals("true", values.get("ENABLED"));

        ShadowBinder.setCallingUid(10102);
        status = resolver.call(URI, "FUNC_A", null, null);
        assertFalse(status.getBoolean("result"));
        assertEquals("need register", status.getString("description"));
        // Registration with this data fails, and FUNC_A still answers need register afterwards, so
        // the failed call granted nothing.
        Bundle registered = resolver.call(URI, "FUNC_B", null, funcB("LGB.exampleClient", "AAAA"));
        assertFalse(registered.getBoolean("result"));
        assertEquals("Fail to register", registered.getString("description"));
        assertEquals("need register", resolver.call(URI, "FUNC_A", null, null).getString("description"));
        for (String table : TABLES) {
            assertNull(table, resolver.query(Uri.withAppendedPath(URI, table), new String[] { "DATASET" }, null, null, null));
        }

        ShadowBinder.setCallingUid(10101);
        Uri account = Uri.withAppendedPath(URI, "ACCOUNT");
        // Even the allowed client can't write: insert, update and delete each throw
        // SecurityException.
        assertThrows(SecurityException.class, () -> resolver.insert(account, new ContentValues()));
        assertThrows(SecurityException.class, () -> resolver.update(account, new ContentValues(), null, null));
        assertThrows(SecurityException.class, () -> resolver.delete(account, null, null));
    }

    @Test
    public void givesNothingForUnknownCallersMethodsAndTables() throws Exception {
        Device device = new Device();
        device.installClientApp("com.example.client", 10101, true, ExampleClientService.class, ExampleClientService.metaData(), ExampleClientReceiver.class);
        ContentResolver resolver = device.app.getContentResolver();

        // A uid with no package installed.
        ShadowBinder.setCallingUid(10199);
        // A uid with no package gets a false status and a null cursor.
        assertFalse(resolver.call(URI, "FUNC_A", null, null).getBoolean("result"));
        assertNull(resolver.query(Uri.withAppendedPath(URI, "ACCOUNT"), null, null, null, null));

        ShadowBinder.setCallingUid(10101);
        // An unknown method returns null rather than a status bundle, and an unknown table returns
        // a null cursor.
        assertNull(resolver.call(URI, "FUNC_C", null, null));
        assertNull(resolver.query(Uri.withAppendedPath(URI, "SIGNATURES"), null, null, null, null));
    }
}
