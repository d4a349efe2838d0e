/*
 * Shared base for the sign-in web screens. It registers itself as the web activity's listener and
 * owns a small thread pool that subclasses use to move work onto worker threads and back to the
 * main thread. It answers the web view's page callbacks: each finished page records its URL, and
 * the host check clears the title on pages outside the three portal host patterns. Requests for
 * two bundled script names are answered from the app's assets. A call from the page can post a
 * notification that opens the user's mail domain. The pool exists only between onCreate and
 * onDestroy, so the run helpers need to be called inside that window.
 */
package com.lge.lgaccount.signin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import com.lge.lgaccount.R;
import com.lge.lgaccount.config.DebugConfig;
import com.lge.lgaccount.security.RemoteConfig;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.UriEx;
import com.lge.onyx.webview.OnyxWebActivity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseSignInActivity extends OnyxWebActivity implements OnyxWebActivity.Listener {

    /**
     * The channel id is the simple name of this base class, "BaseSignInActivity", for every
     * subclass. Both the channel created below and the builder on Android O and later use it.
     */
    private static final String channelId = BaseSignInActivity.class.getSimpleName();
    private ThreadPool threadPool = null;
    /**
     * Maps a bundled file name to its MIME type. It is filled in onCreate and matched against the
     * last path segment of each requested URL.
     */
    private Map<String, String> localResources = null;
    /**
     * Last URL reported by onFinishPage. It stays null until the first page finishes, and in that
     * state isExternalUrl throws.
     */
    private String currentUrl = null;
    /**
     * Assigned only when the notification function runs, so createNotificationChannel returns
     * early if it is reached before that.
     */
    private NotificationManager notificationManager = null;

    /**
     * Delegates to the pool created in onCreate. Calling it before onCreate throws a
     * NullPointerException because the pool does not exist yet.
     */
    public void runOnWorkerThread(Runnable r) {
        threadPool.runOnWorkerThread(r);
    }

    /**
     * The delayed variant passes the delay to the pool's two-argument runOnWorkerThread.
     */
    public void runOnWorkerThreadDelayed(Runnable r, long delayMillis) {
        threadPool.runOnWorkerThread(r, delayMillis);
    }

    /**
     * Returns true only when the host of currentUrl matches none of the three portal patterns. For
     * example, news.example gives true, while sso.mobile.login-portal.example gives false. With no
     * finished page yet, it throws a NullPointerException.
     */
    public boolean isExternalUrl() {
        boolean result = false;
        if (currentUrl == null) {
            throw new NullPointerException();
        } else {
            UriEx uri = new UriEx(currentUrl);
            result =
                    !uri.isHostMatches("^.*\\.mobile\\.login-portal\\.example")
                    && !uri.isHostMatches("^.*\\.media-portal\\.example")
                    && !uri.isHostMatches("^.*\\.asset-storage\\.example");
        }
        return result;
    }

    public void runOnMainThread(Runnable r) {
        threadPool.runOnMainThread(r);
    }

    public void runOnMainThreadDelayed(Runnable r, long delayMillis) {
        threadPool.runOnMainThread(r, delayMillis);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {

        // Without a manager no channel is created. onExecuteFunc assigns the manager just before
        // calling this.
        if (null == notificationManager) {
            Logger.verbose("createNotificationChannel NotificationManager is null");
            return;
        }
        CharSequence name = getString(R.string.lgaccount);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, name, importance);
        Logger.verbose("NOTI_CHANNEL_ID : " + channelId);
        // Creating a channel that already exists does not duplicate it, so repeated notifications
        // can run this again.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onCancelPage() {
    }

    @Override
    public void onCloseWindow(int returnCode) {
        // Negative return codes cancel; zero and positive ones report success. For example, -1
        // gives RESULT_CANCELED and 0 gives RESULT_OK.
        AppUtil.closeActivity(this, (returnCode < 0) ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setTestMode(DebugConfig.FlagPref.isEnabled(this));
        super.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Registers this activity for the page callbacks below.
        super.setListener(this);

        // Init thread pool and local resource map
        threadPool = ThreadPool.create("SIGNIN", 2);
        // Only these two script names are served locally. The values are the MIME types handed to
        // WebResourceResponse.
        localResources = new HashMap<String, String>();
        localResources.put("onyx_v1.5.0.js", "application/javascript");
        localResources.put("common_v1.0.js", "application/javascript");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy thread pool
        threadPool.destroy();
    }

    @Override
    public void onExecuteFunc(String name, String callbackId, List<Object> args) {
        // Only this one function name is handled; any other name does nothing.
        if ("show_auth_email_notification".equals(name)) {
            Logger.verbose("Show authentication email notification");
            // The manager is fetched before channel creation because createNotificationChannel
            // reads this field.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.verbose("createNotificationChannel");
                createNotificationChannel();
            }
            String email = (String) args.get(0);
            int atIndex = (email != null) ? email.indexOf('@') : -1;
            String url = (atIndex != -1) ? "http://" + email.substring(atIndex + 1) : null;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.verbose("Notification.Builder with NOTI_CHANNEL_ID");
                builder = new Notification.Builder(this, channelId);
            } else {
                Logger.verbose("Notification.Builder");
                builder = new Notification.Builder(this);
            }
            builder.setTicker(getString(R.string.sp_cha_emailSentSuccess_NORMAL));
            builder.setSmallIcon(R.drawable.stat_notify_lgaccount);
            builder.setContentTitle(getString(R.string.lgaccount));
            builder.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.sp_cha_checkEmail_NORMAL)));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and puts the
            // newest data URL into it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            // The fixed id 256 makes a repeated call replace the earlier notification instead of
            // adding a second one.
            notificationManager.notify(256, builder.build());
        }
    }

    @Override
    public void onFinishPage(String url, boolean success) {
        // Only the URL's hash is logged, in hex, not the URL text.
        Logger.verbose("Finish (%X)", (url != null) ? url.hashCode() : 0);
        currentUrl = url;
        // A null URL makes isExternalUrl throw. The catch handles that like an external page and
        // clears the title as well.
        try {
            if (isExternalUrl()) {
                setTitle(null);
            }
        } catch (NullPointerException e) {
            setTitle(null);
        }
    }

    @Override
    public boolean onRedirectPage(String url) {
        boolean result = true;
        // The URL is checked for an exact string match in the remote list; returning false stops
        // the redirect.
        if (RemoteConfig.getNoRedirectUrls(this).contains(url)) {
            result = false;
            Logger.warn("Not allowed to redirect to [%s]", url);
        } else {
            Logger.verbose("Redirect (%X)", (url != null) ? url.hashCode() : 0);
            Logger.verbose("url=" + url);
        }
        return result;
    }

    @Override
    public WebResourceResponse onRequestResource(String url) {
        WebResourceResponse response = null;

        Uri uri = (url != null) ? Uri.parse(url) : null;
        String lastPathSegment = (uri != null) ? uri.getLastPathSegment() : null;
        if (localResources.containsKey(lastPathSegment)) {
            try {
                Logger.verbose("Load [%s] from local", lastPathSegment);
                String mimeType = localResources.get(lastPathSegment);
                String encoding = "utf-8";
                InputStream data = getAssets().open("web/" + lastPathSegment);

                response = new WebResourceResponse(mimeType, encoding, data);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return response;
    }

    @Override
    public void onStartPage(String url) {
        Logger.verbose("Start (%X)", (url != null) ? url.hashCode() : 0);
        Logger.verbose("url=" + url);
    }
}
