/*
 * Decides whether to open the notice and permission UI before an app asks for runtime permissions,
 * and offers related queries. requestPermissionsWithDisclosure checks two things: whether the app
 * needs a disclosure screen, based on resource package lists and the disclosure app list, and
 * whether any permission the NoticeUiProvider wants shown is still ungranted. It then starts
 * NoticeUIActivity with a status code. getPermissionState reads a private request-history
 * preferences file to tell a plain denial from one where the rationale should no longer be shown.
 * createPermissionSettingsIntent builds the intent that opens the app's permission settings.
 */
package com.lge.support.noticeui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Trace;
import android.util.Log;

import java.util.ArrayList;

public class PermissionHelper {
    private static final String TAG = PermissionHelper.class.getSimpleName();
    private static final String PERMISSION_MANAGE_PERMISSIONS = "com.lge.permission.MANAGE_PERMISSIONS";
    private static final String ANDROID_SETTINGS_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
    private static final String COM_LGE_ANDROID_APP_PERMISSIONS_PROXY = "com.lge.android.intent.action.MANAGE_APP_PERMISSIONS_PROXY";
    private static final String COM_LGE_INTENT_EXTRA_PACKAGENAME = "com.lge.intent.extra.PACKAGE_NAME";
    /**
     * Preferences file read by getPermissionState, with permission names as keys and a boolean
     * "was requested" value defaulting to false.
     */
    private static final String REQUEST_HISTORY_FILE = "com.lge.app.permission.request_history";


    /**
     * Always passes showDisclosure as true, so the notice UI gets status 2 unless later logic
     * overrides it.
     */
    public static boolean requestPermissions(Activity context, String[] permissions, NoticeUiProvider noticeUiProvider) {
        return requestPermissionsWithDisclosure(context, permissions, noticeUiProvider, true);
    }

    /**
     * Returns true exactly when NoticeUIActivity.launchRequest is called. For example, with
     * showDisclosure false, a package that needs no disclosure UI, one already in the disclosure
     * app list, and every shown permission granted, the status stays 0 and the method returns
     * false without launching anything.
     */
    public static boolean requestPermissionsWithDisclosure(Activity context, String[] permissions, NoticeUiProvider noticeUiProvider, boolean showDisclosure) {
        boolean requests = true;

        // Status 2 or 0 is passed through unchanged on the disclosure path, but the else branch
        // may replace it with 1.
        int noticeUiStatus = showDisclosure ? 2 : 0;

        boolean showDisclosureUi = isDisclosureUiNeeded(context);

        if (showDisclosureUi) {
            NoticeUIActivity.launchRequest(context, permissions, noticeUiProvider, true, noticeUiStatus);
        } else {
            // apps not yet in the disclosure app list always get the notice UI
            if (isNotInDisclosureAppList(context)) {
                noticeUiStatus = 1;
            }

            // areMandatoryPermissionsGranted returns false for a null or empty array, so such
            // input always leads to a launch here.
            boolean needPermission = !areMandatoryPermissionsGranted(context, permissions, noticeUiProvider);

            if (needPermission || 1 == noticeUiStatus) {
                NoticeUIActivity.launchRequest(context, permissions, noticeUiProvider, false, noticeUiStatus);
            } else {
                requests = false;
            }
        }
        return requests;
    }

    /**
     * NOT_GRANTED_FIXED is set only by getPermissionState. It means the permission is denied,
     * recorded as requested before, and no rationale should be shown.
     */
    public enum PermissionState {
        GRANTED,
        NOT_GRANTED,
        NOT_GRANTED_FIXED,
    }


    /**
     * Checks run in this order: a granted permission wins immediately; a permission never recorded
     * in the history file is NOT_GRANTED; a recorded one is NOT_GRANTED only while a rationale
     * should still be shown, and otherwise NOT_GRANTED_FIXED.
     */
    public static PermissionState getPermissionState(Context context, String permission) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionState.GRANTED;
        }

        SharedPreferences requestHistory = context.getSharedPreferences(REQUEST_HISTORY_FILE, Context.MODE_PRIVATE);
        boolean requested = requestHistory.getBoolean(permission, false);
        if (!requested) {
            return PermissionState.NOT_GRANTED;
        } else {
            if (context.getPackageManager().shouldShowRequestPermissionRationale(permission)) {
                return PermissionState.NOT_GRANTED;
            } else {
                return PermissionState.NOT_GRANTED_FIXED;
            }
        }
    }

    /**
     * Stops at the first NOT_GRANTED_FIXED permission and returns true. A null or empty array
     * gives false.
     */
    public static boolean hasForceDeniedPermission(Context context, String[] permissions) {
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                PermissionState state = getPermissionState(context, permission);
                if (state == PermissionState.NOT_GRANTED_FIXED) {
                    Log.d(TAG, permission + " is force denied.");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false at the first ungranted permission that the provider says should be shown.
     * Ungranted permissions are ignored when the provider is null or answers false. For example,
     * with ["A","B"], A granted, B denied and shouldShow(B) false, the result is true. The finally
     * block closes the trace section on every return path.
     */
    public static boolean areMandatoryPermissionsGranted(Context context, String[] permissions, NoticeUiProvider noticeUiProvider) {
        Trace.beginSection("grantedMandatoryPermissions");
        try {
            if (permissions != null && permissions.length > 0) {
                for (String permission : permissions) {
                    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        if (noticeUiProvider != null) {
                            boolean allow = noticeUiProvider.shouldShow(permission);
                            if (true == allow) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        } finally {
            Trace.endSection();
        }

        // a null or empty permission list counts as not granted
        return false;
    }

    /**
     * Returns the label of the permission's group rather than of the permission itself, and turns
     * NameNotFoundException into an unchecked IllegalArgumentException.
     */
    public static CharSequence getPermissionLabel(Context context, String permission) {
        final int permInfoFlags = PackageManager.GET_META_DATA;
        PackageManager pm = context.getPackageManager();
        try {
            PermissionInfo permInfo = pm.getPermissionInfo(permission, permInfoFlags);
            PermissionGroupInfo group = pm.getPermissionGroupInfo(permInfo.group, permInfoFlags);
            return group.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds the list of packages that get install-time grants from a base string array plus an
     * optional operator-specific array found by name suffix. It then drops packages pregranted
     * without a disclosure UI. The result is true only when this package remains listed and is not
     * yet in DisclosureAppList.
     */
    private static boolean isDisclosureUiNeeded(Context context) {

        int creatorUserId = context.getUserId();
        String pkgName = context.getPackageName();
        Log.i(TAG, "isNeedToShowDisclosureUI : " + pkgName);

        boolean result = false;
        Resources resources = context.getResources();
        ArrayList<String> packages_disclosure = new ArrayList<String>();
        ArrayList<String> packages_pregranted_without_disclosure_ui = new ArrayList<String>();
        String[] entries = resources.getStringArray(com.lge.internal.R.array.packages_with_installtime_permissions_grant);

        for (String entry : entries) {
            // Each entry keeps only its text before the first '|'. For example, "pkg.a|x" becomes
            // "pkg.a", and an entry without '|' stays whole. The regex character class is needed
            // because a bare "|" means alternation.
            packages_disclosure.add(entry.split("[|]")[0]);
        }

        String operator = com.lge.os.Build.CA_TARGET.OPERATOR;
        int idDisclosureArrForOperator = resources.getIdentifier("packages_with_installtime_permissions_grant" + "_" + operator,
                "array", "com.lge.internal");
        // getIdentifier returns 0 when no array exists for this operator, so the operator list is
        // optional.
        if (0 < idDisclosureArrForOperator) {
            entries = resources.getStringArray(idDisclosureArrForOperator);
            for (String entry : entries) {
                packages_disclosure.add(entry.split("[|]")[0]);
            }
        }

        int idPregrantedArrForOperator = resources.getIdentifier("packages_pregranted_without_disclosure_ui" + "_" + operator,
                "array", "com.lge.internal");
        if (0 < idPregrantedArrForOperator) {
            entries = resources.getStringArray(idPregrantedArrForOperator);
            for (String entry : entries) {
                packages_pregranted_without_disclosure_ui.add(entry.split("[|]")[0]);
            }
        }

        /* remove common packages between packages_pregranted_without_disclosure_ui and packages_with_installtime_permissions_grant */
        if (!(packages_pregranted_without_disclosure_ui.isEmpty())) {
            for (String pregrantedPkgName: packages_pregranted_without_disclosure_ui) {
                packages_disclosure.remove(pregrantedPkgName);
                Log.d(TAG, "Remove packages(" + pregrantedPkgName + ") from disclosure ui");
            }
        }

        // only listed packages that are not yet in the disclosure app list need the disclosure UI
        for (String packageName : packages_disclosure) {
            if (packageName.equals(pkgName)) {
                result = !com.lge.content.pm.DisclosureAppList.isInDisclosureAppList(context, creatorUserId, pkgName);
                break;
            }
        }
        return  result;
    }

    /**
     * Uses the same filter as areMandatoryPermissionsGranted but collects every match. A null
     * provider, or a null or empty input, yields an empty array rather than null.
     */
    public static String[] getUngrantedPermissions(Context context, String[] permissions, NoticeUiProvider noticeUiProvider) {
        ArrayList<String> ungrantedPermissions = new ArrayList<>();
        if (permissions != null && permissions.length > 0) {
            for (String permission: permissions) {
                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    if (noticeUiProvider != null) {
                        boolean allow = noticeUiProvider.shouldShow(permission);
                        if (true == allow) {
                            ungrantedPermissions.add(permission);
                        }
                    }
                }
            }
        }
        String[] ungrantedPermissionArray = new String[ungrantedPermissions.size()];
        ungrantedPermissions.toArray(ungrantedPermissionArray);
        return ungrantedPermissionArray;
    }

    private static boolean isNotInDisclosureAppList(Context context) {
        int creatorUserId = context.getUserId();
        String pkgName = context.getPackageName();
        return !com.lge.content.pm.DisclosureAppList.isInDisclosureAppList(context, creatorUserId, pkgName);
    }

    /**
     * Callers without MANAGE_PERMISSIONS get the standard app-details settings screen addressed by
     * a "package:" URI. Other callers get the proxy action with the package name and
     * hideInfoButton extras. In both cases FLAG_ACTIVITY_NEW_TASK is added for non-Activity
     * contexts, because starting an activity from such a context requires a new task.
     */
    public static Intent createPermissionSettingsIntent(Context context){
        Intent intent;
        if (context.checkSelfPermission(PERMISSION_MANAGE_PERMISSIONS) != PackageManager.PERMISSION_GRANTED) {
            intent = new Intent(ANDROID_SETTINGS_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            intent = new Intent(COM_LGE_ANDROID_APP_PERMISSIONS_PROXY);
            intent.putExtra(COM_LGE_INTENT_EXTRA_PACKAGENAME, context.getPackageName());
            intent.putExtra("hideInfoButton", true);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return intent;
    }
}
