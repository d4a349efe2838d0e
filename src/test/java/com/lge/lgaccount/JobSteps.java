package com.lge.lgaccount;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lge.stubs.device.Device;

import java.util.ArrayList;
import java.util.List;

/** Steps the job tests share: the broadcasts sent, a client app's calls. */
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

    /** What the client app of this package, installed in short, was called with, in order. */
    static List<String> calls(Device device, String packageName) {
        List<String> calls = new ArrayList<>();
        for (String call : new ArrayList<>(device.clientCalls)) {
            if (call.startsWith(packageName + " ")) calls.add(call.substring(packageName.length() + 1));
        }
        return calls;
    }
}
