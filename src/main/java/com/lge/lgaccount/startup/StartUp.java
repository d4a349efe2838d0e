/*
 * Setup-wizard step that, on the SHOW_STARTUP action, either forwards to StartUpEntry or hands a
 * Back or Next action straight back to the wizard. onCreate passes the launching intent to
 * handleIntent. handleIntent replaces a null intent or null extras with empty ones and then calls
 * startSetupWizard. Any other action closes with RESULT_CANCELED and no data.
 */
package com.lge.lgaccount.startup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.database.AccountDatabase;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;

public class StartUp extends Activity
{
    private boolean startSetupWizard(Bundle extras)
    {
        Logger.verbose("## start wizard ##");

        boolean isSignedIn = (AccountDatabase.AccountSet.hasAccount());
        // A debug flag can force the Google check to pass; only when the flag is off are the
        // device's "com.google" accounts counted.
        boolean existGoogle = DebugConfig.FlagPref.isEnabled(this);
        if (!existGoogle)
        {
            existGoogle = AccountManager.get(this).getAccountsByType("com.google").length > 0;
        }
        Logger.debug("isSignedIn=" + isSignedIn);
        Logger.debug("existGoogle=" + existGoogle);

        boolean result = false;
        // The sign-in screen opens only when no account is stored yet and a Google account exists;
        // every other case skips the step.
        if (!isSignedIn && existGoogle)
        {
            Intent intent = new Intent(this, StartUpEntry.class);
            result = AppUtil.openActivity(this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        else
        {
            if (isSignedIn)
            {
                DebugConfig.DebugLog.showAndLogError(this, "Coudn't start setup wizard since user already signed in");
            }

            if (!existGoogle)
            {
                DebugConfig.DebugLog.showAndLogError(this, "Coudn't start setup wizard since Google account not configured");
            }

            // Skipping keeps the wizard's direction. An extra equal to "Back" in any letter case
            // answers Back. Anything else answers Next, including a missing extra, which reads as
            // null from the empty Bundle supplied by handleIntent.
            String action = "Back".equalsIgnoreCase(extras.getString("com.android.LGSetupWizard.extra.flowcontroller"))
                ? "com.lge.setupwizard_flowcontroller.Back"
                : "com.lge.setupwizard_flowcontroller.Next";

            result = AppUtil.closeActivity(this, RESULT_OK, new Intent(action));
        }

        return result;
    }

    private boolean handleIntent(Intent intent)
    {
        if (intent == null) intent = new Intent();
        Bundle extras = intent.getExtras();
        if (extras == null) extras = new Bundle();

        boolean result = false;
        if ("com.lge.lgaccount.action.SHOW_STARTUP".equals(intent.getAction()))
        {
            result = startSetupWizard(extras);
        }
        else
        {
            Logger.error("Invalid action");
            result = AppUtil.closeActivity(this, RESULT_CANCELED, null);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.handleIntent(this.getIntent());
    }
}
