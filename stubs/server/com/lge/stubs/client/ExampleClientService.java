// Stands in for a client app's callback service: what a client app writes to hear of account
// changes (README "A client app"). It extends LGAccountService, is declared for
// com.lge.lgaccount.action.IBINDER with its meta-data, and on each call reads the account through
// LGAccountIF as the client would, printing what it got.
package com.lge.stubs.client;

import android.os.Bundle;

import com.lge.lgaccount.iface.LGAccountIF;
import com.lge.lgaccount.iface.LGAccountService;

public class ExampleClientService extends LGAccountService {
    public static final String APP_ID = "LGA.exampleClient";

    /** The service's meta-data in the client's manifest. */
    public static Bundle metaData() {
        Bundle meta = new Bundle();
        meta.putString(LGAccountIF.Meta.APP_ID, APP_ID);
        meta.putString(LGAccountIF.Meta.SERVICE_CODE, "SVC401");
        meta.putString(LGAccountIF.Meta.DISPLAY_NAME, "Example client");
        return meta;
    }

    public ExampleClientService() {
        super("ExampleClient");
    }

    private boolean report(String event) {
        LGAccountIF.Status status = LGAccountIF.getStatus(this, APP_ID);
        String line = "[client] " + event + ": status " + status;
        try {
            line += ", user " + LGAccountIF.getUser(this, APP_ID).userId + ", token " + (LGAccountIF.getToken(this, APP_ID, getPackageName()).token != null ? "present" : "none");
        } catch (LGAccountIF.LGAccountException e) {
            line += " (" + e.getMessage() + ")";
        }
        System.out.println(line);
        return true;
    }

    @Override public boolean onLGAccountAdded() { return report("accountAdded"); }
    @Override public boolean onLGAccountRemoved() { return report("accountRemoved"); }
    @Override public boolean onTokenUpdated() { return report("tokenUpdated"); }
    @Override public boolean onTosUpdated() { return report("tosUpdated"); }
    @Override public boolean onUserInfoChanged() { return report("userInfoChanged"); }
}
