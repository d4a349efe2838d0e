/*
 * Checks that each account change reaches installed client apps in two ways: as broadcasts to
 * their receivers, and as calls on their services. Receivers and services each append one line per
 * event to the shared heard list. assertHeard compares the sorted list with the expected lines,
 * checks that each receiver heard WAKEUP before the change, and then empties the list. Each test
 * clears heard first, installs clients on a Device, drives changes and asserts after each one.
 */
package com.lge.lgaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lgaccount.ex.iface.ExLGAccountService;
import com.lge.lgaccount.iface.LGAccountIF;
import com.lge.lgaccount.iface.LGAccountService;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** J16: every account change reaches the client apps: broadcasts (WAKEUP first) and their services. */
@RunWith(RobolectricTestRunner.class)
public class AccountEventsTest {
    /**
     * The receiver and service classes are handed to installClientApp as classes, so their
     * instances reach no test field; a static list is where both can write.
     */
    static final List<String> heard = new ArrayList<>();

    /** A client app's service written with LGAccountService. */
    public static class LibClient extends LGAccountService {
        public LibClient() { super("LibClient"); }
        /**
         * Each callback returns the result of heard.add, which for an ArrayList is always true.
         */
        @Override public boolean onLGAccountAdded() { return heard.add("lib accountAdded"); }
        @Override public boolean onLGAccountRemoved() { return heard.add("lib accountRemoved"); }
        @Override public boolean onTokenUpdated() { return heard.add("lib tokenUpdated"); }
        @Override public boolean onTosUpdated() { return heard.add("lib tosUpdated"); }
        @Override public boolean onUserInfoChanged() { return heard.add("lib userInfoChanged"); }
    }

    /** A client app's service written with ExLGAccountService. */
    public static class ExClient extends ExLGAccountService {
        public ExClient() { super("ExClient"); }
        @Override public boolean onLGAccountAdded() { return heard.add("ex accountAdded"); }
        @Override public boolean onLGAccountRemoved() { return heard.add("ex accountRemoved"); }
        @Override public boolean onTokenUpdated() { return heard.add("ex tokenUpdated"); }
        @Override public boolean onTosUpdated() { return heard.add("ex tosUpdated"); }
        @Override public boolean onUserInfoChanged() { return heard.add("ex userInfoChanged"); }
    }

    static void record(String who, Intent intent) {
        // Strips the shared action prefix, so "com.lge.lgaccount.action.WAKEUP" is recorded as
        // "lib-receiver WAKEUP".
        String line = who + " " + intent.getAction().substring("com.lge.lgaccount.action.".length());
        // Only broadcasts that carry a result extra get the result, the description and the app
        // ids appended; the bare "WAKEUP" lines that assertHeard expects show that WAKEUP carries
        // none.
        if (intent.hasExtra(LGAccountIF.Extra.RESULT)) {
            // The app ids are copied and sorted, so the line does not depend on the order the
            // provider listed them; both apps give "[LGA.exClient, LGA.libClient]".
            List<String> ids = new ArrayList<>(Arrays.asList(intent.getStringArrayExtra(LGAccountIF.Extra.APP_IDS)));
            Collections.sort(ids);
            line += " " + intent.getBooleanExtra(LGAccountIF.Extra.RESULT, false) + " " + intent.getStringExtra(LGAccountIF.Extra.DESCRIPTION) + " " + ids;
        }
        heard.add(line);
    }

    public static class LibReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { record("lib-receiver", intent); }
    }

    public static class ExReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { record("ex-receiver", intent); }
    }

    /**
     * The display name is set to the app id; the second test shows that a bundle without it is not
     * taken as a client.
     */
    static Bundle meta(String appId, String serviceCode) {
        Bundle meta = new Bundle();
        meta.putString(LGAccountIF.Meta.APP_ID, appId);
        meta.putString(LGAccountIF.Meta.SERVICE_CODE, serviceCode);
        meta.putString(LGAccountIF.Meta.DISPLAY_NAME, appId);
        return meta;
    }

    /** Both receivers heard WAKEUP, then the broadcast; these services got this call. */
    static void assertHeard(String broadcast, String call, String... services) {
        List<String> expected = new ArrayList<>();
        for (String receiver : new String[] { "lib-receiver", "ex-receiver" }) {
            expected.add(receiver + " WAKEUP");
            expected.add(receiver + " " + broadcast);
            // indexOf gives -1 for a missing line, which passes this check; the equality test
            // below catches the missing line instead.
            assertTrue(heard.toString(), heard.indexOf(receiver + " WAKEUP") < heard.indexOf(receiver + " " + broadcast));
        }
        // Called with no services, as the failing-change test does, this expects no service line
        // at all.
        for (String service : services) expected.add(service + " " + call);
        List<String> got = new ArrayList<>(heard);
        // Both lists are sorted because the two apps' receivers and services may be heard in any
        // interleaving; only each receiver's own WAKEUP order is checked above.
        Collections.sort(expected);
        Collections.sort(got);
        assertEquals(expected, got);
        // Emptying heard here lets each later step assert only on what it caused.
        heard.clear();
    }

    static Intent request(String action, String appId) {
        return new Intent("com.lge.lgaccount.action." + action).putExtra(LGAccountIF.Extra.APP_ID, appId);
    }

    @Test
    public void everyChangeReachesBothKindsOfClient() throws Exception {
        heard.clear();
        Device device = new Device().country("US");
        device.installClientApp("com.example.lib", 10101, true, LibClient.class, meta("LGA.libClient", "SVC401"), LibReceiver.class);
        device.installClientApp("com.example.ex", 10102, false, ExClient.class, meta("LGA.exClient", "SVC302"), ExReceiver.class);
        String both = "[LGA.exClient, LGA.libClient]";

        device.signIn("alice@mail.example", "alice-pass-1");
        assertHeard("ACCOUNT_ADDED true success " + both, "accountAdded", "lib", "ex");

        device.startForResult(request("SHOW_USERINFO", "LGA.SETTING"));
        device.redirect("callback://lgaccount_callback?opCode=100&errorCode=0");
        assertHeard("USERINFO_CHANGED true success " + both, "userInfoChanged", "lib", "ex");
        device.back();

        device.startForResult(request("UPDATE_TOKEN", "LGA.SETTING"));
        device.submit("Sign in", Map.of("password", "alice-pass-1"));
        assertHeard("TOKEN_UPDATED true success " + both, "tokenUpdated", "lib", "ex");

        // The terms of an app id outside AUTHAPPS are not shown: the app hears so.
        device.startForResult(request("UPDATE_TOS", "LGA.libClient"));
        // Only the lib client's service is called, and its app id is the only one listed with the
        // false result.
        assertHeard("TOS_UPDATED false Invalid APP ID [LGA.libClient]", "tosUpdated", "lib");

        device.startForResult(request("REMOVE_ACCOUNT", "LGA.SETTING"));
        assertHeard("ACCOUNT_REMOVED true success " + both, "accountRemoved", "lib", "ex");
    }

    static void signIn(Device device) throws Exception {
        device.signIn("alice@mail.example", "alice-pass-1");
    }

    @Test
    public void clientsAreFoundByTheirMetaDataAndTheServicesTheUserJoined() throws Exception {
        heard.clear();
        Device device = new Device().country("US");
        // No service code: service id 64 stands for SVC401.
        Bundle byServiceId = meta("LGA.libClient", null);
        byServiceId.putInt("com.lge.lgaccount.meta.service_id", 64);
        device.installClientApp("com.example.lib", 10101, true, LibClient.class, byServiceId, LibReceiver.class);
        // A service the user has not joined.
        device.installClientApp("com.example.ex", 10102, true, ExClient.class, meta("LGA.exClient", "SVC712"), ExReceiver.class);
        // No display name: not a client of the account.
        Bundle nameless = meta("LGA.namelessClient", "SVC401");
        nameless.remove(LGAccountIF.Meta.DISPLAY_NAME);
        // This app uses LibClient as its service, so had it been called there would be a second
        // "lib accountAdded" line; the assertion below allows just one.
        device.installClientApp("com.example.nameless", 10103, true, LibClient.class, nameless, Device.ClientReceiver.class);

        signIn(device);
        assertHeard("ACCOUNT_ADDED true success [LGA.exClient, LGA.libClient]", "accountAdded", "lib", "ex");
        // The ex client still heard the broadcast and its call, yet SignInSet records only
        // LGA.libClient.
        assertEquals("LGA.libClient=LGA.libClient\n", AccountDatabase.SignInSet.getInstance().toString());

        device.startForResult(request("REMOVE_ACCOUNT", "LGA.libClient"));
        // Removing for one app id tells only that app and empties SignInSet, while the account
        // itself remains.
        assertHeard("ACCOUNT_REMOVED true success [LGA.libClient]", "accountRemoved", "lib");
        assertEquals("", AccountDatabase.SignInSet.getInstance().toString());
        assertTrue(AccountDatabase.AccountSet.hasAccount());
    }

    @Test
    public void aChangeThatFailsIsToldWithItsReasonAndCallsNoService() throws Exception {
        heard.clear();
        Device device = new Device().country("US");
        device.installClientApp("com.example.lib", 10101, true, LibClient.class, meta("LGA.libClient", "SVC401"), LibReceiver.class);
        device.installClientApp("com.example.ex", 10102, false, ExClient.class, meta("LGA.exClient", "SVC302"), ExReceiver.class);
        signIn(device);
        // Drops the sign-in's events, so the assertion sees only the failing change.
        heard.clear();

        device.startForResult(request("SHOW_USERINFO", "LGA.SETTING"));
        // The token is revoked between opening the page and its callback, so reading the profile
        // fails. The change is then broadcast with false and "Invalid profile", and no service is
        // called.
        Device.server().revokeToken(AccountDatabase.TokenSet.getInstance().token);
        device.redirect("callback://lgaccount_callback?opCode=100&errorCode=0");
        assertHeard("USERINFO_CHANGED false Invalid profile [LGA.exClient, LGA.libClient]", null);
    }
}
