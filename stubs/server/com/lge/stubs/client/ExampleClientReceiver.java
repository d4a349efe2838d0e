// Stands in for a client app's broadcast receiver for the account broadcasts (ACCOUNT_ADDED,
// ACCOUNT_REMOVED, TOKEN_UPDATED, TOS_UPDATED, USERINFO_CHANGED, and the WAKEUP sent to it first),
// printing each one it hears.
package com.lge.stubs.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.lgaccount.iface.LGAccountIF;

import java.util.Arrays;

public class ExampleClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("[client receiver] " + intent.getAction()
                + (intent.hasExtra(LGAccountIF.Extra.RESULT) ? " result=" + intent.getBooleanExtra(LGAccountIF.Extra.RESULT, false)
                + " description=" + intent.getStringExtra(LGAccountIF.Extra.DESCRIPTION)
                + " app_ids=" + Arrays.toString(intent.getStringArrayExtra(LGAccountIF.Extra.APP_IDS)) : ""));
    }
}
