// Stand-in for the vendor platform's permission helper (com.lge.app.permission): after a runtime
// permission request it tells whether something is still denied and, if so, shows the denied
// dialog (the permissions missing, Cancel, Settings for the app's details screen).
package com.lge.app.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.lge.internal.R;

public class RequestPermissionsHelper {
    /**
     * Returns false when every permission is granted. Otherwise shows the denied dialog and
     * returns true; with finishActivity the activity finishes once the dialog is closed.
     */
    public static boolean handlePermissionRequestResult(final Activity activity, String[] permissions,
            final boolean finishActivity, DefaultUiProvider uiProvider) {
        PackageManager pm = activity.getPackageManager();
        StringBuilder message = new StringBuilder(activity.getString(R.string.cannot));
        boolean denied = false;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                CharSequence label = permission;
                try {
                    label = pm.getPermissionInfo(permission, 0).loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    // the name itself is shown
                }
                message.append("\n- ").append(label);
                denied = true;
            }
        }
        if (!denied) {
            return false;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(uiProvider.getLabel(activity))
                .setMessage(message.toString())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings, (d, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()))))
                .create();
        dialog.setOnDismissListener(d -> {
            if (finishActivity) {
                activity.finish();
            }
        });
        dialog.show();
        return true;
    }
}
