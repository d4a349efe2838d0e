// Stands in for the start command's runner: stubs/run runs it to start the app as a phone would,
// step by step, against the sign-in service's stand-in.
package com.lge.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lge.lgaccount.database.AccountDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start of the app here: stubs/run writes its words to target/run-args.txt and runs this
 * class, which sets up the phone, sends the entry as the system or a client app would, does each
 * step as the user or the page would and prints what the phone shows after each one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    private Device device;
    private Device.AccountManagerAnswer answer;
    private int clients = 0;

    @Test
    public void run() throws Exception {
        // Runs only for stubs/run, which writes the words; in the test suite it is skipped.
        List<String> words = Files.readAllLines(Paths.get("target/run-args.txt"), StandardCharsets.UTF_8);
        words.removeIf(String::isEmpty);
        // The phone starts with a US SIM and network country, which a later country= setup word
        // can replace; a real phone's telephony service reports the country of the SIM and network
        // it actually has.
        device = new Device().country("US");
        int i = 0;
        // Setup words come first: country=, target-country=, google-account=, signed-in=user:password,
        // signed-in-google=email:googleId, client-app=package[:appId:serviceCode:name], revoke-token,
        // no-redirect=url,…, outage=path:status, network=off
        while (i < words.size() && setup(words.get(i))) {
            i++;
        }
        String entry = words.get(i++);
        print("> " + entry);
        if ("add-account".equals(entry)) {
            answer = device.addAccount("com.android.settings");
            device.follow(answer);
        } else if ("confirm".equals(entry)) {
            Account account = AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount")[0];
            Bundle options = new Bundle();
            options.putString("COUNTRYCODE", AccountDatabase.AccountSet.getInstance().countryCode);
            answer = device.confirmCredentials(account, options);
            device.follow(answer);
        } else if ("manage-space".equals(entry)) {
            // As the system's settings start it: the app's manage-space activity, for a result.
            String name = device.app.getPackageManager().getApplicationInfo("com.lge.lgaccount", 0).manageSpaceActivityName;
            device.startForResult(new Intent().setClassName("com.lge.lgaccount", name));
        } else {
            Intent intent = new Intent(entry);
            while (i < words.size() && words.get(i).startsWith("extra:")) {
                String[] kv = words.get(i++).substring(6).split("=", 2);
                intent.putExtra(kv[0], kv[1]);
            }
            device.startForResult(intent);
        }
        show();
        for (; i < words.size(); i++) {
            print("> " + words.get(i));
            step(words.get(i));
            show();
        }
        end();
    }

    /** Sets the phone up as this setup word says; false for a word that is not one. */
    private boolean setup(String word) throws Exception {
        String[] kv = word.split("=", 2);
        switch (kv[0]) {
            case "country": device.country(kv[1]); break;
            case "target-country": device.targetCountry(kv[1]); break;
            case "google-account": device.googleAccount(kv[1]); break;
            case "signed-in": {
                String[] up = kv[1].split(":", 2);
                device.signIn(up[0], up[1]);
                print("(signed in as " + AccountDatabase.AccountSet.getInstance().userId + ")");
                break;
            }
            case "signed-in-google": {
                // Signs in with Google, the contacts permission having been granted before.
                String[] g = kv[1].split(":", 2);
                shadowOf(device.app).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
                device.googleAccount(g[0]);
                device.follow(device.addAccount("com.android.settings"));
                device.click("Google");
                // The Google account picker's answer is made up here: the ID token is just the
                // text "id-token-" followed by the email. Real Google sign-in returns a token
                // signed by Google.
                device.chooseGoogleAccount(g[0], g[1], "id-token-" + g[0]);
                device.pageLoaded();
                device.submit("Continue", Map.of());
                print("(signed in as " + AccountDatabase.AccountSet.getInstance().userId + ", "
                        + AccountDatabase.AccountSet.getInstance().userType + ")");
                break;
            }
            case "client-app": {
                String[] app = kv[1].split(":", 4);
                if (app.length == 4) {
                    device.installClientApp(app[0], app[1], app[2], app[3]);
                } else {
                    // The example client (stubs/server/com/lge/stubs/client), preinstalled on the phone.
                    device.installClientApp(kv[1], 10100 + (clients++), true, com.lge.stubs.client.ExampleClientService.class,
                            com.lge.stubs.client.ExampleClientService.metaData(), com.lge.stubs.client.ExampleClientReceiver.class);
                }
                print("(client app " + app[0] + " installed)");
                break;
            }
            case "revoke-token": {
                String token = AccountDatabase.TokenSet.getInstance().token;
                Device.server().revokeToken(token);
                print("(token " + token + " revoked on the server)");
                break;
            }
            case "no-redirect": Device.server().setNoRedirectUrls(java.util.Arrays.asList(kv[1].split(","))); break;
            case "outage": {
                String[] ps = kv[1].split(":", 2);
                Device.server().setOutage(ps[0], Integer.parseInt(ps[1]));
                break;
            }
            case "network": Device.server().setOffline("off".equals(kv[1])); break;
            default: return false;
        }
        return true;
    }

    /** One step: what a user, the page or another app does. */
    private void step(String word) throws Exception {
        String[] parts = word.split(":", 2);
        String arg = (parts.length > 1) ? parts[1] : "";
        switch (parts[0]) {
            case "tap": device.click(arg); break;
            case "dialog": device.dialog(arg); break;
            case "menu": device.menu(arg); break;
            case "date": {
                String[] ymd = arg.split("-");
                device.pickDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
                break;
            }
            case "back": device.back(); break;
            case "loaded": device.pageLoaded(); break;
            case "wait": device.waitFor(Long.parseLong(arg)); break;
            case "redirect": print(device.redirect(arg) ? "  (the web view goes on to it)" : "  (the app kept the web view from it)"); break;
            case "page": print(device.fetchPage()); break;
            case "submit": {
                // submit:Button text[:name=value,name=value]
                String[] bf = arg.split(":", 2);
                Map<String, String> fields = new LinkedHashMap<>();
                if (bf.length > 1) {
                    for (String kv : bf[1].split(",")) {
                        String[] p = kv.split("=", 2);
                        fields.put(p[0], p[1]);
                    }
                }
                device.submit(bf[0], fields);
                break;
            }
            case "script": device.runPageScript(); break;
            case "onyx": {
                // onyx:kind:{json meta}
                String[] km = arg.split(":", 2);
                device.onyx(km[0], (km.length > 1) ? km[1] : "{}");
                break;
            }
            case "google": {
                // google:email:id:idToken, or google:cancel
                if ("cancel".equals(arg)) {
                    device.answer(Activity.RESULT_CANCELED, null);
                } else {
                    String[] g = arg.split(":");
                    // Without a given id, the Google id is made from the email's hash code, so one
                    // address gets the same id on every run. Google assigns that id itself.
                    device.chooseGoogleAccount(g[0], (g.length > 1) ? g[1] : "1" + Math.abs(g[0].hashCode()),
                            (g.length > 2) ? g[2] : "id-token-" + g[0]);
                }
                break;
            }
            case "other-app-back": device.answer(Activity.RESULT_CANCELED, null); break;
            case "permission": device.permissions("allow".equals(arg)); break;
            case "remove-in-settings": device.removeAccountInSettings(AccountManager.get(device.app).getAccountsByType("com.lge.lgaccount")[0]); break;
            default:
                if (parts[0].startsWith("onyx.")) {
                    // onyx.NAME[:arg|arg…]: a function of the bridge, its value printed
                    String[] args = (parts.length > 1) ? arg.split("\\|", -1) : new String[0];
                    print("  page got: " + device.onyxCall(parts[0].substring(5), args));
                    break;
                }
                throw new IllegalArgumentException("unknown step " + word);
        }
    }

    /** Prints the top screen: activity, title, texts and buttons, dialog, toast, web page. */
    private void show() {
        Device.Record top = device.topRecord();
        if (top == null) {
            print("  (no screen of the app open)");
        } else if (top.activity == null) {
            print("  other app's screen: " + top.intent);
        } else {
            Activity a = top.activity;
            print("  screen: " + a.getClass().getName() + "  title: " + a.getTitle());
            List<String> texts = new ArrayList<>();
            List<String> buttons = new ArrayList<>();
            collect(a.getWindow().getDecorView(), texts, buttons);
            if (!texts.isEmpty()) print("  texts: " + texts);
            if (!buttons.isEmpty()) print("  buttons: " + buttons);
            WebView web = device.webView();
            if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
                print("  web view loaded: " + shadowOf(web).getLastLoadedUrl());
                print("  with headers: " + shadowOf(web).getLastAdditionalHttpHeaders());
            }
            if (web != null && web.getUrl() != null && !web.getUrl().equals(device.pageUrl)) print("  web view shows: " + web.getUrl());
            if (device.pageUrl != null) print("  page: " + device.pageUrl);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            List<String> buttons = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts, buttons);
            print("  dialog: " + texts + " buttons: " + buttons);
        }
        if (ShadowToast.getTextOfLatestToast() != null) print("  last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void collect(View view, List<String> texts, List<String> buttons) {
        if (!view.isShown()) return;
        if (view instanceof Button) {
            buttons.add(((Button) view).getText().toString());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, buttons);
        }
    }

    private void end() throws Exception {
        print("== end ==");
        if (answer != null) {
            print("account manager caller got: " + (answer.result != null ? answer.result : "error " + answer.errorCode + " " + answer.errorMessage));
        }
        if (device.lastResultCode != Integer.MIN_VALUE) {
            print("calling app got: result " + device.lastResultCode + " " + device.lastResultData
                    + (device.lastResultData != null && device.lastResultData.getExtras() != null ? " " + device.lastResultData.getExtras() : ""));
        }
        print("stored account:\n" + (AccountDatabase.AccountSet.hasAccount() ? AccountDatabase.AccountSet.getInstance() : "(none)"));
        print("stored services: " + AccountDatabase.SignInSet.getInstance());
        print("stored token: " + AccountDatabase.TokenSet.getInstance().token);
        for (String call : device.clientCalls) print("client app service called: " + call);
        for (Account a : AccountManager.get(device.app).getAccounts()) print("system account: " + a.name + " (" + a.type + ")");
        for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
            print("broadcast: " + sent.getAction() + " " + sent.getComponent() + " " + (sent.getExtras() != null ? sent.getExtras() : ""));
        }
        android.app.NotificationManager notifications = (android.app.NotificationManager) device.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
            print("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT) + " opens " + shadowOf(n.contentIntent).getSavedIntent());
        }
        Activity last = device.top();
        if (last != null) {
            View root = last.getWindow().getDecorView();
            // The last screen is measured, laid out and drawn at a fixed 480 by 800 pixels, not at
            // the display size a phone would report.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/run-last-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("last screen: target/run-last-screen.png");
        }
    }

    private static void print(Object line) {
        System.out.println(line);
    }
}
