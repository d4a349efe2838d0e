// Stands in for the phone's system around the app (activity manager, account manager service,
// package manager, permission dialog, web engine's page loads), run under Robolectric.
package com.lge.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.lge.lgaccount.authenticator.AuthenticatorService;
import com.lge.stubs.server.AccountServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the parts of the Android system that start and join this app's screens: the
 * activity manager (starting activities from intents, results back to the caller, forwarded
 * results, finishing) and the account manager service (binding the authenticator and handing its
 * answer back). It runs the app under Robolectric, the way a phone would.
 */
public class Device {

    /** One activity on the back stack; an activity of another app has no instance here. */
    public static class Record {
        public final Intent intent;
        public final Activity activity;
        final ActivityController<? extends Activity> controller;
        final Record resultTo;
        final int requestCode;
        /** Set when the activity handed its caller on (FLAG_ACTIVITY_FORWARD_RESULT). */
        boolean forwarded;
        /** Set while another screen covers it (paused until it is on top again). */
        boolean paused;

        Record(Intent intent, ActivityController<? extends Activity> controller, Record resultTo, int requestCode) {
            this.intent = intent;
            this.controller = controller;
            this.activity = (controller != null) ? controller.get() : null;
            this.resultTo = resultTo;
            this.requestCode = requestCode;
        }
    }

    /** The result that the caller of an AccountManager request got. */
    public static class AccountManagerAnswer extends IAccountAuthenticatorResponse.Stub {
        public Bundle result;
        public int errorCode;
        public String errorMessage;

        @Override public void onResult(Bundle value) { result = value; }
        @Override public void onRequestContinued() { }
        @Override public void onError(int code, String message) { errorCode = code; errorMessage = message; }
    }

    private static AccountServer server;

    /** The sign-in service's stand-in, started once for this JVM, and the JVM pointed at it. */
    public static synchronized AccountServer server() {
        if (server == null) {
            try {
                server = AccountServer.startAsProxy();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /** The page the top web view shows: its URL and, once fetched, its HTML. */
    public String pageUrl;
    public String pageHtml;
    private String loadedUrl;

    public Device() {
        server();
        newProcess();
        // The app's process starts as on a phone: its content provider is created first.
        Robolectric.setupContentProvider(com.lge.lgaccount.provider.LGAccountProvider.class, "com.lge.lgaccount.provider");
        // The web engine's cookie store, empty.
        ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowCookieManager.class, "cookieManager", new CookieStore());
        // The platform package and its contacts permission group (label, icon), as a phone has them.
        android.content.pm.PackageInfo platform = new android.content.pm.PackageInfo();
        platform.packageName = "android";
        platform.applicationInfo = new android.content.pm.ApplicationInfo();
        platform.applicationInfo.packageName = "android";
        shadowOf(app.getPackageManager()).installPackage(platform);
        android.content.pm.PermissionGroupInfo contacts = new android.content.pm.PermissionGroupInfo();
        contacts.name = "android.permission-group.CONTACTS";
        contacts.packageName = "android";
        contacts.nonLocalizedLabel = "Contacts";
        contacts.icon = android.R.drawable.ic_menu_myplaces;
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(contacts);
        // The vendor's five-part texts that lead to an app's permissions in Settings, which the
        // platform holds under package com.lge; here the app's own copies (res/values/noticeui.xml).
        ShadowPackageManager.resources.put("android", new PackageStrings()
                .id("com.lge", "instructions_to_go_permission_param_5", com.lge.lgaccount.R.string.instructions_to_go_permission)
                .id("com.lge", "disclosure_go_to_settings_param_5", com.lge.lgaccount.R.string.disclosure_go_to_settings));
        // The Settings app, with the labels of the screens on the way there.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).installPackage(settings);
        ShadowPackageManager.resources.put("com.android.settings", new PackageStrings()
                .text("com.android.settings", "settings_label", "Settings")
                .text("com.android.settings", "lge_app_and_notification_dashboard_title", "Apps & notifications")
                .text("com.android.settings", "application_info_label", "App info")
                .text("com.android.settings", "permissions_label", "Permissions"));
    }

    /** Another package's strings as an app reads them: their ids by name, and the texts. */
    private static class PackageStrings extends android.content.res.Resources {
        private final java.util.Map<String, Integer> ids = new java.util.HashMap<>();
        private final java.util.Map<Integer, String> texts = new java.util.HashMap<>();

        PackageStrings() {
            super(new android.content.res.AssetManager(), null, null);
        }

        /** A string named in that package whose id is the given one. */
        PackageStrings id(String pkg, String name, int id) {
            ids.put(pkg + ":string/" + name, id);
            return this;
        }

        PackageStrings text(String pkg, String name, String text) {
            int id = 0x7f0e0000 + texts.size();
            texts.put(id, text);
            return id(pkg, name, id);
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            return ids.getOrDefault(pkg + ":" + type + "/" + name, 0);
        }

        @Override
        public String getString(int id) {
            String text = texts.get(id);
            if (text == null) throw new NotFoundException("String resource ID #0x" + Integer.toHexString(id));
            return text;
        }
    }

    /**
     * The app's process starts afresh, as on a phone, though the JVM runs on: what the app's
     * classes keep for the life of their process (the open database, the managers) is let go.
     */
    private static void newProcess() {
        Object[][] kept = {
                {com.lge.lgaccount.database.DatabaseManager.class, "database", "query", "writer", "path"},
                {com.lge.lgaccount.database.AccountDatabase.class, "cipher"},
                {com.lge.lgaccount.manager.AccountManager2.class, "instance"},
                {com.lge.lgaccount.security.KeystoreAesCipher.class, "instance"},
                {com.lge.lgaccount.security.PackageSignatureChecker.class, "instance", "certifiedApps", "certifiedUids"},
                {com.lge.lgaccount.security.RemoteConfig.class, "configCache"},
                {com.lge.lgaccount.security.CountryCodeDetector.class, "simCountryCode", "networkCountryCode"},
        };
        for (Object[] c : kept) {
            for (int i = 1; i < c.length; i++) ReflectionHelpers.setStaticField((Class<?>) c[0], (String) c[i], null);
        }
    }

    /** Sets the phone's network and SIM country, as a SIM in that country would. */
    public Device country(String iso) {
        org.robolectric.shadows.ShadowTelephonyManager telephony =
                shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE));
        telephony.setNetworkCountryIso(iso.toLowerCase(java.util.Locale.US));
        telephony.setSimCountryIso(iso.toLowerCase(java.util.Locale.US));
        return this;
    }

    /** Sets the country the phone was built for (the vendor's build property). */
    public Device targetCountry(String iso) {
        org.robolectric.shadows.ShadowSystemProperties.override("ro.vendor.lge.build.target_country", iso);
        return this;
    }

    /** Adds a Google account to the phone's accounts. */
    public Device googleAccount(String email) {
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account(email, "com.google"));
        return this;
    }

    /**
     * Installs a client app as the package manager would: its package under its own uid (a system
     * app when preinstalled), its service for {@code com.lge.lgaccount.action.IBINDER} with this
     * meta-data, bound as the system binds it (the service's own binder, reached as another
     * process's: its calls run under the client's uid), and its receiver for the account
     * broadcasts. Returns the client's context (its own package name).
     */
    public Context installClientApp(String packageName, int uid, boolean system, Class<? extends Service> service,
                                    Bundle metaData, Class<? extends BroadcastReceiver> receiver) throws Exception {
        Intent bind = new Intent("com.lge.lgaccount.action.IBINDER").setComponent(new ComponentName(packageName, service.getName()));
        IBinder own = Robolectric.buildService(service, bind).create().get().onBind(bind);
        return installClientApp(packageName, uid, system, service.getName(), metaData, receiver, own);
    }

    private Context installClientApp(String packageName, int uid, boolean system, String service,
                                     Bundle metaData, Class<? extends BroadcastReceiver> receiver, IBinder own) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // Every installed app is signed: its own certificate, here bytes of its own.
        info.signingInfo = new android.content.pm.SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new android.content.pm.Signature[] {
                new android.content.pm.Signature(("certificate of " + packageName).getBytes(java.nio.charset.StandardCharsets.UTF_8)) });
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = packageName;
        serviceInfo.name = service;
        serviceInfo.metaData = metaData;
        serviceInfo.applicationInfo = info.applicationInfo;
        serviceInfo.exported = true;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.setPackagesForUid(uid, packageName);
        pm.addOrUpdateService(serviceInfo);
        ComponentName serviceName = new ComponentName(packageName, service);
        pm.addIntentFilterForService(serviceName, new IntentFilter("com.lge.lgaccount.action.IBINDER"));
        Intent bind = new Intent("com.lge.lgaccount.action.IBINDER").setComponent(serviceName);
        String descriptor = own.getInterfaceDescriptor();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, serviceName, new Binder() {
            @Override public String getInterfaceDescriptor() { return descriptor; }
            @Override public android.os.IInterface queryLocalInterface(String descriptor) { return null; }
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                int caller = Binder.getCallingUid();
                org.robolectric.shadows.ShadowBinder.setCallingUid(uid);
                try {
                    return own.transact(code, data, reply, flags);
                } finally {
                    org.robolectric.shadows.ShadowBinder.setCallingUid(caller);
                }
            }
        });
        if (receiver != null) {
            installReceiver(packageName, info.applicationInfo, receiver);
        }
        return new ContextWrapper(app) {
            @Override public String getPackageName() { return packageName; }
        };
    }

    private void installReceiver(String packageName, ApplicationInfo application, Class<? extends BroadcastReceiver> receiver) throws Exception {
        ActivityInfo receiverInfo = new ActivityInfo();
        receiverInfo.packageName = packageName;
        receiverInfo.name = receiver.getName();
        receiverInfo.applicationInfo = application;
        receiverInfo.exported = true;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addOrUpdateReceiver(receiverInfo);
        IntentFilter events = new IntentFilter();
        for (String action : new String[] { "ACCOUNT_ADDED", "ACCOUNT_REMOVED", "TOKEN_UPDATED", "TOS_UPDATED", "USERINFO_CHANGED" }) {
            events.addAction("com.lge.lgaccount.action." + action);
        }
        ComponentName receiverName = new ComponentName(packageName, receiver.getName());
        pm.addIntentFilterForReceiver(receiverName, events);
        // The receiver hears them, and the WAKEUP sent to it, as a registered receiver here; a
        // broadcast sent to a named receiver reaches that one only.
        IntentFilter heard = new IntentFilter(events);
        heard.addAction("com.lge.lgaccount.action.WAKEUP");
        BroadcastReceiver instance = receiver.getDeclaredConstructor().newInstance();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent.getComponent() == null || receiverName.equals(intent.getComponent())) instance.onReceive(context, intent);
            }
        }, heard, Context.RECEIVER_EXPORTED);
    }

    /** The event receiver of a client app installed in short: it hears the events and does nothing more. */
    public static class ClientReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { }
    }

    /** What the client apps installed in short were called with, in order: "package method". */
    public final List<String> clientCalls = java.util.Collections.synchronizedList(new ArrayList<>());
    private int nextClientUid = 10200;

    /**
     * Installs a client app in short: its IBINDER service's meta-data holds its app id, service
     * code and name (what AppInfo reads), and the service records each call in clientCalls.
     */
    public Device installClientApp(String packageName, String appId, String serviceCode, String displayName) throws Exception {
        IBinder binder = new com.lge.lgaccount.iface.ILGAccountService.Stub() {
            private boolean called(String method) { clientCalls.add(packageName + " " + method); return true; }
            @Override public boolean accountAdded() { return called("accountAdded"); }
            @Override public boolean accountRemoved() { return called("accountRemoved"); }
            @Override public boolean tokenUpdated() { return called("tokenUpdated"); }
            @Override public boolean tosUpdated() { return called("tosUpdated"); }
            @Override public boolean userInfoChanged() { return called("userInfoChanged"); }
        };
        Bundle metaData = new Bundle();
        metaData.putString("com.lge.lgaccount.meta.app_id", appId);
        metaData.putString("com.lge.lgaccount.meta.service_code", serviceCode);
        metaData.putString("com.lge.lgaccount.meta.display_name", displayName);
        installClientApp(packageName, nextClientUid++, false, packageName + ".AccountService", metaData, ClientReceiver.class, binder);
        return this;
    }

    public final List<Record> stack = new ArrayList<>();
    /** The result the first activity gave to whoever started it from outside. */
    public int lastResultCode = Integer.MIN_VALUE;
    public Intent lastResultData;

    /** Starts an activity as another app or the system would, with no result expected. */
    public Activity start(Intent intent) {
        launch(intent, null, -1);
        settle();
        return top();
    }

    /** Starts an activity for a result, as a calling app would. */
    public Activity startForResult(Intent intent) {
        launch(intent, new Record(intent, null, null, -1), 1);
        settle();
        return top();
    }

    /** AccountManager.addAccount as the account manager service runs it for another app. */
    public AccountManagerAnswer addAccount(String callerPackage) throws Exception {
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, callerPackage);
        AccountManagerAnswer answer = new AccountManagerAnswer();
        systemCall(() -> authenticator().addAccount(answer, "com.lge.lgaccount", null, null, options));
        return answer;
    }

    /** AccountManager.confirmCredentials as the account manager service runs it. */
    public AccountManagerAnswer confirmCredentials(android.accounts.Account account, Bundle options) throws Exception {
        AccountManagerAnswer answer = new AccountManagerAnswer();
        systemCall(() -> authenticator().confirmCredentials(answer, account, options));
        return answer;
    }

    /** Starts what the authenticator answered with KEY_INTENT, as the account manager does. */
    public Activity follow(AccountManagerAnswer answer) {
        settle();
        Intent intent = (answer.result != null) ? answer.result.getParcelable(AccountManager.KEY_INTENT) : null;
        if (intent != null) {
            answer.result = null;
            launch(intent, null, -1);
            settle();
        }
        return top();
    }

    /**
     * The user removes the account in the system's settings: the account manager service asks the
     * authenticator, removes the account and then lets the authenticator's service go.
     */
    public AccountManagerAnswer removeAccountInSettings(android.accounts.Account account) throws Exception {
        org.robolectric.android.controller.ServiceController<AuthenticatorService> service = bindAuthenticator();
        AccountManagerAnswer answer = new AccountManagerAnswer();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        systemCall(() -> authenticator.getAccountRemovalAllowed(answer, account));
        if (answer.result != null && answer.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
            AccountManager.get(app).removeAccountExplicitly(account);
        }
        service.destroy();
        settle();
        return answer;
    }

    private interface SystemCall { void run() throws Exception; }

    /** A call that the account manager service makes, with the permission only it holds. */
    private void systemCall(SystemCall call) throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        try {
            call.run();
        } finally {
            shadowOf(app).denyPermissions("android.permission.ACCOUNT_MANAGER");
        }
    }

    private IAccountAuthenticator authenticator() {
        return IAccountAuthenticator.Stub.asInterface(
                bindAuthenticator().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /** The authenticator's service, created as the account manager service binds it. */
    private org.robolectric.android.controller.ServiceController<AuthenticatorService> bindAuthenticator() {
        return Robolectric.buildService(AuthenticatorService.class, new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)).create();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    public Record topRecord() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Presses the back key on the top screen; a screen of another app just closes. */
    public void back() {
        Record top = topRecord();
        if (top.activity != null) {
            top.activity.onBackPressed();
        } else if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(top.intent.getAction())) {
            // Closing the permission dialog answers with the permissions as they are.
            answerPermissions(false, false);
            return;
        } else {
            finish(top, Activity.RESULT_CANCELED, null);
        }
        settle();
    }

    /** Taps the view whose text is this on the top screen. */
    public void click(String text) {
        View view = findByText(top().getWindow().getDecorView(), text);
        if (view == null) throw new IllegalStateException("no view \"" + text + "\" on " + top());
        tap(view);
        settle();
    }

    /** Taps the button or list row with this text in the dialog on top. */
    public void dialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = (dialog == null) ? null : findByText(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new IllegalStateException("no \"" + text + "\" in the dialog");
        tap(view);
        settle();
    }

    /** A tap on a row of a list is an item click of the list. */
    static void tap(View view) {
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** Turns the date picker of the dialog on top to this date (month 1 to 12). */
    public void pickDate(int year, int month, int day) {
        DatePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class);
        picker.updateDate(year, month - 1, day);
    }

    /** Opens the options menu of the top screen, as the menu key does, and picks this item. */
    public void menu(String title) {
        Activity top = top();
        Menu menu = new RoboMenu(top);
        if (top.onCreateOptionsMenu(menu) && top.onPrepareOptionsMenu(menu)) {
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                    settle();
                    return;
                }
            }
        }
        throw new IllegalStateException("no menu item \"" + title + "\" on " + top);
    }

    public static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The web view of the top screen, if it has one. */
    public WebView webView() {
        Activity top = top();
        return (top == null) ? null : find(top.getWindow().getDecorView(), WebView.class);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Permissions the user has denied once: a second denial is final (no more asking). */
    private final java.util.Set<String> deniedOnce = new java.util.HashSet<>();

    /**
     * The user answers the system's permission dialog on top: allow grants the permissions; a
     * denial lets the app ask again once, the next denial is final, as the phone does.
     */
    public void permissions(boolean allow) {
        answerPermissions(allow, true);
    }

    private void answerPermissions(boolean allow, boolean denies) {
        String[] names = topRecord().intent.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(names[i]);
            } else {
                if (denies) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], deniedOnce.add(names[i]));
                results[i] = app.checkSelfPermission(names[i]);
            }
        }
        answer(Activity.RESULT_OK, new Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The page of the top screen finished loading, as the web engine reports it. */
    public void pageLoaded() {
        WebView view = webView();
        // The engine tells of each page's start; Robolectric does so only for pages loaded after this.
        if ("UNDEFINED".equals(String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(shadowOf(view), "pageLoadType")))) {
            shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
        }
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        if (shadowOf(view).getWebChromeClient() != null) shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        settle();
    }

    /** The page of the top screen navigates to this URL, as a link or a server redirect would. */
    public boolean redirect(String url) {
        WebView view = webView();
        boolean loadsIt = !shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        settle();
        return loadsIt;
    }

    /** Fetches the page the web view was asked to load, with the headers the app gave it. */
    public String fetchPage() throws java.io.IOException {
        WebView view = webView();
        java.util.Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
        return load("GET", pageUrl, headers, null);
    }

    /**
     * Fills in and sends the form of the current page whose button reads this, as the user would;
     * the page the server answers becomes the current page, and a redirect is followed as the web
     * engine would, through the app's web view client.
     */
    public String submit(String button, java.util.Map<String, String> fields) throws java.io.IOException {
        if (pageHtml == null) fetchPage();
        java.util.regex.Matcher form = java.util.regex.Pattern.compile(
                "<form method=\"post\" action=\"([^\"]*)\">(.*?)</form>", java.util.regex.Pattern.DOTALL).matcher(pageHtml);
        while (form.find()) {
            if (!form.group(2).contains(">" + button + "</button>")) continue;
            StringBuilder body = new StringBuilder();
            java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
            java.util.regex.Matcher input = java.util.regex.Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.group(2));
            while (input.find()) values.put(input.group(1), unescape(input.group(2)));
            values.putAll(fields);
            for (java.util.Map.Entry<String, String> e : values.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            return load("POST", unescape(form.group(1)), null, body.toString());
        }
        throw new IllegalStateException("no form with \"" + button + "\" on " + pageUrl);
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
    }

    private String load(String method, String url, java.util.Map<String, String> headers, String body) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (headers != null) for (java.util.Map.Entry<String, String> e : headers.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int code = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        java.io.InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
        String html = (in == null) ? "" : new String(in.readAllBytes(), "UTF-8");
        connection.disconnect();
        if (location != null) {
            pageHtml = null;
            if (redirect(location)) {
                pageUrl = location;
                return load("GET", location, null, null);
            }
            return location;
        }
        pageUrl = url;
        pageHtml = html;
        return html;
    }

    /** The page's script calls onyx.call(kind, meta) as the current page does. */
    public void runPageScript() {
        java.util.regex.Matcher call = java.util.regex.Pattern.compile("onyx\\.call\\('([^']*)', '([^']*)'\\)").matcher(pageHtml);
        while (call.find()) onyx(call.group(1), call.group(2));
    }

    /** The page calls the app's bridge: onyx.call(kind, meta). */
    public void onyx(String kind, String meta) {
        Object bridge = bridge("onyx");
        ReflectionHelpers.callInstanceMethod(bridge, "call",
                ReflectionHelpers.ClassParameter.from(String.class, kind), ReflectionHelpers.ClassParameter.from(String.class, meta));
        settle();
    }

    /** The page calls a function of the app's bridge, onyx.NAME(args…), and gets its value. */
    public Object onyxCall(String name, String... args) throws Exception {
        Object bridge = bridge("onyx");
        for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                Object value = method.invoke(bridge, (Object[]) args);
                settle();
                return value;
            }
        }
        throw new IllegalStateException("the page has no onyx." + name + " of " + args.length + " arguments");
    }

    /** Adds the account from the system's settings with the app's own sign-in (J1). */
    public void signIn(String user, String password) throws Exception {
        follow(addAccount("com.android.settings"));
        click("Sign in");
        submit("Sign in", java.util.Map.of("user_id", user, "password", password));
    }

    /** The Google account picker on top answers with this account. */
    public void chooseGoogleAccount(String email, String id, String idToken) {
        answer(Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                .putExtra(GoogleSignIn.EXTRA_ID, id)
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken));
    }

    /** The screen of another app on top (the account picker, the settings) closes with this result. */
    public void answer(int resultCode, Intent data) {
        Record top = topRecord();
        if (top == null || top.activity != null) throw new IllegalStateException("no other app's screen on top");
        finish(top, resultCode, data);
        settle();
    }

    /** The page's script object that the app exposed to it under this name. */
    public Object bridge(String name) {
        return shadowOf(webView()).getJavascriptInterface(name);
    }

    /**
     * Runs the main looper and lets worker threads finish, then starts the activities that were
     * asked for and closes those that finished, until nothing more happens.
     */
    public void settle() {
        long start = SystemClock.uptimeMillis();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Starts first: an activity that starts another with FLAG_ACTIVITY_FORWARD_RESULT and
            // finishes hands its caller on before it closes.
            boolean changed = startRequested() || closeFinished();
            watchPage();
            if (changed || !shadowOf(Looper.getMainLooper()).isIdle()) {
                continue;
            }
            // Give worker threads time to post their results to the main looper.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idle();
            if (!shadowOf(Looper.getMainLooper()).isIdle() || startRequestedPending() || anyFinishing() || !quiet()) {
                continue;
            }
            // Nothing runs now: let the clock reach what the app posted for a few seconds ahead
            // (short delays such as a result shown for a moment), not its time-outs.
            java.time.Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            if (next.toMillis() > 0 && next.toMillis() - start <= 3000) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, next.toMillis() - SystemClock.uptimeMillis())));
                continue;
            }
            return;
        }
    }

    /** Lets the clock run on, as time passes on the phone. */
    public void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    private void watchPage() {
        WebView view = webView();
        String url = (view == null) ? null : shadowOf(view).getLastLoadedUrl();
        if (url != null && !url.equals(loadedUrl) && !url.startsWith("javascript:")) {
            loadedUrl = url;
            pageUrl = url;
            pageHtml = null;
        }
    }

    private int quietRounds = 0;

    private boolean quiet() {
        // Three quiet rounds in a row (150 ms) count as settled.
        quietRounds = busyWorkers() ? 0 : quietRounds + 1;
        if (quietRounds >= 3) { quietRounds = 0; return true; }
        return false;
    }

    private static boolean busyWorkers() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (!t.getName().matches(".* #\\d+|AsyncTask.*|pool-.*")) continue;
            if (t.getState() == Thread.State.RUNNABLE) return true;
            // A worker waiting for the time of a task scheduled on it (a delay in real time).
            for (StackTraceElement f : e.getValue()) {
                if (t.getState() == Thread.State.TIMED_WAITING && f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue")) return true;
            }
        }
        return false;
    }

    private boolean startRequestedPending() {
        return shadowOf(app).peekNextStartedActivityForResult() != null;
    }

    private boolean anyFinishing() {
        for (Record r : stack) if (r.activity != null && r.activity.isFinishing()) return true;
        return false;
    }

    private boolean startRequested() {
        List<ShadowActivity.IntentForResult> starts = takeStarts();
        Record top = topRecord();
        for (ShadowActivity.IntentForResult next : starts) startFrom(starterOf(next, top), next);
        return !starts.isEmpty();
    }

    /** The screen that asked for this start (ActivityStarts saw it), else the given one. */
    private Record starterOf(ShadowActivity.IntentForResult start, Record otherwise) {
        Activity activity = ActivityStarts.starters.remove(start.intent);
        for (Record r : stack) if (activity != null && r.activity == activity) return r;
        return otherwise;
    }

    /** The activity starts asked for since the last call, in the order they were asked. */
    private List<ShadowActivity.IntentForResult> takeStarts() {
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).getNextStartedActivity();
            starts.add(0, next);
        }
        return starts;
    }

    private void startFrom(Record starter, ShadowActivity.IntentForResult next) {
        if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && starter != null) {
            starter.forwarded = true;
            launch(next.intent, starter.resultTo, starter.requestCode);
        } else if (next.requestCode >= 0 && starter != null && starter.activity != null && starter.activity.isFinishing()) {
            // The activity manager keeps no result for an activity that is finishing.
            launch(next.intent, null, -1);
        } else if (next.requestCode >= 0) {
            launch(next.intent, starter, next.requestCode);
        } else {
            launch(next.intent, null, -1);
        }
    }

    private void launch(Intent intent, Record resultTo, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Record below = topRecord();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && component != null && below != null
                && below.activity != null && component.equals(below.activity.getComponentName())) {
            // A single-top activity already on top gets the new intent.
            below.controller.pause().newIntent(intent).resume();
            return;
        }
        if (below != null && below.controller != null && !below.paused) {
            below.paused = true;
            below.controller.pause();
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            // Another app's screen: it shows until the user comes back.
            stack.add(new Record(intent, null, resultTo, requestCode));
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            Intent started = new Intent(intent).setComponent(component);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started);
            Record record = new Record(started, controller, resultTo, requestCode);
            stack.add(record);
            controller.setup();
            // What it started while it was created came from it, not from the screen on top.
            for (ShadowActivity.IntentForResult next : takeStarts()) startFrom(starterOf(next, record), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Record r = stack.get(i);
            if (r.activity != null && r.activity.isFinishing()) {
                // A worker thread may have started another activity and finished this one since
                // the starts were taken: what it started comes first.
                if (startRequested()) return true;
                ShadowActivity shadow = shadowOf(r.activity);
                finish(r, shadow.getResultCode(), shadow.getResultIntent());
                return true;
            }
        }
        return false;
    }

    private void finish(Record r, int resultCode, Intent data) {
        stack.remove(r);
        if (r.controller != null) {
            (r.paused ? r.controller : r.controller.pause()).stop().destroy();
        }
        if (r.forwarded) {
            // its caller gets the result of the activity it handed on to
        } else if (r.resultTo != null && r.resultTo.activity != null && r.requestCode >= 0
                && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
            // The permission dialog's answer goes to onRequestPermissionsResult.
            shadowOf(r.resultTo.activity).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, resultCode, data);
        } else if (r.resultTo != null && r.resultTo.activity != null && r.requestCode >= 0) {
            shadowOf(r.resultTo.activity).callOnActivityResult(r.requestCode, resultCode, data);
        } else if (r.resultTo != null && r.requestCode >= 0) {
            lastResultCode = resultCode;
            lastResultData = data;
        }
        Record top = topRecord();
        if (top != null && top.paused && top.activity != null && !top.activity.isFinishing()) {
            top.paused = false;
            top.controller.resume();
        }
    }
}
