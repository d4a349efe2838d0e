/*
 * Signs out of one app or of the whole account, then returns the result to the calling activity.
 * onCreate shows a progress display and runs the removal on a worker. The id LGA.SETTING removes
 * the token and the account; any other id removes only that app's service. The intent from the
 * account manager becomes the activity result, set one second later just before finishing.
 */
package com.lge.lgaccount.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lge.lgaccount.R;
import com.lge.lgaccount.manager.AccountManager2;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.ProgressUtil;
import com.lge.lib.util.ThreadPool;

public class SignOut extends Activity {

    private ThreadPool threadPool = null;
    private ProgressUtil progress = null;

    private Intent removeSettingsAccount() {
        // The token is removed before the account, and the intent from the account removal is the
        // one returned.
        AccountManager2.getInstance(this).removeToken();
        return AccountManager2.getInstance(this).removeAccount();
    }

    private void removeAccount(final String appId) {
        Logger.verbose("Remove account (appId=%s)", appId);

        // LGA.SETTING means the whole account. Any other id, including null, goes to
        // removeService.
        final Intent intent = "LGA.SETTING".equals(appId) ? removeSettingsAccount()
                : removeAccountForApp(appId);

        // Setting the result and finishing are delayed by 1000 ms on a worker thread.
        threadPool.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 1000L);
    }

    private Intent removeAccountForApp(String appId) {
        return AccountManager2.getInstance(this).removeService(appId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create thread pool and progress
        threadPool = ThreadPool.create("SIGNOUT", 2);
        progress =
                ProgressUtil.create(this, getString(R.string.sp_lgacc_signingOut_NORMAL), false,
                        null);

        Runnable startAction = new Runnable() {
            @Override
            public void run() {
                String appId = getIntent().getStringExtra("com.lge.lgaccount.extra.app_id");
                removeAccount(appId);
            }
        };

        // Run start action
        progress.show(1000 * 30);
        threadPool.runOnWorkerThread(startAction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy progress and thread pool
        progress.destroy();
        threadPool.destroy();
    }
}
