/*
 * Runs a permission notice flow for the app's own package: the static launchRequest packs the
 * requested permissions, the caller's intent, window colors and a status number into an intent,
 * and the activity turns each such intent into a PermissionRequest kept in a FIFO queue. The head
 * of the queue is the current request; processNextRequest picks a screen for it through Handler
 * messages (disclosure list, notice list, runtime permission prompt or completion), and
 * finishCurrentRequest pops the head and either finishes the activity or moves on. Once mandatory
 * permissions are granted, completeRequest resumes the caller by restarting its activity or
 * service, rebroadcasting, or calling a client binder. Permission results are replayed in onResume
 * through pendingMessage, and the whole queue is parcelled into the saved state so it survives
 * re-creation.
 */
package com.lge.support.noticeui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.content.LocalBroadcastManager;
import com.lge.internal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

public class NoticeUIActivity extends Activity {

    private static final String TAG = NoticeUIActivity.class.getSimpleName();

    /**
     * Extras of the last intent started through startWithExtras, held statically so onCreate can
     * put them back when the delivered intent has no permissions array. onCreate sets it back to
     * null after its first fresh start, so stale extras are used at most once.
     */
    private static Bundle savedExtras = null;

    /**
     * Backing list for DisclosureAdapter; the adapter keeps this same list object, so filling it
     * in loadDisclosureItems after the adapter is built still shows the rows.
     */
    private ArrayList<PermissionItem> disclosureItems = new ArrayList<PermissionItem>();
    /**
     * Backing list for NoticeAdapter, shared by reference in the same way; loadNoticeItems clears
     * and refills it each time a notice screen is set up.
     */
    private ArrayList<NoticeItem> noticeItems = new ArrayList<NoticeItem>();
    private PackageManager packageManager = null;
    private PackageInfo packageInfo = null;
    private String packageName = null;

    private TextView headerView = null;
    private TextView footerView = null;

    /**
     * Every screen change goes through this handler so it runs as a posted step after the current
     * callback returns. Message 1 completes the request (or shows the notice screen for status 3),
     * 2 handles denied permissions, 3 shows the disclosure screen and 4 shows the notice screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Status 3 is the one launchRequest leaves the calling activity running for;
                    // here it shows the notice screen instead of completing and restarting the
                    // caller.
                    if (3 == currentRequest.noticeUiStatus) {
                        showNoticeUi();
                    } else {
                        completeRequest();
                    }
                    break;
                case 2:
                    // arg1 is 1 when sent from processNextRequest, and from
                    // onRequestPermissionsResult only when the prompt returned an empty result;
                    // otherwise it is 0 and handleDeniedPermissions takes the later-pass path.
                    boolean firstTime = msg.arg1 == 1;
                    handleDeniedPermissions(firstTime);
                    // showDisclosureUi does nothing unless the current request is a disclosure
                    // request, so for ordinary requests only handleDeniedPermissions has an
                    // effect.
                    showDisclosureUi();
                    break;
                case 3:
                    showDisclosureUi();
                    break;
                case 4:
                    showNoticeUi();
                    break;
            }
        }
    };

    /**
     * A list of PermissionRequest that should be processed by this Activity, which may contain
     * old, finished or unfinished request object.
     */
    private Queue<PermissionRequest> requestQueue = new LinkedList<PermissionRequest>();

    /** The permission request to be processed at the moment */
    private PermissionRequest currentRequest = null;
    /** Indicate whether the Activity is finished intentionally */
    private boolean finished = false;
    /** Indicate request is finished while Activity still running in background */
    private boolean finishedInBackground = false;
    /**
     * Message built in onRequestPermissionsResult and sent from onResume, then cleared; a newer
     * result overwrites an unsent one, so at most one is replayed.
     */
    private Message pendingMessage = null;


    /**
     * Reads a public int field of Configuration by reflection, because the field holding the asset
     * sequence has different names across releases. It returns 0 when the field is missing or not
     * accessible, and applyWindowProperties treats 0 as an unknown sequence.
     */
    static int getAssetSeq(Configuration config, String assetSeqFieldName) {
        Log.d(TAG, "getAssetSeq with " + assetSeqFieldName);
        try {
            return Configuration.class.getField(assetSeqFieldName).getInt(config);
        } catch(NoSuchFieldException e) {
            Log.e(TAG,"NoSuchFieldException");
        } catch(IllegalAccessException e) {
            Log.e(TAG,"IllegalAccessException");
        }
        return 0;
    }

    /**
     * Builds the intent that opens the notice activity. The activity class comes from the
     * provider, so with a null provider no class is set and only the permissions extra is added.
     */
    private static Intent buildRequestIntent(Context context, String[] permissions, NoticeUiProvider uiProvider) {
        Intent intent = new Intent();
        if (uiProvider != null) {
            intent.setClass(context, uiProvider.getActivityClass());
            intent.putExtra("com.lge.app.noticeui.ui_provider", uiProvider);
        }
        // This check runs only when assertions are enabled; otherwise a null or empty array is put
        // into the extra as it is.
        assert (permissions != null && permissions.length != 0);
        intent.putExtra("com.lge.app.noticeui.permissions", permissions);
        if (!(context instanceof Activity)) {
            // if not started by an Activity, new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Prevent the UI from opening twice. Just in case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Returns a formatted settings path message only for the two known message ids; any other id
     * gives null. On P and later the id is swapped for a same-named "_param_5" variant looked up
     * by name; if that lookup finds nothing, getIdentifier yields 0, formatSettingsMessage then
     * fails to load it and returns null.
     */
    private static String getResolvedString(Context context,CharSequence label, int messageId) {
        String ret = null;
        if (messageId == R.string.disclosure_go_to_settings) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
                try {
                    messageId = context.getPackageManager()
                            .getResourcesForApplication("android")
                            .getIdentifier("disclosure_go_to_settings_param_5", "string",
                                    "com.lge");
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "android resource not found" + e);
                }
            }
            ret = formatSettingsMessage(context, label, messageId);
        }
        else if (messageId == R.string.instructions_to_go_permission) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
                try {
                    messageId = context.getPackageManager()
                            .getResourcesForApplication("android")
                            .getIdentifier("instructions_to_go_permission_param_5", "string",
                                    "com.lge");
                } catch (NameNotFoundException e) {
                    Log.e(TAG, "android resource not found" + e);
                }
            }
            ret = formatSettingsMessage(context, label, messageId);
        }
        return ret;
    }

    /**
     * Show denied dialog for permissions that cannot be granted.
     */
    static void showDeniedDialog(final Activity activity, String[] deniedPermissions, NoticeUiProvider uiProvider,
            OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, com.lge.R.style.Theme_LGE_White_Dialog_Alert);
        CharSequence title = uiProvider.getLabel(activity, deniedPermissions);
        // The message starts with the "cannot" text, followed by one bullet line per distinct
        // permission label and then the settings instructions.
        StringBuilder message = new StringBuilder(activity.getString(R.string.cannot));

        // A TreeSet sorts the labels and drops duplicates, so two denied permissions with the same
        // label produce a single bullet line.
        Set<String> ungrantedLabels = new TreeSet<String>();
        if (deniedPermissions.length > 0) {
            for (String permission : deniedPermissions) {
                // The label is cast to String, so PermissionHelper.getPermissionLabel is expected
                // to return a String here.
                ungrantedLabels.add((String) PermissionHelper.getPermissionLabel(activity, permission));
            }
            for (String permLabel : ungrantedLabels) {
                message.append("\n").append("- ").append(permLabel);
            }
        }
        // Objects.toString turns a null instruction message (for example when the settings package
        // is missing) into an empty string, so the message then ends with two blank lines instead
        // of the text "null".
        message.append("\n")
                .append("\n")
                .append(Objects.toString(getResolvedString(activity, title, R.string.instructions_to_go_permission), ""));

        builder
                .setTitle(title)
                .setMessage(message.toString())
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    // The positive button only opens the permission settings screen; the dismiss
                    // listener, if any, still runs when the dialog closes.
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(PermissionHelper.createPermissionSettingsIntent(activity));
                    }
                });
        AlertDialog alertDialog = builder.create();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        alertDialog.show();
    }

    /**
     * Starts the notice activity on behalf of a running activity. It forwards the caller's intent,
     * its URI grants, its window colors and its asset sequence, then finishes the caller unless
     * noticeUIStatus is 3. The caller must not have set its content yet; the decor view check
     * below only logs a warning and does not stop the launch.
     */
    static void launchRequest(final Activity activity, String[] permissions,
            NoticeUiProvider uiProvider, boolean isDisclosure, int noticeUIStatus) {
        if (activity.getWindow().getDecorView() != null) {
            Log.w(TAG, "Activity " + activity.getComponentName() + " already has a content view.");
            Log.w(TAG, "requestPermissionsIfNeeded() must be called before calling setContentView()");
        }

        Intent intent = buildRequestIntent(activity, permissions, uiProvider);

        // The caller's own intent travels with the request so completeRequest can restart the same
        // screen once permissions are granted.
        intent.putExtra("com.lge.app.noticeui.previous_activity_intent", activity.getIntent());
        // The caller's URI grants, data and clip data are copied so the notice activity, and later
        // the restarted caller, can still read the content the caller was given.
        copyGrantedFlags(intent, activity.getIntent());
        // FORWARD_RESULT hands the caller's result target to the notice activity, which matters
        // because the caller is finished just below and cannot return a result itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        TypedArray attrArray = activity.getWindow().getWindowStyle();
        // 35: status bar color, 46: light status bar of the window style
        int statusColor = attrArray.getColor(35,
                activity.getWindow().getStatusBarColor());
        // The status bar color falls back to the window's current status bar color when the style
        // does not define one; the same value is also used as the title bar color.
        intent.putExtra("com.lge.app.noticeui.statusbar_color", statusColor);
        intent.putExtra("com.lge.app.noticeui.light_statusbar_color",
                attrArray.getBoolean(46, false));

        // setup titlebar color
        intent.putExtra("com.lge.app.noticeui.titlebar_color", statusColor);

        // The asset sequence is only recorded from N onward; applyWindowProperties compares it
        // with the current one to detect a theme change that happened while the request was
        // pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration config = activity.getApplicationContext().getResources().getConfiguration();
            if (config != null) {
                // the field name differs between releases
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    Log.d(TAG, "Current assetSeq is (" + Build.VERSION.SDK_INT + ") "
                            + getAssetSeq(config, "assetSeq"));
                    intent.putExtra("com.lge.app.noticeui.asset_seq", getAssetSeq(config, "assetSeq"));
                } else {
                    Log.d(TAG, "Current assetSeq is (" + Build.VERSION.SDK_INT + ") "
                            + getAssetSeq(config, "assetsSeq"));
                    intent.putExtra("com.lge.app.noticeui.asset_seq", getAssetSeq(config, "assetsSeq"));
                }
            }
        }

        intent.putExtra("com.lge.app.noticeui.full_screen", true);
        intent.putExtra("com.lge.app.noticeui.disclosure_ui", isDisclosure);
        intent.putExtra("com.lge.app.noticeui.notice_ui_status", noticeUIStatus);

        Log.d(TAG, "Launched for activity: " + activity.getComponentName());

        try {
            // startWithExtras keeps a copy of the extras in savedExtras before starting, so
            // onCreate can use them if the delivered intent lacks the permissions array.
            startWithExtras(activity, intent);
        } catch (SecurityException e) {
            /* Retry without the URI grant flags when the URI permission is gone. */
            if (e.getMessage().contains("does not have permission to uri")
                    || e.getMessage().contains("does not have permission to content")) {
                // Removing all four grant flags lets the start go through without the URI
                // permission; the retry is made once, and a second SecurityException leaves this
                // method uncaught.
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                startWithExtras(activity, intent);
            } else {
                Log.e(TAG, "Cannot start activity using " + intent, e);
                return;
            }
        }
        // With status 3 the caller stays alive underneath; with any other status it is finished
        // and later restarted by completeRequest from the saved intent.
        if (3 != noticeUIStatus) {
            activity.finish();
        }
    }

    /* Keep the extras so that onCreate can restore them. */
    private static void startWithExtras(Context context, Intent intent) {
        // The extras are stored before startActivity, so they are already set when the new
        // activity's onCreate runs.
        savedExtras = intent.getExtras();
        context.startActivity(intent);
    }

    /**
     * Copies grant URI access permissions, data and clip data from source to target.
     */
    private static void copyGrantedFlags(Intent target, Intent source) {
        // Only the four URI grant bits are taken from the source flags. For example, a source
        // carrying READ_URI_PERMISSION together with NEW_TASK adds only READ_URI_PERMISSION to the
        // target.
        target.addFlags(source.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

        Uri data = source.getData();
        if (data != null) {
            target.setData(data);
        }

        ClipData clipData = source.getClipData();
        if (clipData != null) {
            target.setClipData(clipData);
        }
    }

    /**
     * Below UI release 4 the row text is forced to 15sp; from release 4 onward the layout's own
     * size is kept.
     */
    private void adjustTextSize(TextView tv) {
        if (com.lge.os.Build.LGUI_VERSION.RELEASE < 4) {
            tv.setTextSize(15.0f);
        }
    }

    /**
     * Decides what to show when mandatory permissions are still missing. With status 0 it picks
     * either the full-screen prompt or a transparent dialog window that reopens the system prompt
     * or shows the denied dialog; any other status shows the notice screen.
     */
    private void handleDeniedPermissions(boolean firstTime) {
        Log.d(TAG, "Some permissions not granted. firstTime=" + firstTime);
        assert (!PermissionHelper.areMandatoryPermissionsGranted(this, currentRequest.permissions,
                currentRequest.uiProvider));
        if(0 == currentRequest.noticeUiStatus) {
            // needsFullScreen is also true whenever more than one request is queued, so queued
            // requests always get the full-screen screen.
            if (needsFullScreen()) {
                setupFullScreenUi();
            } else {
                Log.d(TAG, "Make transparent UI");
                // On a later pass the current request is finished first; the dialog window is set
                // up only on the first pass or when finishCurrentRequest returned false, meaning
                // the activity was neither finished nor moved to another request.
                if (firstTime || !finishCurrentRequest()) {
                    setupDialogWindow();
                    // When no permission is force-denied, the system prompt can still be shown;
                    // otherwise the denied dialog points to settings, and closing it finishes the
                    // request.
                    if (!PermissionHelper.hasForceDeniedPermission(this, currentRequest.permissions)) {
                        requestMissingPermissions();
                    } else {
                        showDeniedDialog(this, currentRequest.remainingPermissions, currentRequest.uiProvider,
                                new OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        finishCurrentRequest();
                                    }
                                });
                    }
                }
            }
        } else {
            showNoticeUi();
        }
    }

    /**
     * True when the permission is in the current request's own list; checkMandatoryGranted uses it
     * to ignore results for permissions this request did not ask for.
     */
    private boolean isRequestedPermission(String permission) {
        return Arrays.asList(getRequestedPermissions()).contains(permission);
    }

    /**
     * Returns true as soon as one permission is one the provider wants shown. A null or empty
     * array, or a null provider, gives false.
     */
    private boolean hasMandatoryPermission(String[] permissions, NoticeUiProvider uiProvider) {
        if(permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if(uiProvider!=null) {
                    if (true == uiProvider.shouldShow(permission)) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }
    /**
     * Returns false when a permission of the current request that the provider wants shown was not
     * granted, and true otherwise. For example, permissions [CAMERA, LOCATION] with results
     * [GRANTED, DENIED] give true if the provider does not show LOCATION and false if it does. An
     * empty array, as in an interrupted prompt, gives false.
     */
    private boolean checkMandatoryGranted(String[] permissions, int[] grantResults, NoticeUiProvider uiProvider) {
        if(permissions.length != 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && isRequestedPermission(permissions[i])
                        && true == uiProvider.shouldShow(permissions[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * Fills the message with five names read from the settings app's resources, in this order:
     * settings label, app and notification dashboard title, application info label, the given
     * label, and permissions label. A missing package or resource, including a zero message id, is
     * logged and gives null.
     */
    private static String formatSettingsMessage(Context context, CharSequence label, int messageId) {

        String ret = null;
        try {
            // use setting resources
            Resources settingsResources = context.getPackageManager().getResourcesForApplication("com.android.settings");

            ret = context.getString(messageId,
                    settingsResources.getString(settingsResources.getIdentifier("settings_label", "string",
                            "com.android.settings")),
                    settingsResources.getString(settingsResources.getIdentifier(
                            "lge_app_and_notification_dashboard_title", "string",
                            "com.android.settings")),
                    settingsResources.getString(settingsResources.getIdentifier(
                            "application_info_label", "string",
                            "com.android.settings")),
                    label,
                    settingsResources.getString(settingsResources.getIdentifier(
                            "permissions_label", "string",
                            "com.android.settings")));
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "Settings Package not found." + nnfe);
        } catch (Resources.NotFoundException nfe) {
            Log.e(TAG, "Resource not found : string name = lge_app_and_notification_dashboard_title" +
                    " or application_info_label", nfe);
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to get resources");
        }

        return ret;
    }
    /**
     * Builds the notice screen. When no permission is force-denied it shows the notice list with
     * either an accept button or, when readOnly, a settings button; otherwise it shows the
     * no-permission layout with the ungranted permission labels and a settings button.
     */
    private void setupNoticeView(final boolean readOnly) {
        if(!PermissionHelper.hasForceDeniedPermission(this, currentRequest.permissions)) {
            setContentView(AppResources.LayoutResources.noticeui_activity);
            applyWindowProperties();
            setTitle(getString(AppResources.StringResources.kcc_policy_app_permission));

            ListView listView = findViewById(AppResources.IdResources.permissions_listview);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listView.setDivider(null);
            listView.setFocusable(false);

            // The adapter is created while noticeItems may still hold old rows; loadNoticeItems
            // refills the same list before setAdapter, so the list shows the new rows.
            NoticeAdapter noticeAdapter = new NoticeAdapter(this, AppResources.LayoutResources.notices_item, noticeItems);

            Button settingsButton = findViewById(AppResources.IdResources.button_settings);
            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startActivity(PermissionHelper.createPermissionSettingsIntent(NoticeUIActivity.this));
                    // Opening settings from the notice screen also finishes the activity without
                    // popping the queue.
                    NoticeUIActivity.this.finish();
                }
            });

            Button acceptButton = findViewById(AppResources.IdResources.button_accept);
            acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    /*****************************************
                     * received and handled multiple request.
                     *****************************************/
                    if (null == currentRequest) {
                        Log.e(TAG, "Ignore multiple finishing");
                    } else {
                        // Accepting a disclosure request, or one with status 1, records the
                        // package in the disclosure app list for the current user.
                        if(currentRequest.disclosure ||
                                1 == currentRequest.noticeUiStatus) {
                            com.lge.content.pm.DisclosureAppList.setDisclosureAppList(NoticeUIActivity.this, getUserId(), packageName, true);
                        }
                        // Resetting the status to 0 makes later onResume passes take the case 0
                        // path (complete when granted) instead of showing the notice screen again.
                        currentRequest.noticeUiStatus = 0;

                        if(readOnly) {
                            finish();
                        } else {
                            // A non-disclosure request that has at least one permission the
                            // provider wants shown goes on to the system prompt; otherwise the
                            // request completes at once.
                            if(!currentRequest.disclosure && hasMandatoryPermission(currentRequest.permissions, currentRequest.uiProvider)) {
                                requestMissingPermissions();
                            } else {
                                completeRequest();
                            }
                        }
                    }
                }
            });

            // In read-only mode the accept button is hidden and home-up navigates back; in accept
            // mode the settings button is hidden and home-up is off.
            if(readOnly) {
                acceptButton.setVisibility(View.GONE);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                settingsButton.setVisibility(View.GONE);
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }

            loadNoticeItems();

            listView.setAdapter(noticeAdapter);

            if(readOnly) {
                acceptButton.setVisibility(View.GONE);
                Log.i(TAG, "Request focus for settings : " + settingsButton.requestFocus());
            } else {
                settingsButton.setVisibility(View.GONE);
                Log.i(TAG, "Request focus for accept : " + acceptButton.requestFocus());
            }
            Log.i(TAG, "Notice UI for package " + packageName + " is started.");

        } else {
            // Force-denied branch: the system prompt can no longer be shown for some permission,
            // so the screen lists the missing permissions and offers only the settings shortcut.
            setContentView(R.layout.activity_no_permission);
            applyWindowProperties();

            StringBuilder reason = new StringBuilder();

            ImageView appIcon = findViewById(R.id.activity_no_permission_appicon);
            appIcon.setImageDrawable(currentRequest.uiProvider.getIcon(this));

            TextView noPermissionMessageView = findViewById(R.id.activity_no_permission_message);
            Button settingsButton = findViewById(R.id.activity_no_permission_button);

            CharSequence label = currentRequest.uiProvider.getLabel(this, currentRequest.permissions);
            reason.append(getString(R.string.allow_app_to, label));

            // Labels are sorted and deduplicated by the TreeSet, and a permission whose label
            // lookup throws IllegalArgumentException is skipped.
            Set<String> ungrantedLabels = new TreeSet<String>();
            if (currentRequest.remainingPermissions.length > 0) {
                for (String permission : currentRequest.remainingPermissions) {
                    try {
                        ungrantedLabels.add((String) PermissionHelper.getPermissionLabel(this,
                                permission));
                    } catch( IllegalArgumentException e) {
                        continue;
                    }
                }
            }
            for (String permLabel : ungrantedLabels) {
                reason.append("\n").append(getString(R.string.bullet) + " ").append(permLabel);
            }
            noPermissionMessageView.setText(reason.toString());

            TextView noPermissionSubMessageView =
                    findViewById(R.id.activity_no_permission_sub_message);
            noPermissionSubMessageView.setText(
                    getResolvedString(this, label, R.string.instructions_to_go_permission));
            noPermissionSubMessageView.setVisibility(View.VISIBLE);

            settingsButton.setText(R.string.settings);
            settingsButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startActivity(PermissionHelper.createPermissionSettingsIntent(NoticeUIActivity.this));
                }
            });
            Log.i(TAG, "No permission NoticeUI for package " + packageName + " is started.");
        }
    }
    /**
     * Chooses the next screen for the queue head without removing it; the head is only removed by
     * finishCurrentRequest. Returns false whenever a request is found, and the result of
     * finishCurrentRequest when the queue is empty.
     */
    private boolean processNextRequest() {
        boolean ret = false;
        currentRequest = requestQueue.peek();
        if (currentRequest != null) {
            Log.d(TAG, "Handle next request. Request=" + currentRequest);
            currentRequest.dumpState();
            // Order of checks: a disclosure request first, then status 1, then missing mandatory
            // permissions, and only then the already-granted case.
            if (currentRequest.disclosure) {
                handler.sendMessage(handler.obtainMessage(3));
            } else if (1 == currentRequest.noticeUiStatus) {
                handler.sendMessage(handler.obtainMessage(4));
            } else if (!PermissionHelper.areMandatoryPermissionsGranted(this,
                    currentRequest.permissions, currentRequest.uiProvider)) {
                // The ungranted list is recomputed here because permissions may have changed in
                // settings since the request was built.
                currentRequest.remainingPermissions = PermissionHelper.getUngrantedPermissions(
                        this, currentRequest.permissions, currentRequest.uiProvider);
                // arg1 = 1 marks this as the first pass, so handleDeniedPermissions opens the
                // prompt or dialog instead of finishing the request.
                Message msg = handler.obtainMessage(
                        2,
                        1,
                        0);
                handler.sendMessage(msg);
            } else { // already permission granted
                Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
            }
        } else { // no more request
            Log.d(TAG, "No remaining request. Finishing.");
            ret = finishCurrentRequest();
        }
        return ret;
    }

    /**
     * Resumes what the caller was doing. Exactly one target is used, in this order: caller
     * activity, caller service, local broadcast, widget update broadcast, client binder. Activity
     * and service targets are restarted only when they resolve to this package. The request is
     * finished afterwards in every case.
     */
    private void completeRequest() {
        Log.d(TAG, "All permissions granted");
        assert (PermissionHelper.areMandatoryPermissionsGranted(this, currentRequest.permissions,
                currentRequest.uiProvider));
        if (null != currentRequest.previousActivityIntent
                && !resolvesToOwnActivity(currentRequest.previousActivityIntent)) {
            Log.e(TAG, "Previous activity does not belong to " + packageName + ". Not re-started.");
        } else if (null != currentRequest.previousActivityIntent) {
            Intent startIntent = new Intent(currentRequest.previousActivityIntent);
            // NO_ANIMATION hides the switch back, FORWARD_RESULT passes on the result target, and
            // NEW_TASK is cleared so the caller is restarted in this activity's task.
            startIntent.setFlags((startIntent.getFlags()
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_FORWARD_RESULT) & ~Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(startIntent);
            } catch (SecurityException e) {
                /* Retry without the URI grant flags when the URI permission is gone. */
                if (e.getMessage().contains("does not have permission to uri")
                        || e.getMessage().contains("does not have permission to content")) {
                    // Same retry as in launchRequest: the grant flags are dropped and the start is
                    // tried once more, with a second SecurityException not caught.
                    startIntent.setFlags(startIntent.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    startActivity(startIntent);
                } else {
                    Log.e(TAG, "Cannot re-start " + startIntent, e);
                }
            }
        } else if (null != currentRequest.previousServiceIntent) {
            if (resolvesToOwnService(currentRequest.previousServiceIntent)) {
                startService(currentRequest.previousServiceIntent);
            } else {
                Log.e(TAG, "Previous service does not belong to " + packageName + ". Not re-started.");
            }
        } else if (null != currentRequest.previousBroadcastIntent) {
            // The stored broadcast is resent through the local broadcast manager, so only
            // receivers in this process see it.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    currentRequest.previousBroadcastIntent);
        } else if (null != currentRequest.widgetUpdateIntent) {
            // The widget update intent is sent as a normal system broadcast, not a local one.
            sendBroadcast(currentRequest.widgetUpdateIntent);
            Log.d(TAG, "update widget broadcast");
        } else if (null != currentRequest.clientBinder) {
            try {
                // The client's onShow callback reports that mandatory permissions are granted; a
                // remote failure is only logged.
                currentRequest.clientBinder.onShow();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to notify client application "+
                        "that all permissions are granted.", e);
            }
        }
        finishCurrentRequest();
    }

    /**
     * Null when no activity resolves, so an intent that resolves to nothing is treated as not
     * belonging to this package.
     */
    private boolean resolvesToOwnActivity(Intent intent) {
        ComponentName component = intent.resolveActivity(packageManager);
        return component != null && packageName.equals(component.getPackageName());
    }

    /**
     * resolveService with flags 0 returns the best match; a null result or a match in another
     * package both give false.
     */
    private boolean resolvesToOwnService(Intent intent) {
        ResolveInfo info = packageManager.resolveService(intent, 0);
        return info != null && info.serviceInfo != null
                && packageName.equals(info.serviceInfo.packageName);
    }

    /**
     * Acts only on a disclosure request: status 0 shows the disclosure list, any other status
     * shows the notice screen. A null current request means the request was already finished.
     */
    private void showDisclosureUi() {
        Log.d(TAG, "Show Disclosure UI Screen!");
        /*****************************************
         * received and handled multiple request.
         *****************************************/
        if (null == currentRequest) {
            Log.e(TAG, "Ignore multiple finishing");
        } else if(currentRequest.disclosure) {

            if(0 == currentRequest.noticeUiStatus) {
                setupDisclosureView();
            } else {
                showNoticeUi();
            }
        }
    }

    /**
     * Builds the disclosure screen: a list of core permission groups with a header text and a
     * settings-path footer, an accept button that records the package in the disclosure app list
     * and completes the request, and a settings button that leaves the activity open.
     */
    private void setupDisclosureView() {
        setContentView(R.layout.disclosure_activity);
        applyWindowProperties();

        ListView listView = findViewById(R.id.permissions_listview);
        DisclosureAdapter permissionItemAdapter =
                new DisclosureAdapter(this, R.layout.permissions_item, disclosureItems);
        listView.setDivider(null);

        headerView = new TextView(this);
        float textSize = 15.0f;
        int bottomValue = 18;
        // From UI release 4 the size comes from a dimension string such as "16.0sp":
        // split("sp")[0] gives "16.0", parsed to 16.0f. Below release 4 the 15sp default is kept.
        if(com.lge.os.Build.LGUI_VERSION.RELEASE >= 4) {
            Resources resources = this.getResources();
            String textSizeDimen = resources.getString(com.lge.R.dimen.type_d03_sp);

            String value = textSizeDimen.split("sp")[0];
            textSize = Float.parseFloat(value);
        }

        // From UI release 5 the gap between header, list and footer shrinks from 18dp to 10dp.
        if(com.lge.os.Build.LGUI_VERSION.RELEASE >= 5) {
            bottomValue = 10;
        }

        headerView.setTextSize(textSize);
        // Header padding is 24dp on top and bottomValue dp below, converted to pixels with the
        // display density.
        headerView.setPadding(0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24,
                getResources().getDisplayMetrics()),
                0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bottomValue,
                        getResources().getDisplayMetrics()));
        headerView.setIncludeFontPadding(false);
        listView.addHeaderView(headerView);

        footerView = new TextView(this);
        footerView.setTextSize(textSize);
        footerView.setPadding(0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bottomValue,
                getResources().getDisplayMetrics()),
                0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,
                        getResources().getDisplayMetrics()));
        footerView.setIncludeFontPadding(false);
        listView.addFooterView(footerView);

        Button settingsButton = findViewById(AppResources.IdResources.button_settings);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(PermissionHelper.createPermissionSettingsIntent(NoticeUIActivity.this));
            }
        });

        Button acceptButton = findViewById(AppResources.IdResources.button_accept);
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "User has accepted permissions for package " + packageName + ".");
                com.lge.content.pm.DisclosureAppList.setDisclosureAppList(NoticeUIActivity.this, getUserId(), packageName, true);
                completeRequest();
            }
        });

        // Items are loaded after the header and footer exist, because loadDisclosureItems writes
        // their texts.
        loadDisclosureItems();

        listView.setAdapter(permissionItemAdapter);

        Log.i(TAG, "Disclosure UI for package " + packageName + " is started.");
    }

    /**
     * Statuses 1 and 2 give the accept screen; every other status, for example 0 or 3, gives the
     * read-only screen with only the settings button.
     */
    private void showNoticeUi() {
        Log.d(TAG, "Show Notice UI Screen!");
        if (1 != currentRequest.noticeUiStatus &&
            2 != currentRequest.noticeUiStatus) {
            setupNoticeView(true);
        } else {
            setupNoticeView(false);
        }
    }


    /**
     * Sends onHide to the client binder only when mandatory permissions are still missing;
     * requests without a client binder send nothing.
     */
    private void notifyClientDenied() {
        if (currentRequest != null && !PermissionHelper.areMandatoryPermissionsGranted(this, currentRequest.permissions,
                currentRequest.uiProvider)) {
            if(currentRequest != null){
                if (null != currentRequest.clientBinder) {
                    try {
                        currentRequest.clientBinder.onHide();
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed to notify client application "+
                                "that some permissions are not granted.", e);
                    }
                }
            }
        }
    }

    private String[] getRequestedPermissions() {
        return currentRequest.permissions;
    }

    /**
     * Shows the system permission prompt for the current request's permissions that are ungranted
     * and that the provider wants shown. If none are left it completes the request at once. A null
     * provider excludes every permission and so leads to completion.
     */
    private void requestMissingPermissions() {
        if (currentRequest == null) {
            Log.w(TAG, "mCur is null. Is task pinned?? Do nothing.");
            return;
        }

        /* If a request is in progress, do nothing. */
        if (currentRequest.requesting) {
            Log.d(TAG, "requestPermissions() ignored during permission request process.");
        } else {
            ArrayList<String> unsatisfiedPermissions = new ArrayList<String>();
            for (String permission : getRequestedPermissions()) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
                        currentRequest.uiProvider != null ) {
                    if (true == currentRequest.uiProvider.shouldShow(permission)) {
                        unsatisfiedPermissions.add(permission);
                        Log.d(TAG, "Mandatory Permission " + permission + " unsatisfied. Adding.");
                    }
                }
            }

            if(unsatisfiedPermissions.size() == 0){
                Log.d(TAG, "unsatisfiedPermissions size 0");
                completeRequest();
            } else {
                Log.d(TAG, "Open GrantPermissions dialog.");
                String[] unsatisfiedPermissionsForRequest =
                        unsatisfiedPermissions.toArray(new String[unsatisfiedPermissions.size()]);
                // requesting is set after the call so onResume passes during the prompt do not
                // open a second prompt; onRequestPermissionsResult clears it.
                requestPermissions(unsatisfiedPermissionsForRequest, 1);
                currentRequest.requesting = true;
            }
        }
    }

    /**
     * Full screen is used when it is requested or when more than one request is queued.
     */
    private boolean needsFullScreen() {
        // The queue size includes the current head, so a second queued request is enough to force
        // full screen.
        return (currentRequest.fullScreen || requestQueue.size() > 1);
    }

    /**
     * Full-screen version of the denied handling: with no force-denied permission it hides the
     * screen's views and opens the system prompt; otherwise it shows the missing permission labels
     * and a settings button.
     */
    private void setupFullScreenUi() {
        Log.d(TAG, "Setup full screen ui");
        setContentView(R.layout.activity_no_permission);

        ImageView appIcon = findViewById(R.id.activity_no_permission_appicon);
        appIcon.setImageDrawable(currentRequest.uiProvider.getIcon(this));

        TextView noPermissionMessageView = findViewById(R.id.activity_no_permission_message);
        Button settingsButton = findViewById(R.id.activity_no_permission_button);

        // full prompt when all denied.
        CharSequence label = currentRequest.uiProvider.getLabel(this, currentRequest.permissions);
        // The divider lookup sits in a try so that a NoSuchFieldError, raised when the resource
        // class lacks that id field, only skips hiding the divider.
        try{
            ImageView divider = findViewById(R.id.activity_no_permission_divider);
            if (!PermissionHelper.hasForceDeniedPermission(this, currentRequest.permissions)) {
                divider.setVisibility(View.GONE);
            }
        } catch(NoSuchFieldError e) {
        }

        if (!PermissionHelper.hasForceDeniedPermission(this, currentRequest.permissions)) {
            appIcon.setVisibility(View.GONE);
            noPermissionMessageView.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            requestMissingPermissions();
        } else {
            StringBuilder reason = new StringBuilder();
            reason.append(getString(R.string.allow_app_to, label));

            Set<String> ungrantedLabels = new TreeSet<String>();
            if (currentRequest.remainingPermissions.length > 0) {
                for (String permission : currentRequest.remainingPermissions) {
                    try{
                        ungrantedLabels.add((String) PermissionHelper.getPermissionLabel(this, permission));
                    } catch( IllegalArgumentException e) {
                        continue;
                    }
                }
            }
            for (String permLabel : ungrantedLabels) {
                reason.append("\n").append(getString(R.string.bullet) + " ").append(permLabel);
            }
            noPermissionMessageView.setText(reason.toString());

            TextView noPermissionSubMessageView = findViewById(R.id.activity_no_permission_sub_message);
            noPermissionSubMessageView.setText(getResolvedString(this, label, R.string.instructions_to_go_permission));
            noPermissionSubMessageView.setVisibility(View.VISIBLE);

            settingsButton.setText(R.string.settings);
            settingsButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startActivity(PermissionHelper.createPermissionSettingsIntent(NoticeUIActivity.this));
                }
            });
        }
        // Window properties are applied after the content is set, so the full-screen window
        // overrides any dialog settings made earlier.
        applyWindowProperties();
        assert (!getWindow().isFloating());
    }

    /**
     * Makes the window full screen and opaque with the theme background, then applies the caller's
     * title bar and status bar colors. The colors are skipped when the saved asset sequence shows
     * the theme changed after the launch.
     */
    private void applyWindowProperties() {
        getWindow().setBackgroundDrawable(new ColorDrawable(getThemeBackgroundColor(this)));
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wlp);

        // Laying out in screen and inset by decor lets the content sit under the status bar area,
        // and clearing the translucent status flag undoes what setupDialogWindow sets.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        /* Make this activity opaque. */
        convertFromTranslucent();

        /* Skip the caller's colors when the theme changed since the request was made. */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A missing extra reads as 0, which counts as unknown and never skips the colors.
            int savedAssetSeq = getIntent().getIntExtra("com.lge.app.noticeui.asset_seq", 0);
            Configuration config = getResources().getConfiguration();
            int curAssetSeq = 0;
            if (config != null) {
                // the field name differs between releases
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    curAssetSeq = getAssetSeq(config, "assetSeq");
                } else {
                    curAssetSeq = getAssetSeq(config, "assetsSeq");
                }
            }
            // Example: saved 5 and current 6 means the theme changed after the launch, so the
            // caller's colors would be stale and none are applied; saved 6 and current 6 applies
            // them.
            if (savedAssetSeq > 0 && savedAssetSeq < curAssetSeq) {
                Log.d(TAG, "setupFullScreenWindowsProperties notifyed theme changed. " + savedAssetSeq + " -> "
                        + curAssetSeq);
                return;
            }
        }
        // setup titlebar
        int titlebarColor = getIntent().getIntExtra("com.lge.app.noticeui.titlebar_color", 0);
        // 0 and plain white are treated as "no color", leaving the action bar's own background.
        if (0 != titlebarColor && Color.WHITE != titlebarColor) {
            ActionBar titleBar = getActionBar();
            if (titleBar != null) {
                titleBar.setBackgroundDrawable(new ColorDrawable(titlebarColor));
            }
        }

        // setup statusbar
        int statusColor = getIntent().getIntExtra("com.lge.app.noticeui.statusbar_color", titlebarColor);
        // A status color that is not fully opaque falls back to the title bar color. For example
        // 0x80FF0000 has alpha 128, so the title bar color is used; 0xFFFF0000 has alpha 255 and
        // is kept.
        statusColor = (Color.alpha(statusColor) >= 255) ? statusColor : titlebarColor;
        if (0 != statusColor && Color.WHITE != statusColor) {
            getWindow().setStatusBarColor(statusColor);
        }
        // use light status bar icons when requested
        if(true == getIntent().getBooleanExtra("com.lge.app.noticeui.light_statusbar_color", false)){
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Turns the window into a transparent, content-sized dialog behind which the previous screen
     * stays visible: orientation follows the activity behind and the action bar is hidden.
     */
    private void setupDialogWindow() {
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.hide();
        }
        getWindow().setTitle("");
    }

    /**
     * A zero-size window centered with the background dimmed to 0.8; onResume uses it in lock task
     * mode when the request finished while the activity was in the background.
     */
    private void setupCenteredDialog() {
        setupDialogWindow();
        getWindow().setLayout(0, 0);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.8f;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Pops the queue head and decides what comes next. An empty queue finishes the activity and
     * returns true. If the popped request was for a service, broadcast, widget or client binder,
     * the next request is processed and its result is returned. After an activity request it
     * returns false, and onResume picks up the next request because the current one no longer
     * equals the head.
     */
    private boolean finishCurrentRequest() {
        Log.d(TAG, "Finish current request");
        // Called before the poll, because notifyClientDenied works on currentRequest, which still
        // points at the popped request afterwards.
        notifyClientDenied();
        requestQueue.poll();
        boolean ret = true;
        if (requestQueue.isEmpty()) {
            Log.d(TAG, "Really finish");
            finish();
            requestQueue.clear();
            currentRequest = null;
            finished = true;

            // No transition animation when finishing.
            overridePendingTransition(0, 0);

        } else if (currentRequest.previousServiceIntent != null ||
                currentRequest.previousBroadcastIntent != null ||
                currentRequest.widgetUpdateIntent != null ||
                currentRequest.clientBinder != null) {
            ret = processNextRequest();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Fills noticeItems with a header row, then rows for dangerous permission groups: first the
     * ones the provider wants shown under the required subtitle, then the rest under the
     * permissions subtitle. Each group appears once, with the subtitle of the first permission of
     * that group in the array.
     */
    private void loadNoticeItems() {
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (NameNotFoundException nnfe) {
            Log.w(TAG, "Package not found." + nnfe);
        }

        if (packageInfo == null) {
            Log.w(TAG, "mPackageInfo is null");
        } else {
            noticeItems.clear();

            // Get all permission list.
            String[] permissions = packageInfo.requestedPermissions;
            CharSequence appName = packageInfo.applicationInfo.loadLabel(packageManager);
            Drawable icon = currentRequest.uiProvider.getIcon(this);

            // add header item
            if(1 == currentRequest.noticeUiStatus ||
                    2 == currentRequest.noticeUiStatus) {
                noticeItems.add(new NoticeItem(icon, getString(AppResources.StringResources.kcc_policy_guide_text1, appName),
                        null));
            } else {
                noticeItems.add(new NoticeItem(icon, getString(AppResources.StringResources.kcc_policy_guide_text2, appName),
                        null));
            }

            // A disclosure request lists the core permission array named after the package, for
            // example "com.example.app" gives "core_permissions_of_com_example_app"; if no such
            // array exists the list keeps only the header. All other requests list their own
            // permissions.
            if(currentRequest.disclosure){
                String coreArrayName = "core_permissions_of_" + packageName.replace(".", "_");

                Resources systemResources = Resources.getSystem();
                int id = systemResources.getIdentifier(coreArrayName, "array", "com.lge.internal");
                if (id == 0) {
                    return;
                }
                ArrayList<String> coreList = new ArrayList<String>();
                Collections.addAll(coreList, systemResources.getStringArray(id));
                permissions = new String[coreList.size()];
                coreList.toArray(permissions);
            }else if(1 == currentRequest.noticeUiStatus ){
                permissions = currentRequest.permissions;
            }else if(2 == currentRequest.noticeUiStatus){
                permissions = currentRequest.permissions;
            }else {
                permissions = currentRequest.permissions;
            }

            // show requested required permission groups.
            if (permissions != null && permissions.length > 0) {
                ArrayList<CharSequence> addedPermissionGroup = new ArrayList<CharSequence>();
                boolean subtitleAdded = false;
                for (String perm : permissions) {

                    CharSequence label = null;
                    Drawable groupIcon = null;
                    try {
                        PermissionInfo pi = packageManager.getPermissionInfo(perm,
                                PackageManager.GET_META_DATA);
                        // The mask test keeps permissions whose protection level includes the
                        // dangerous bit; others leave label null and add no row.
                        if (PermissionInfo.PROTECTION_DANGEROUS == (pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS)) {
                            PermissionGroupInfo pgi = packageManager.getPermissionGroupInfo(
                                    pi.group, PackageManager.GET_META_DATA);
                            label = pgi.loadLabel(packageManager);
                            groupIcon = packageManager.getDrawable("android", pgi.icon, null);

                            // The group icon is tinted with the theme's primary text color, using
                            // SRC_ATOP so only its opaque pixels change color.
                            TypedArray styledattr = getTheme().obtainStyledAttributes(
                                    new int[] { android.R.attr.textColorPrimary });
                            int defaultTextColor = styledattr.getColor(0, 0);
                            styledattr.recycle();
                            groupIcon.setTint(defaultTextColor);
                            groupIcon.setTintMode(PorterDuff.Mode.SRC_ATOP);
                        }
                    } catch (NameNotFoundException nnfe) {
                        // An unknown permission or group stops loading at once, leaving only the
                        // rows added so far.
                        Log.w(TAG, "Package not found." + nnfe);
                        return;
                    }

                    if (label != null && !addedPermissionGroup.contains(label)) {
                        addedPermissionGroup.add(label);
                        CharSequence message = currentRequest.uiProvider.getSubtitle(this, perm);
                        if (message == null) {
                            // Each listed group needs a subtitle from the provider; a null one
                            // throws and stops the screen from being built.
                            throw new RuntimeException("App should returns a notice messages.");
                        }
                        NoticeItem item = new NoticeItem(groupIcon, label.toString(), message.toString());
                        if(true == currentRequest.uiProvider.shouldShow(perm)) {
                            // The subtitle row is added once, just before the first required group
                            // row; a pass with no required group adds no subtitle.
                            if (!subtitleAdded) {
                                noticeItems.add(new NoticeItem(null, null, getString(
                                        AppResources.StringResources.kcc_policy_required)));
                                subtitleAdded = true;
                            }
                            noticeItems.add(item);
                        }
                    }
                }
            }
            // show non-required permission groups.
            if (permissions != null && permissions.length > 0) {
                ArrayList<CharSequence> addedPermissionGroup = new ArrayList<CharSequence>();
                boolean subtitleAdded = false;
                for (String perm : permissions) {

                    CharSequence label = null;
                    Drawable groupIcon = null;
                    try {
                        PermissionInfo pi = packageManager.getPermissionInfo(perm,
                                PackageManager.GET_META_DATA);
                        if (PermissionInfo.PROTECTION_DANGEROUS == (pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS)) {
                            PermissionGroupInfo pgi = packageManager.getPermissionGroupInfo(
                                    pi.group, PackageManager.GET_META_DATA);
                            label = pgi.loadLabel(packageManager);
                            groupIcon = packageManager.getDrawable("android", pgi.icon, null);

                            TypedArray styledattr = getTheme().obtainStyledAttributes(
                                    new int[] { android.R.attr.textColorPrimary });
                            int defaultTextColor = styledattr.getColor(0, 0);
                            styledattr.recycle();
                            groupIcon.setTint(defaultTextColor);
                            groupIcon.setTintMode(PorterDuff.Mode.SRC_ATOP);
                        }
                    } catch (NameNotFoundException nnfe) {
                        Log.w(TAG, "Package not found." + nnfe);
                        return;
                    }

                    if (label != null && !addedPermissionGroup.contains(label)) {
                        addedPermissionGroup.add(label);
                        CharSequence message = currentRequest.uiProvider.getSubtitle(this, perm);
                        if (message == null) {
                            throw new RuntimeException("App should returns a notice messages.");
                        }
                        NoticeItem item = new NoticeItem(groupIcon, label.toString(), message.toString());
                        if(!currentRequest.uiProvider.shouldShow(perm)) {
                            if (!subtitleAdded) {
                                noticeItems.add(new NoticeItem(null, null, getString(
                                        AppResources.StringResources.kcc_policy_permissions)));
                                subtitleAdded = true;
                            }
                            noticeItems.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills disclosureItems with the dangerous permission groups that the package both requests
     * and lists in its core permission array, in the package's request order and once per group
     * label. It also sets the title, the header text and, when it resolves, the footer settings
     * message.
     */
    private void loadDisclosureItems() {
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (NameNotFoundException nnfe) {
        }
        String[] permissions = packageInfo.requestedPermissions;
        CharSequence appName = packageInfo.applicationInfo.loadLabel(packageManager);
        setTitle(appName);
        headerView.setText(getString(AppResources.StringResources.disclosure_description, appName));

        CharSequence message = getResolvedString(this, appName, R.string.disclosure_go_to_settings);
        if (message != null) {
            footerView.setText(message);
        }

        String coreArrayName = "core_permissions_of_" + packageName.replace(".", "_");

        Resources systemResources = Resources.getSystem();
        int id = systemResources.getIdentifier(coreArrayName, "array", "com.lge.internal");
        // With no core array for this package, only the title, header and footer are set and the
        // list stays empty.
        if (id == 0) {
            return;
        }
        ArrayList<String> coreList = new ArrayList<String>();
        Collections.addAll(coreList, systemResources.getStringArray(id));
        ArrayList<CharSequence> addedPermissionGroup = new ArrayList<CharSequence>();
        for (int i = 0; i < permissions.length; i++) {
            if (coreList.contains(permissions[i])) {
                CharSequence label = null;
                Drawable groupIcon = null;
                try {
                    PermissionInfo pi = packageManager.getPermissionInfo(permissions[i],
                            PackageManager.GET_META_DATA);
                    if (PermissionInfo.PROTECTION_DANGEROUS == (pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS)) {
                        PermissionGroupInfo pgi = packageManager.getPermissionGroupInfo(pi.group,
                                PackageManager.GET_META_DATA);
                        label = pgi.loadLabel(packageManager);
                        groupIcon = packageManager.getDrawable("android", pgi.icon, null);
                    }
                } catch (NameNotFoundException nnfe) {
                }

                if (label != null && !addedPermissionGroup.contains(label)) {
                    addedPermissionGroup.add(label);
                    PermissionItem item = new PermissionItem(groupIcon, label.toString());
                    disclosureItems.add(item);
                }
            }
        }
    }

    /**
     * Returns white unless the context's theme sets the theme flag attribute; then the theme's
     * colorBackground is used, with 0 if that attribute is missing.
     */
    public int getThemeBackgroundColor(Context context) {
        int backgroundColor = Color.WHITE;
        TypedArray lgeThemeArr = context
                .obtainStyledAttributes(new int[] { com.lge.R.attr.uselgtheme });

        boolean isUseLGTheme = lgeThemeArr.getBoolean(0, false);
        lgeThemeArr.recycle();
        if (isUseLGTheme) {
            TypedArray styledAttr = context.getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.colorBackground });

            backgroundColor = styledAttr.getColor(0, 0);
            styledAttr.recycle();
        }
        return backgroundColor;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle - BEGIN
    ////////////////////////////////////////////////////////////////////////////

    /**
     * When the activity is re-created by the system, the pending requests are restored from the
     * saved state instead of being built from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // packageManager and packageName are set before super.onCreate, because later steps of
        // creation read them.
        packageManager = this.getPackageManager();
        packageName = this.getPackageName();

        // The class loader must be in place before the saved request array is read back below,
        // since PermissionRequest uses it to unparcel intents and the provider.
        PermissionRequest.setClassLoader(this.getApplicationContext().getClassLoader());

        // The theme is set before super.onCreate so it applies to the window created for this
        // activity.
        if(com.lge.os.Build.LGUI_VERSION.RELEASE < 4){
            setTheme(com.lge.internal.R.style.Theme_RuntimePermissionsActivity);
        }

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        if (savedInstanceState == null) {
            // A fresh create drops any requests still held from earlier, so only the intent that
            // started this activity is queued.
            if (!requestQueue.isEmpty()) {
                Log.d(TAG, "mRequestQueue.clear");
                requestQueue.clear();
                currentRequest = null;
            }
            Intent intent = getIntent();
            // Fall back to the extras kept by startWithExtras().
            if (null != savedExtras
                    && null == intent.getStringArrayExtra("com.lge.app.noticeui.permissions")) {
                // replaceExtras swaps in the launch extras when the delivered intent has no
                // permissions array.
                intent.replaceExtras(savedExtras);
            }

            Log.d(TAG, "mRequestQueue.add");
            // The request is built from getIntent(), which now carries the replaced extras if the
            // fallback above applied.
            requestQueue.add(new PermissionRequest(getIntent(), this));
            savedExtras = null;
        } else {
            /* process pending request again */
            Parcelable[] requests = savedInstanceState.getParcelableArray("requests");
            if (null != requests) {
                for (Parcelable request : requests) {
                    requestQueue.add((PermissionRequest) request);
                    Log.d(TAG, "mRequestQueue.add : " + request);
                }
            }
        }
        processNextRequest();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");

        PermissionRequest request = new PermissionRequest(intent, this);
        if(!requestQueue.contains(request)) {
            requestQueue.add(request);
            Log.d(TAG, "mRequestQueue.add : " + request);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Log.i(TAG, "HomeAsUp");
                // Home-up acts like the back key; the item is still passed on to the superclass
                // afterwards.
                super.onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (currentRequest != null) {
            currentRequest.requesting = false;
        }
        Log.d(TAG, "onRequestPermissionsResult: permissions=" + Arrays.toString(permissions)
                + " grantResults=" + Arrays.toString(grantResults));

        // An empty permissions array means the prompt ended without an answer; such a result is
        // not recorded and is replayed as a first pass.
        boolean interrupted = (permissions.length == 0);
        if (!interrupted) {
            SharedPreferences preferences = getSharedPreferences(
                    "com.lge.app.permission.request_history",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            for (String permission : permissions) {
                // Every permission the prompt answered is marked as requested in the private
                // request history preferences, whether granted or not.
                editor.putBoolean(permission, true);
            }
            // commit writes synchronously, so the history is stored before the next step reads
            // permission state.
            editor.commit();
        }

        if (checkMandatoryGranted(permissions, grantResults,currentRequest.uiProvider)) {
            pendingMessage = handler.obtainMessage(1);
            if (needsFullScreen()) {
                // In full-screen mode the prompt layout is replaced by an empty view so it does
                // not stay visible while completion is pending.
                setContentView(new View(this));
            }
        } else {
            currentRequest.remainingPermissions = PermissionHelper.getUngrantedPermissions(this,
                    currentRequest.permissions, currentRequest.uiProvider);
            // Denied without a force-denied permission: the user said no to a prompt that could
            // still be shown again, so the activity finishes directly, without popping the queue.
            if (permissions.length > 0 && grantResults.length > 0 &&
                    !PermissionHelper.hasForceDeniedPermission(this, currentRequest.permissions)) {
                notifyClientDenied();
                finish();
            } else {
                pendingMessage = handler.obtainMessage(2,
                        interrupted ? 1 : 0, 0);
            }
        }
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        if (currentRequest != null) {
            Log.d(TAG, "mCur : " + currentRequest);
        }
        if (getIntent() != null) {
            PermissionRequest request = new PermissionRequest(getIntent(), this);
            if (!requestQueue.contains(request)) {
                requestQueue.add(request);
                Log.d(TAG, "mRequestQueue.add : " + request);
                processNextRequest();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (currentRequest != null) {
            currentRequest.dumpState();
        }
        if (pendingMessage != null) {
            handler.sendMessage(pendingMessage);
            pendingMessage = null;
        }
        // The current request differs from the head after finishCurrentRequest popped it without
        // moving on, or when the queue head was replaced.
        if (currentRequest != requestQueue.peek()) {
            Log.d(TAG, "Visible again. Proceed to next request");
            processNextRequest();
        } else if(currentRequest != null){
            boolean mandatoryGranted =
                    PermissionHelper.areMandatoryPermissionsGranted(this, currentRequest.permissions,
                    currentRequest.uiProvider);
            if(!mandatoryGranted) {
                currentRequest.remainingPermissions = PermissionHelper.getUngrantedPermissions(
                        this, currentRequest.permissions, currentRequest.uiProvider);
            }
            switch(currentRequest.noticeUiStatus){
                case 0:
                    if(true == mandatoryGranted && !currentRequest.disclosure) {
                        // Pending screen messages are removed first, so a stale screen change does
                        // not run after the request completes.
                        handler.removeCallbacksAndMessages(null);
                        completeRequest();
                    } else if(currentRequest.fullScreen && !currentRequest.disclosure) {
                        handler.removeCallbacksAndMessages(null);
                        handleDeniedPermissions(true);
                    } else {
                        Log.d(TAG, "onResume, no refresh");
                    }
                    break;
                // Status 1 always redraws the notice screen, whether or not permissions were
                // granted.
                case 1:
                    handler.removeCallbacksAndMessages(null);
                    showNoticeUi();
                    break;
                case 2:
                    if(true == mandatoryGranted && !currentRequest.disclosure) {
                        handler.removeCallbacksAndMessages(null);
                        completeRequest();
                    } else if(currentRequest.fullScreen && !currentRequest.disclosure) {
                        handler.removeCallbacksAndMessages(null);
                        handleDeniedPermissions(true);
                    } else {
                        handler.removeCallbacksAndMessages(null);
                        showNoticeUi();
                    }
                    break;
                default:
                    break;
            }

        }
        /* In LockTaskMode, convert to dialog mode layout */
        if (finishedInBackground) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                setupCenteredDialog();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        PermissionRequest[] array = new PermissionRequest[requestQueue.size()];
        outState.putParcelableArray("requests", requestQueue.toArray(array));

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();
        if (finished) {
            finishedInBackground = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (finishedInBackground && event.getAction() == MotionEvent.ACTION_DOWN) {
            /* finish the current request on touch */
            finishCurrentRequest();
        }
        return super.onTouchEvent(event);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle - END
    ////////////////////////////////////////////////////////////////////////////
    /* Adapter for Disclosure UI*/
    class DisclosureAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private int layoutId;
        private ArrayList<PermissionItem> items;

        /**
         * Adapter over disclosureItems; each row shows a group icon and label.
         */
        public DisclosureAdapter(Context context, int layoutId, ArrayList<PermissionItem> list){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = list;
            this.layoutId = layoutId;
        }

        public String getItemTitle(int position){
            return items.get(position).getLabel();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemTitle(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows are reused; icon and text are set for every position, so no old content
         * stays.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(layoutId, parent, false);
            }

            PermissionItem item = items.get(position);
            ImageView iv = v.findViewById(AppResources.IdResources.imageview);
            iv.setImageDrawable(item.getIcon());
            TextView tv = v.findViewById(AppResources.IdResources.textview);
            adjustTextSize(tv);
            tv.setText(item.getLabel());
            return v;
        }
    };

    /* Adapter for Notice UI*/
    class NoticeAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private int layoutId;
        private ArrayList<NoticeItem> items;

        /**
         * Adapter over noticeItems that draws three kinds of rows depending on which parts of a
         * NoticeItem are set.
         */
        public NoticeAdapter(Context context, int layoutId, ArrayList<NoticeItem> list){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = list;
            this.layoutId = layoutId;
        }

        public String getItemTitle(int position){
            return items.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemTitle(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning false for every position makes all rows non-clickable, so the list is display
         * only.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Row kinds: icon, title and message form a group row; a message without an icon forms a
         * subtitle row; no message forms the header row, whose message view is shrunk to zero size
         * and hidden.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(layoutId, parent, false);
            }

            NoticeItem item = items.get(position);
            // The next item decides the divider below a group row: it is hidden when the next row
            // is a subtitle row, which has no icon.
            NoticeItem nextItem = null;
            if(position+1 < items.size()) {
                nextItem = items.get(position+1);
            }
            ImageView iv = v.findViewById(AppResources.IdResources.imageview);
            if(item.getIcon() != null) {
                iv.setImageDrawable(item.getIcon());
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }

            TextView tv = v.findViewById(AppResources.IdResources.textview);
            if(item.getTitle() != null) {
                adjustTextSize(tv);
                tv.setText(item.getTitle());
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }

            ImageView upper_divider = v.findViewById(AppResources.IdResources.list_subtitle_divider_up);
            ImageView bottom_divider = v.findViewById(AppResources.IdResources.list_subtitle_divider_down);
            ImageView middle_divider = v.findViewById(AppResources.IdResources.noticeui_list_divider);

            TextView message = v.findViewById(AppResources.IdResources.messageview);
            LinearLayout messageLayout = v.findViewById(AppResources.IdResources.item_message);

            TextView subtitle_text = v.findViewById(AppResources.IdResources.list_subtitle);

            if(item.getMessage() != null) {
                if(item.getIcon() != null) {
                    subtitle_text.setVisibility(View.GONE);
                    // A recycled header row comes with a zero text size.
                    message.setTextAppearance(android.R.style.TextAppearance_Material_Small);
                    message.setText(item.getMessage());
                    message.setVisibility(View.VISIBLE);

                    upper_divider.setVisibility(View.GONE);
                    bottom_divider.setVisibility(View.GONE);

                    // Example: the last required group row followed by the permissions subtitle
                    // hides its divider, while a row followed by another group row, or the last
                    // row of the list, shows it.
                    if((nextItem != null && nextItem.getIcon() == null)) {
                        middle_divider.setVisibility(View.GONE);
                    } else {
                        middle_divider.setVisibility(View.VISIBLE);
                    }

                    messageLayout.setVisibility(View.VISIBLE);
                } else { // subtitle view
                    subtitle_text.setVisibility(View.VISIBLE);
                    subtitle_text.setText(item.getMessage());

                    upper_divider.setVisibility(View.VISIBLE);
                    bottom_divider.setVisibility(View.VISIBLE);
                    middle_divider.setVisibility(View.GONE);

                    messageLayout.setVisibility(View.GONE);
                }
            } else {
                // Zero text size plus INVISIBLE keeps the message view from taking height in the
                // header row.
                message.setTextSize(0.0f);
                message.setVisibility(View.INVISIBLE);
                middle_divider.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);

                subtitle_text.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Row data for NoticeAdapter; a null icon, title or message chooses the row kind, as in
     * NoticeAdapter.getView.
     */
    public class NoticeItem {
        private Drawable icon;
        private String title;
        private String message;

        public NoticeItem(Drawable icon, String title, String message){
            this.icon = icon;
            this.title = title;
            this.message = message;
        }
        public Drawable getIcon() {
            return icon;
        }
        public String getTitle() {
            return title;
        }
        public String getMessage() {
            return message;
        }
    }

    /**
     * Row data for DisclosureAdapter: a permission group icon and its label.
     */
    public class PermissionItem {
        private Drawable icon;
        private String label;

        public PermissionItem(Drawable icon, String label){
            this.icon = icon;
            this.label = label;
        }
        public Drawable getIcon() {
            return icon;
        }
        public String getLabel() {
            return label;
        }
    }

    /**
     * One pending permission request: the permissions to check, the provider that decides which
     * are shown and supplies labels and subtitles, the screen flags, and at most one continuation
     * target (activity, service, broadcast, widget intent or client binder). It is parcelled so
     * the queue survives re-creation.
     */
    private static class PermissionRequest implements Parcelable {
        private String[] permissions;
        private String[] remainingPermissions;

        private NoticeUiProvider uiProvider;
        boolean requesting; // whether GrantPermission Activity is requesting grants or not
        boolean fullScreen;
        boolean disclosure;
        /**
         * Status passed in by the launcher; the activity only compares it with 0 to 3, and the
         * accept button resets it to 0.
         */
        int noticeUiStatus;
        private Intent previousActivityIntent;
        private Intent previousServiceIntent;
        private Intent previousBroadcastIntent;
        private Intent widgetUpdateIntent;
        /**
         * When the request came through the binder extras, clientBinder receives onShow or onHide
         * and serviceBinder supplies the provider.
         */
        private NoticeClient clientBinder;
        private NoticeService serviceBinder;

        /**
         * Shared loader for unparcelling, set from onCreate before any saved request is read.
         */
        private static ClassLoader classLoader;

        /**
         * Builds a request from the launch intent. The full screen, disclosure and status values
         * default to false and 0 when their extras are missing. Only the first continuation extra
         * found is used, in the order activity, service, broadcast, widget, binder.
         */
        private PermissionRequest(Intent intent, Activity activity) {
            requesting = false;
            fullScreen = false;
            disclosure = false;
            noticeUiStatus = 0;


            Log.d(TAG, "New Request. intent=" + intent.toString() + ", package="
                    + activity.getPackageName());

            permissions = intent.getStringArrayExtra("com.lge.app.noticeui.permissions");
            uiProvider = (NoticeUiProvider) intent.getSerializableExtra("com.lge.app.noticeui.ui_provider");
            remainingPermissions = PermissionHelper.getUngrantedPermissions(activity, permissions,
                    uiProvider);

            // getExtras() is read directly here, so the intent must carry an extras bundle.
            fullScreen = intent.getExtras().getBoolean("com.lge.app.noticeui.full_screen");
            disclosure = intent.getExtras().getBoolean("com.lge.app.noticeui.disclosure_ui");
            noticeUiStatus = intent.getExtras().getInt("com.lge.app.noticeui.notice_ui_status");

            if (intent.hasExtra("com.lge.app.noticeui.previous_activity_intent")) {
                previousActivityIntent = (Intent) intent.getExtras().get(
                        "com.lge.app.noticeui.previous_activity_intent");
            } else if (intent.hasExtra("com.lge.app.noticeui.previous_service_intent")) {
                previousServiceIntent = (Intent) intent.getExtras().get(
                        "com.lge.app.noticeui.previous_service_intent");
            } else if (intent.hasExtra("com.lge.app.noticeui.previous_broadcast_intent")) {
                previousBroadcastIntent = (Intent) intent.getExtras().get(
                        "com.lge.app.noticeui.previous_broadcast_intent");
            } else if (intent.hasExtra("com.lge.app.noticeui.appwidget_update_intent")) {
                widgetUpdateIntent = (Intent) intent.getExtras().get(
                        "com.lge.app.noticeui.appwidget_update_intent");
            } else if (intent.hasExtra("com.lge.app.noticeui.binder")) {
                clientBinder = NoticeClient.Stub.asInterface(
                        intent.getBundleExtra("com.lge.app.noticeui.binder")
                        .getBinder("com.lge.app.noticeui.client_binder"));

                serviceBinder = NoticeService.Stub.asInterface(
                        intent.getBundleExtra("com.lge.app.noticeui.binder")
                        .getBinder("com.lge.app.noticeui.service_binder"));

                try {
                    // For a binder request the provider comes from the service's extras and
                    // replaces any provider read from the intent; a remote failure falls back to
                    // the default provider.
                    uiProvider = (NoticeUiProvider) serviceBinder.getExtras().getSerializable(
                            "ui_provider");
                } catch (RemoteException e) {
                    uiProvider = new DefaultNoticeUiProvider();
                    Log.e(TAG, "Failed to get GuideUiProvider: " + e.toString());
                    Log.e(TAG, "Fall back to DefaultUiProvider.");
                }
            }

            assert (uiProvider != null);
            dumpState();
        }

        /**
         * Rebuilds a request from a parcel. Values must be read in the same order writeToParcel
         * writes them: four intents, two binders, two string arrays, the provider, three flags,
         * then the status.
         */
        private PermissionRequest(Parcel in) {
            requesting = false;
            fullScreen = false;
            disclosure = false;
            noticeUiStatus = 0;

            /* Read with the class loader set in onCreate */
            previousActivityIntent = in.readParcelable(classLoader);
            previousServiceIntent = in.readParcelable(classLoader);
            previousBroadcastIntent = in.readParcelable(classLoader);
            widgetUpdateIntent = in.readParcelable(classLoader);

            // Each binder is read as a raw IBinder and wrapped only when present, so a null
            // written by writeToParcel stays null.
            IBinder clientBinder = in.readStrongBinder();
            this.clientBinder = (null != clientBinder) ? NoticeClient.Stub.asInterface(
                    clientBinder) : null;

            IBinder serviceBinder = in.readStrongBinder();
            this.serviceBinder = (null != serviceBinder) ? NoticeService.Stub.asInterface(
                    serviceBinder) : null;

            permissions = in.readStringArray();
            remainingPermissions = in.readStringArray();
            try {
                // If the provider cannot be read back, for example because its class cannot be
                // loaded, the default provider is used so the request can still run.
                uiProvider = (NoticeUiProvider) in.readValue(classLoader);
            } catch (RuntimeException e) {
                uiProvider = new DefaultNoticeUiProvider();
                Log.w(TAG, "Failed to get GuideUiProvider: " + e.toString());
                Log.w(TAG, "Fall back to DefaultUiProvider.");
            }

            requesting = (in.readInt() == 1);
            fullScreen = (in.readInt() == 1);
            disclosure = (in.readInt() == 1);
            noticeUiStatus = in.readInt();
        }

        private static void setClassLoader(ClassLoader classLoader) {
            PermissionRequest.classLoader = classLoader;
        }

        /**
         * Logs every field of the request; intents and binders are logged only when set.
         */
        private void dumpState() {
            Log.d(TAG, "Dump of request " + this);
            Log.d(TAG, "mPermissions=" + Arrays.toString(permissions));
            Log.d(TAG, "mRemainingPermissions=" + Arrays.toString(remainingPermissions));
            Log.d(TAG, "mUiProvider=" + uiProvider);
            if (null != previousActivityIntent) {
                Log.d(TAG, "mPreviousActivityIntent=" + previousActivityIntent);
            }
            if (null != previousServiceIntent) {
                Log.d(TAG, "mPreviousServiceIntent=" + previousServiceIntent);
            }
            if (null != previousBroadcastIntent) {
                Log.d(TAG, "mPreviousBroadcastIntent=" + previousBroadcastIntent);
            }
            if (null != widgetUpdateIntent) {
                Log.d(TAG, "mWidgetUpdateIntent=" + widgetUpdateIntent);
            }
            if (null != clientBinder) {
                Log.d(TAG, "mBindClient=" + clientBinder);
            }
            if (null != serviceBinder) {
                Log.d(TAG, "mBindService=" + serviceBinder);
            }
            Log.d(TAG, "mIsFullScreenUiRequested=" + fullScreen);
            Log.d(TAG, "mIsDisclosureUiRequested=" + disclosure);
            Log.d(TAG, "mNoticeUiStatusRequested=" + noticeUiStatus);
        }

        /**
         * Null-tolerant comparison in which two intents are equal when filterEquals says so, which
         * compares action, data, type, class and categories but ignores extras. For example, two
         * launches of the same caller screen with different extras compare equal.
         */
        private boolean valuesEqual(Object v1, Object v2) {
            if (v1 != null) {
                if (v1 instanceof Intent && v2 instanceof Intent) {
                    return ((Intent) v1).filterEquals((Intent) v2);
                } else {
                    return v1.equals(v2);
                }
            } else {
                return v2 == null;
            }
        }

        /**
         * Two requests are equal when all continuation intents and binders match; permissions,
         * status and flags are not compared. onNewIntent and onRestart use this to avoid queueing
         * a request twice for the same caller.
         */
        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof PermissionRequest) {
                PermissionRequest other = (PermissionRequest) o;
                return valuesEqual(previousActivityIntent, other.previousActivityIntent)
                        && valuesEqual(previousBroadcastIntent, other.previousBroadcastIntent)
                        && valuesEqual(previousServiceIntent, other.previousServiceIntent)
                        && valuesEqual(widgetUpdateIntent, other.widgetUpdateIntent)
                        && valuesEqual(clientBinder, other.clientBinder)
                        && valuesEqual(serviceBinder, other.serviceBinder);
            } else {
                return super.equals(o);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must stay the same as in the Parcel constructor; the provider is
         * written with writeValue and booleans as 1 or 0.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(previousActivityIntent, 0);
            dest.writeParcelable(previousServiceIntent, 0);
            dest.writeParcelable(previousBroadcastIntent, 0);
            dest.writeParcelable(widgetUpdateIntent, 0);

            dest.writeStrongBinder((null != clientBinder) ? clientBinder.asBinder() : null);
            dest.writeStrongBinder((null != serviceBinder) ? serviceBinder.asBinder() : null);
            dest.writeStringArray(permissions);
            dest.writeStringArray(remainingPermissions);
            dest.writeValue(uiProvider);
            dest.writeInt(requesting ? 1 : 0);
            dest.writeInt(fullScreen ? 1 : 0);
            dest.writeInt(disclosure ? 1 : 0);
            dest.writeInt(noticeUiStatus);
        }

        /**
         * Creator used by getParcelableArray when onCreate restores the saved queue.
         */
        public static final Parcelable.Creator<PermissionRequest> CREATOR =
                new Creator<PermissionRequest>() {

                    @Override
                    public PermissionRequest createFromParcel(Parcel source) {
                        return new PermissionRequest(source);
                    }

                    @Override
                    public PermissionRequest[] newArray(int size) {
                        return new PermissionRequest[size];
                    }

                };
    }
}
