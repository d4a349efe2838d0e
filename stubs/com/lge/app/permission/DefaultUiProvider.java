// Stand-in for the vendor platform's default UI provider of its permission helper
// (com.lge.app.permission): names the app in the helper's dialogs by the app's own label.
package com.lge.app.permission;

import android.content.Context;

public class DefaultUiProvider {
    public CharSequence getLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
