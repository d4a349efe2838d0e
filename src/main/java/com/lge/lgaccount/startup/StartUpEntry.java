/*
 * Sign-in choice screen shown during setup. The Google button opens StartUpGoogle; the left button
 * and the back key answer the wizard with the Back action, and the right button answers Next, each
 * closing with RESULT_OK.
 */
package com.lge.lgaccount.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.lge.lgaccount.R;
import com.lge.lib.util.AppUtil;

public class StartUpEntry extends Activity
{
    public void onClickGoogleSignIn(View view)
    {
        Intent intent = new Intent(this, StartUpGoogle.class);
        AppUtil.openActivity(
            this, intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT
        );
    }
    
    public void onClickLeftButton(View view)
    {
        AppUtil.closeActivity(
            this, RESULT_OK, new Intent("com.lge.setupwizard_flowcontroller.Back")
        );
    }

    public void onClickRightButton(View view)
    {
        AppUtil.closeActivity(
            this, RESULT_OK, new Intent("com.lge.setupwizard_flowcontroller.Next")
        );
    }

    /**
     * The back key gives the same result as the left button instead of just finishing, so the
     * wizard always receives a flow action.
     */
    @Override
    public void onBackPressed()
    {
        AppUtil.closeActivity(
            this, RESULT_OK, new Intent("com.lge.setupwizard_flowcontroller.Back")
        );
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The startup theme and action-bar color are applied before setContentView so the layout
        // inflates with that style.
        this.getTheme().applyStyle(R.style.theme_startup, true);
        this.getActionBar().setBackgroundDrawable(
            new ColorDrawable(this.getResources().getColor(R.color.startup_color)));

        this.setContentView(R.layout.signin_startup_layout);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
