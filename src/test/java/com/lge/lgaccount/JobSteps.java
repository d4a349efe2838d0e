package com.lge.lgaccount;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lge.lgaccount.iface.ILGAccountService;
import com.lge.stubs.device.Device;

import java.util.ArrayList;
import java.util.List;

/** Steps the job tests share: the broadcasts sent, a client app's service. */
final class JobSteps {

    /** The last broadcast with this action, or null. */
    static Intent lastBroadcast(Device device, String action) {
        Intent last = null;
        for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) last = sent;
        }
        return last;
    }

    /** Whether the stand-in has this token revoked, given a few seconds: the app revokes it on a thread of its own. */
    static boolean revoked(String token) throws InterruptedException {
        for (int i = 0; i < 100 && !Device.server().getRevokedTokens().contains(token); i++) Thread.sleep(50);
        return Device.server().getRevokedTokens().contains(token);
    }

    /** The IBINDER service of a client app: it notes each call it gets. */
    static class Client extends ILGAccountService.Stub {
        final List<String> calls = new ArrayList<>();

        @Override public boolean accountAdded() { return calls.add("accountAdded"); }
        @Override public boolean accountRemoved() { return calls.add("accountRemoved"); }
        @Override public boolean tokenUpdated() { return calls.add("tokenUpdated"); }
        @Override public boolean tosUpdated() { return calls.add("tosUpdated"); }
        @Override public boolean userInfoChanged() { return calls.add("userInfoChanged"); }
    }
}
