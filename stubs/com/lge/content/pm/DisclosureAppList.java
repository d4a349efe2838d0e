// Stand-in for the vendor platform's disclosure app list, which a device keeps in its package
// manager (PackageManager.isInDisclosureAppList / setDisclosureAppList, absent from Android's):
// the apps whose user has accepted the permission disclosure, per user. Kept here in the
// caller's shared preferences.
package com.lge.content.pm;

import android.content.Context;

public final class DisclosureAppList {
    private static final String FILE = "com.lge.content.pm.disclosure_app_list";

    private DisclosureAppList() {
    }

    public static boolean isInDisclosureAppList(Context context, int userId, String packageName) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getBoolean(userId + "/" + packageName, false);
    }

    public static void setDisclosureAppList(Context context, int userId, String packageName, boolean add) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(userId + "/" + packageName, add).commit();
    }
}
