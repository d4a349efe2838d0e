/*
 * Calls the client library as an installed client app would, and checks the provider's answers.
 * ShadowBinder.setCallingUid makes each query come from that app's uid; it is reset around signIn
 * and set again afterwards. The first test compares status, user and token before and after
 * sign-in. The second test shows an app refused by both libraries, then registered with a key pair
 * once its app id and public key are in AUTHAPPS.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.util.Base64;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.ex.iface.ExLGAccountIF;
import com.lge.lgaccount.iface.LGAccountIF;
import com.lge.lgaccount.iface.LGAccountIF.Status;
import com.lge.stubs.client.ExampleClientReceiver;
import com.lge.stubs.client.ExampleClientService;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

/** J15: the client library, called by a client app on the phone, answered by the provider. */
@RunWith(RobolectricTestRunner.class)
public class ClientLibraryTest {
    private static final String APP_ID = ExampleClientService.APP_ID;

    @Test
    public void readsWhatTheSignInStored() throws Exception {
        Device device = new Device().country("US");
        // This app is installed with true, while the second test installs with false and the same
        // query there answers NOT_AUTHORIZED.
        Context client = device.installClientApp("com.example.client", 10101, true, ExampleClientService.class, ExampleClientService.metaData(), ExampleClientReceiver.class);
        ShadowBinder.setCallingUid(10101);
        assertEquals(Status.NOT_SIGNED_IN, LGAccountIF.getStatus(client, APP_ID));
        // Before sign-in, getUser and getToken do not return empty values: they throw
        // LGAccountException with status NOT_SIGNED_IN.
        assertEquals(Status.NOT_SIGNED_IN, assertThrows(LGAccountIF.LGAccountException.class, () -> LGAccountIF.getUser(client, APP_ID)).getStatus());
        assertEquals(Status.NOT_SIGNED_IN, assertThrows(LGAccountIF.LGAccountException.class, () -> LGAccountIF.getToken(client, APP_ID, "com.example.client")).getStatus());

        ShadowBinder.reset();
        device.signIn("alice@mail.example", "alice-pass-1");

        ShadowBinder.setCallingUid(10101);
        assertEquals(Status.SIGNED_IN, LGAccountIF.getStatus(client, APP_ID));
        LGAccountIF.User user = LGAccountIF.getUser(client, APP_ID);
        assertEquals("alice@mail.example", user.userId);
        assertEquals("100001", user.userNo);
        assertEquals("Alice Sample", user.userName);
        assertEquals("US", user.countryCode);
        LGAccountIF.Token token = LGAccountIF.getToken(client, APP_ID, "com.example.client");
        AccountDatabase.TokenSet stored = AccountDatabase.TokenSet.getInstance();
        // The token handed to the client matches the stored TokenSet field by field.
        assertEquals(stored.token, token.token);
        assertEquals(stored.tokenSecret, token.tokenSecret);
        assertEquals(stored.apiEndpoint, token.apiEndpoint);
        assertEquals(stored.dateOfAdded, token.dateOfAdded);
        // The extended library answers only the app ids in AUTHAPPS.
        assertEquals(ExLGAccountIF.Status.NOT_AUTHORIZED, ExLGAccountIF.getStatus(client, APP_ID));
        assertEquals(ExLGAccountIF.Status.NOT_AUTHORIZED,
                assertThrows(ExLGAccountIF.LGAccountException.class, () -> ExLGAccountIF.getUser(client, APP_ID)).getStatus());
    }

    @Test
    public void anUnregisteredClientRegistersWithItsKeyThenReadsTheAccount() throws Exception {
        Device device = new Device().country("US");
        Context client = device.installClientApp("com.example.other", 10102, false, ExampleClientService.class, ExampleClientService.metaData(), ExampleClientReceiver.class);
        device.signIn("alice@mail.example", "alice-pass-1");
        ShadowBinder.setCallingUid(10102);
        // The user is signed in, but this app is not yet registered: the basic library answers
        // NOT_AUTHORIZED, and the extended one NOT_ENABLED.
        assertEquals(Status.NOT_AUTHORIZED, LGAccountIF.getStatus(client, APP_ID));
        assertEquals(ExLGAccountIF.Status.NOT_ENABLED, ExLGAccountIF.getStatus(client, APP_ID));

        // A fresh RSA key pair per run; the client sends its private key Base64-encoded.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT);
        // Registration fails while AUTHAPPS holds no public key for LGB.exampleClient that matches
        // the private key.
        assertEquals(LGAccountIF.RegisteredStatus.FAIL, LGAccountIF.registerApplication(client, "LGB.exampleClient", privateKey));

        // The test's own app id and public key, made the one entry of AUTHAPPS.
        AccountDatabase.AuthAppSet apps = AccountDatabase.AuthAppSet.getInstance();
        // Clearing first makes the test's key the only entry in AUTHAPPS.
        apps.getApps().clear();
        apps.getApps().put("LGB.exampleClient", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        // save is reached through reflection so that the stored set holds the new entry before
        // registering again.
        ReflectionHelpers.callInstanceMethod(apps, "save");
        assertEquals(LGAccountIF.RegisteredStatus.SUCCESS, LGAccountIF.registerApplication(client, "LGB.exampleClient", privateKey));
        // FUNC_A now answers that it is registered.
        assertEquals(Status.SIGNED_IN, LGAccountIF.getStatus(client, APP_ID));
        // Once registered, the same client reads the signed-in user.
        assertEquals("alice@mail.example", LGAccountIF.getUser(client, APP_ID).userId);
    }
}
