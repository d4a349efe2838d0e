/*
 * Bridges page script to the native host: the page calls call with a kind and JSON text, which is
 * parsed into OnyxMeta and dispatched by kind to one handler. Each handler reads its entries and
 * either shows a Toast or AlertDialog itself or forwards the values to the Listener given to
 * create. In alerts, callback names from the page come back as script such as "name()" or
 * "name(2)", sent to onExecuteJScript when the user acts. Cookie methods use the shared
 * CookieManager, but only for URLs whose origin matches the page URL last passed to setPageUrl.
 */
package com.lge.onyx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.KVP;
import com.lge.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnyxWebIF {
    /**
     * Used to build dialogs and toasts and to load the default alert title; set only by create.
     */
    private Context mContext = null;
    /**
     * Receives every forwarded request. It is null until create runs, so a handler reached before
     * then throws NullPointerException, which call catches and logs.
     */
    private Listener mListener = null;
    /**
     * Checked with isFinishing before an alert, toast or date picker is shown.
     */
    private Activity mActivity = null;
    // The page loaded last. The cookie functions answer for its own origin only.
    private volatile String mPageUrl = null;

    /**
     * Implemented by the host to carry out requests that the bridge does not handle itself.
     * Methods reached through call run on the thread WebView uses for JavascriptInterface calls,
     * which is not the UI thread. Callback arguments are script function names, possibly null,
     * that the host may later run through onExecuteJScript.
     */
    public interface Listener {
        void onShowProgress(boolean bVisible, String sMessage, String sCallback);

        void onShowNavigation(Button backButton, Button nextButton, Button neutralButton,
                int buttonBarType);

        void onSetBackPressed(String sBackPressedCallback);

        void onCloseWindow(int steps);

        void onExecuteNativeFunc(String sFunctionName, String sFunctionCallback,
                List<Object> listArguments);

        void onExecuteJScript(String sScript, boolean isOnlyScript);

        void onShowDatePicker(int year, int month, int day, String title, String dateSetCallback)
                throws Exception;

        void onShowListView(String[] listItems, String itemSelectCallback);

        void onShowOptionMenu(String[] options, String optionSelectCallback);

        void onGetToken(String errorCode);
    }

    /**
     * Plain holder for one navigation button. Here enable defaults to false, but showNavigation
     * sets it to true when the page omits the matching key.
     */
    public static class Button {
        public String caption = null;
        public String callback = null;
        public boolean enable = false;

        /**
         * Values for the buttonBarType passed to onShowNavigation. showNavigation falls back to
         * RIGHT_ARRAY (1) when the page's value is absent or not an integer.
         */
        public static final int BUTTON_BAR_STYLE_RIGHT_ARRAY = 1;
        public static final int BUTTON_BAR_STYLE_EDGE_ARRAY = 2;
    }

    /**
     * Single entry point for page script. Every exception is caught and logged, including a null
     * kind, JSON that is not an object, or a failing handler, so the page gets no result or error
     * back. The boolean returned by the dispatcher is dropped.
     */
    @JavascriptInterface
    public void call(String sKind, String sMeta) {
        Logger.debug("kind=" + sKind);
        Logger.debug("meta=" + sMeta);

        try {
            if (sKind == null) {
                throw new Exception("Invalid kind");
            }

            call(sKind, new OnyxMeta(sMeta));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Matches kind exactly and case-sensitively, so an unknown kind such as "toast.hide" does
     * nothing and returns false. Handlers return false only when the activity is finishing.
     */
    private boolean call(String sKind, OnyxMeta meta) throws Exception {
        boolean result = false;

        if (sKind.equals("toast.show")) {
            result = showToast(meta);
        } else if (sKind.equals("alert.show")) {
            result = showAlert(meta);
        } else if (sKind.equals("listview.show")) {
            result = showListView(meta);
        } else if (sKind.equals("navigation.show")) {
            result = showNavigation(meta);
        } else if (sKind.equals("optionmenu.show")) {
            result = showOptionMenu(meta);
        } else if (sKind.equals("window.setback")) {
            result = setBackPressed(meta);
        } else if (sKind.equals("window.close")) {
            result = closeWindow(meta);
        } else if (sKind.equals("native.exec")) {
            result = execNative(meta);
        } else if (sKind.equals("progress.show")) {
            result = showProgress(meta);
        } else if (sKind.equals("datepicker.show")) {
            result = showDatePicker(meta);
        } else if (sKind.equals("getToken") ) {
            result = getToken(meta);
        }

        return result;
    }

    private boolean closeWindow(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }

        // steps defaults to 0 when absent or null and is passed on without any range check.
        int steps = meta.getInt("steps", 0);
        Logger.debug("steps=" + steps);

        mListener.onCloseWindow(steps);

        return true;
    }

    /**
     * Builds a typed argument list in array order and forwards it with the function and callback
     * names, either of which may be null. An element that is not an object, or an object without
     * "type" or "value", throws JSONException, and then the listener is not called at all.
     */
    private boolean execNative(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }
        List<Object> listArguments = new ArrayList<Object>();

        String sFunctionName = meta.getString("functionName");
        String sFunctionCallback = meta.getString("functionCallback");

        // Each argument is converted according to its declared type
        JSONArray functionArguments = meta.getJSONArray("functionArguments");
        if (functionArguments != null) {
            for (int i = 0; i < functionArguments.length(); i++) {
                JSONObject argument = functionArguments.getJSONObject(i);
                String type = argument.getString("type");
                if ("string".equals(type)) {
                    listArguments.add(argument.getString("value"));
                } else if ("number".equals(type)) {
                    // "number" values go through getInt, so 2.7 arrives as the Integer 2 and the
                    // fraction is lost.
                    listArguments.add(argument.getInt("value"));
                } else if ("boolean".equals(type)) {
                    listArguments.add(argument.getBoolean("value"));
                } else {
                    // Any other type string passes the raw JSON value through, which may be a
                    // JSONObject, a JSONArray or JSONObject.NULL.
                    listArguments.add(argument.get("value"));
                }
            }
        }

        Logger.debug("functionName=" + sFunctionName);
        Logger.debug("functionCallback=" + sFunctionCallback);
        Logger.debug("functionArguments=" + functionArguments);
        Logger.debug("args=" + listArguments);

        mListener.onExecuteNativeFunc(sFunctionName, sFunctionCallback, listArguments);

        return true;
    }

    private boolean getToken(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }

        // The page's "url" entry, possibly null, becomes the only argument to onGetToken.
        String sUrl = meta.getString("url");

        mListener.onGetToken(sUrl);

        return true;
    }

    private boolean setBackPressed(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }

        // A missing backCallback forwards null, and the listener receives it as is.
        String sBackPressedCallback = meta.getString("backCallback");
        Logger.debug("backCallback=" + sBackPressedCallback);

        mListener.onSetBackPressed(sBackPressedCallback);

        return true;
    }

    // -> Alert를 사용하기 전에 Activity의 상태를 체크한다 (Show할 수 있는지 여부)
    private boolean showAlert(OnyxMeta meta) throws Exception {
        // The finishing check comes before the meta null check, so a finishing activity returns
        // false without reading the meta.
        if (mActivity.isFinishing()) {
            Logger.warn("Trying to alert while activity is finishing!! -> ignore");

            return false;
        } else {
            if (meta == null) {
                throw new Exception("Invalid meta");
            }
            // Every entry is optional: a missing key yields null for the strings and for
            // listItems, and false for cancelable.
            String sTitle = meta.getString("title");
            String sMessage = meta.getString("message");
            String[] listItems = meta.getStringArray("listItems");
            final String listItemsCallback = meta.getString("listItemsCallback");
            String sPositiveButtonCaption = meta.getString("positiveButtonCaption");
            final String positiveButtonCallback = meta.getString("positiveButtonCallback");
            String sNegativeButtonCaption = meta.getString("negativeButtonCaption");
            final String negativeButtonCallback = meta.getString("negativeButtonCallback");
            String sNeutralButtonCaption = meta.getString("neutralButtonCaption");
            final String neutralButtonCallback = meta.getString("neutralButtonCallback");
            boolean bCancelable = meta.getBoolean("cancelable", false);
            final String cancelCallback = meta.getString("cancelCallback");

            Logger.debug("title=" + sTitle);
            Logger.debug("message=" + sMessage);
            Logger.debug("listItems=" + listItems);
            Logger.debug("listItemsCallback=" + listItemsCallback);
            Logger.debug("positiveButtonCaption=" + sPositiveButtonCaption);
            Logger.debug("positiveButtonCallback=" + positiveButtonCallback);
            Logger.debug("negativeButtonCaption=" + sNegativeButtonCaption);
            Logger.debug("negativeButtonCallback=" + negativeButtonCallback);
            Logger.debug("neutralButtonCaption=" + sNeutralButtonCaption);
            Logger.debug("neutralButtonCallback=" + neutralButtonCallback);
            Logger.debug("cancelable=" + bCancelable);
            Logger.debug("cancelCallback=" + cancelCallback);

            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            // A null title falls back to the onyx_note string resource, while a null message is
            // passed through unchanged.
            alert.setTitle(sTitle == null ? mContext.getString(R.string.onyx_note) : sTitle);
            alert.setMessage(sMessage);
            alert.setCancelable(bCancelable);
            // The listener receives the zero-based index of the tapped item, so with
            // listItemsCallback "onPick" a tap on the third item runs "onPick(2)".
            alert.setItems(listItems, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listItemsCallback != null) {
                        mListener.onExecuteJScript(listItemsCallback + "(" + which + ")", false);
                    }
                }
            });

            // Button callbacks run with empty parentheses, so "onOk" becomes "onOk()". A null
            // callback makes the button do nothing beyond the dialog's own dismissal.
            alert.setPositiveButton(sPositiveButtonCaption,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (positiveButtonCallback != null) {
                                mListener.onExecuteJScript(positiveButtonCallback + "()", false);
                            }
                        }
                    });

            alert.setNegativeButton(sNegativeButtonCaption,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (negativeButtonCallback != null) {
                                mListener.onExecuteJScript(negativeButtonCallback + "()", false);
                            }
                        }
                    });

            alert.setNeutralButton(sNeutralButtonCaption,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (neutralButtonCallback != null) {
                                mListener.onExecuteJScript(neutralButtonCallback + "()", false);
                            }
                        }
                    });

            // Runs only when the dialog is cancelled, e.g. by the back key. setCancelable(false)
            // prevents that, and false is what applies when "cancelable" is absent.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (cancelCallback != null) {
                        mListener.onExecuteJScript(cancelCallback + "()", false);
                    }
                }
            });

            // show returns at once, and the listeners above fire later from user input using the
            // final strings captured here.
            alert.show();

            return true;
        }
    }

    private boolean showDatePicker(OnyxMeta meta) throws Exception {
        // Like showAlert, returns false for a finishing activity before the meta is checked.
        if (mActivity.isFinishing()) {
            Logger.warn("Trying to alert while activity is finishing!! -> ignore");

            return false;
        }

        if (meta == null) {
            throw new Exception("Invalid meta");
        }
        String title = meta.getString("title");

        // The date fields are read as strings and converted with StringUtil.toInteger. Any field
        // outside its range below is replaced with today's value before being forwarded.
        int year = StringUtil.toInteger(meta.getString("year"));
        int month = StringUtil.toInteger(meta.getString("month"));
        int day = StringUtil.toInteger(meta.getString("day"));

        String sDateSetCallback = meta.getString("dateSetCallback");

        // validation
        if (year < 1900) {
            // Any year below 1900 becomes the current year; there is no upper bound.
            year = Calendar.getInstance().get(Calendar.YEAR); // set current year
        }
        if (month < 1 || month > 12) {
            // Calendar.MONTH counts from 0, so the +1 keeps the forwarded month one-based: in
            // March it yields 2, which is forwarded as 3.
            month = Calendar.getInstance().get(Calendar.MONTH); // set current month
            month += 1;
        }
        if (day < 1 || day > 31) {
            // Calendar.DATE is the day of the month, matching the 1 to 31 range checked above.
            day = Calendar.getInstance().get(Calendar.DATE); // set current day
        }

        mListener.onShowDatePicker(year, month, day, title, sDateSetCallback);

        return true;
    }

    private boolean showListView(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }

        // items and itemSelectCallback are both optional, so either may reach onShowListView as
        // null.
        String[] listItems = meta.getStringArray("items");
        String sCallback = meta.getString("itemSelectCallback");

        mListener.onShowListView(listItems, sCallback);

        return true;
    }

    private boolean showNavigation(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }
        // Preset so that the listener always receives a valid style even when parsing below fails.
        int buttonBarType = Button.BUTTON_BAR_STYLE_RIGHT_ARRAY;

        Button backButton = new Button();

        backButton.caption = meta.getString("backButtonCaption");
        backButton.callback = meta.getString("backButtonCallback");
        // Each button's enable defaults to true when its key is absent or null, while captions and
        // callbacks default to null.
        backButton.enable = meta.getBoolean("enableBackButton", true);

        Button nextButton = new Button();
        nextButton.caption = meta.getString("nextButtonCaption");
        nextButton.callback = meta.getString("nextButtonCallback");
        nextButton.enable = meta.getBoolean("enableNextButton", true);

        Button neutralButton = new Button();
        neutralButton.caption = meta.getString("neutralButtonCaption");
        neutralButton.callback = meta.getString("neutralButtonCallback");
        neutralButton.enable = meta.getBoolean("enableNeutralButton", true);

        Logger.verbose("buttonBarType = " + meta.getString("buttonBarType"));
        try {
            // An absent or non-numeric value leaves RIGHT_ARRAY. For example, "2" gives
            // EDGE_ARRAY, "x" gives 1, and other integers such as "7" pass through unchanged.
            buttonBarType = Integer.parseInt(meta.getString("buttonBarType"));
        } catch (NullPointerException e) {
            buttonBarType = Button.BUTTON_BAR_STYLE_RIGHT_ARRAY;
        } catch (NumberFormatException e) {
            buttonBarType = Button.BUTTON_BAR_STYLE_RIGHT_ARRAY;
        } finally {
            Logger.debug("backButtonCaption=" + backButton.caption);
            Logger.debug("backButtonCallback=" + backButton.callback);
            Logger.debug("enableBackButton=" + backButton.enable);
            Logger.debug("nextButtonCaption=" + nextButton.caption);
            Logger.debug("nextButtonCallback=" + nextButton.callback);
            Logger.debug("enableNextButton=" + nextButton.enable);
            Logger.debug("neutralButtonCaption=" + neutralButton.caption);
            Logger.debug("neutralButtonCallback=" + neutralButton.callback);
            Logger.debug("enableNeutralButton=" + neutralButton.enable);
            Logger.debug("buttonBarType=" + buttonBarType);
            // Placed in finally so the listener is called after the parse, whether the parse
            // succeeded or its failure was caught.
            mListener.onShowNavigation(backButton, nextButton, neutralButton, buttonBarType);
        }
        return true;
    }

    private boolean showOptionMenu(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }

        // options and optionSelectCallback may both reach the listener as null.
        String[] options = meta.getStringArray("options");
        String optionSelectCallback = meta.getString("optionSelectCallback");

        mListener.onShowOptionMenu(options, optionSelectCallback);

        return true;
    }

    private boolean showProgress(OnyxMeta meta) throws Exception {
        if (meta == null) {
            throw new Exception("Invalid meta");
        }

        // visible defaults to false, so a meta without it passes false along with the optional
        // message and callback.
        boolean bVisible = meta.getBoolean("visible", false);
        String sMessage = meta.getString("message");
        String progressCallback = meta.getString("progressCallback");

        mListener.onShowProgress(bVisible, sMessage, progressCallback);

        return true;
    }

    // -> Toast를 사용하기 전에 Activity의 상태를 체크한다 (Show할 수 있는지 여부)
    private boolean showToast(OnyxMeta meta) throws Exception {
        if (mActivity.isFinishing()) {
            Logger.warn("Trying to alert while activity is finishing!! -> ignore");

            return false;
        } else {
            if (meta == null) {
                throw new Exception("Invalid meta");
            }

            // Toast offers only two lengths. LENGTH_SHORT (0, also the default when absent) stays
            // short, and any other number, e.g. 3000, becomes LENGTH_LONG.
            int duration = meta.getInt("duration", Toast.LENGTH_SHORT);
            String sMessage = meta.getString("message");

            Logger.debug("duration=" + duration);
            Logger.debug("message=" + sMessage);

            Toast.makeText(mContext, sMessage,
                    (duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG))
                    .show();

            return true;
        }
    }

    public OnyxWebIF() {}

    public String getName() {
        return "onyx";
    }

    /**
     * Must be called before the object is used from script. It only stores the three references,
     * and destroy does not clear them.
     */
    public void create(Context context, Activity activity, Listener listener) {
        mContext = context;
        mListener = listener;
        mActivity = activity;
    }

    public void destroy() {}

    /**
     * Sets the origin that the cookie methods accept. Until it is called, queryCookies never reads
     * the store and setCookie returns false. The field is volatile, so a value written on one
     * thread is seen by bridge calls running on the WebView bridge thread.
     */
    public void setPageUrl(String url) {
        mPageUrl = url;
    }

    private boolean isPageOrigin(String url) {
        Uri page = (mPageUrl != null) ? Uri.parse(mPageUrl) : null;
        Uri other = (url != null) ? Uri.parse(url) : null;
        return page != null && other != null && page.getHost() != null
                && page.getHost().equalsIgnoreCase(other.getHost())
                && page.getScheme().equalsIgnoreCase(other.getScheme())
                && page.getPort() == other.getPort();
    }

    @JavascriptInterface
    public int getVersionCode() {
        return Onyx.Version.VERSION_CODE;
    }

    @JavascriptInterface
    public String getVersionName() {
        return Onyx.Version.VERSION_NAME;
    }

    /**
     * Serializes the cookies from queryCookies as "name=value;" pairs in HashMap order, which is
     * unspecified. For example, {a=1, b=null} gives "a=1;b=;" or "b=;a=1;", and a null value
     * becomes an empty string.
     */
    @JavascriptInterface
    public String getCookies(String url) {
        StringBuffer buff = new StringBuffer();

        Map<String, String> cookies = queryCookies(url);
        for (String name : cookies.keySet()) {
            buff.append(name);
            buff.append("=");
            buff.append(cookies.get(name) != null ? cookies.get(name) : "");
            buff.append(";");
        }

        Logger.debug("getCookies (url=%s): %d cookies", url, cookies.size());

        return buff.toString();
    }

    @JavascriptInterface
    public boolean setCookie(String url, String cookie) {
        boolean result = true;

        if (url != null && cookie != null && isPageOrigin(url)) {
            CookieManager.getInstance().setCookie(url, cookie);
            CookieSyncManager.getInstance().sync();

            Logger.debug("Cookie set (url=%s)", url);
        } else {
            Logger.error("Failed to set cookie (url=%s, cookie is null=%s)", url, cookie == null);

            result = false;
        }

        return result;
    }

    @JavascriptInterface
    public String getCookie(String url, String name) {
        Map<String, String> cookies = queryCookies(url);
        String cookie = cookies.get(name);
        Logger.debug("getCookie (url=%s, name=%s): found=%s", url, name, cookie != null);

        return cookie;
    }

    @JavascriptInterface
    public boolean hasCookie(String url, String name) {
        // Returns false in the same two cases, and removeCookie relies on this to decide whether
        // to write anything.
        boolean hasKey = queryCookies(url).containsKey(name);
        Logger.debug("hasCookie=" + hasKey);

        return hasKey;
    }

    @JavascriptInterface
    public int removeCookies(String url) {
        int numberOfCookies = 0;
        Map<String, String> cookies = queryCookies(url);

        if (cookies.size() > 0) {
            for (String name : cookies.keySet()) {
                // The past expiry date marks the cookie as already expired, which is what lets
                // removeExpiredCookie below delete it.
                String cookie = name + "=;expires=Thu, 01-Jan-1970 00:00:01 GMT";
                CookieManager.getInstance().setCookie(url, cookie);
            }

            CookieManager.getInstance().removeExpiredCookie();
            CookieSyncManager.getInstance().sync();

            Logger.debug("%d cookies removed (url=%s)", cookies.size(), url);

            numberOfCookies = cookies.size();
        } else {
            Logger.warn("No cookies to remove (url=%s)", url);
        }

        return numberOfCookies;
    }

    @JavascriptInterface
    public boolean removeCookie(String url, String name) {
        boolean result = true;

        // Checks with hasCookie first, so the same origin rule applies, and nothing is written
        // when the name is not found.
        if (hasCookie(url, name)) {
            CookieManager.getInstance().setCookie(url, name + "=;expires=Thu, 01-Jan-1970 00:00:01 GMT");

            CookieManager.getInstance().removeExpiredCookie();
            CookieSyncManager.getInstance().sync();

            Logger.debug("Cookie removed (url=%s, name=%s)", url, name);
        } else {
            Logger.warn("No cookie to remove (url=%s, name=%s)", url, name);

            result = false;
        }

        return result;
    }

    /**
     * Has no JavascriptInterface annotation, so WebView does not expose it to page script; every
     * cookie bridge method reads through it. It syncs first and reads the store only for a url in
     * the page origin. It then splits the text on ";" and each part on "=" with KVP, and
     * unparsable parts are logged and skipped.
     */
    public Map<String, String> queryCookies(String url) {
        CookieSyncManager.getInstance().sync();

        Map<String, String> cookies = new HashMap<String, String>();

        String strCookies = null;
        if (url != null && isPageOrigin(url)) {
            strCookies = CookieManager.getInstance().getCookie(url);
        }
        List<String> arrCookies = StringUtil.split(strCookies, ";");
        for (String cookie : arrCookies) {
            KVP<String, String> kvp = KVP.parseString(cookie, "=");
            if (kvp != null) {
                // A repeated cookie name keeps only its last value, since put overwrites the
                // earlier entry.
                cookies.put(kvp.getKey(), kvp.getValue());
            } else {
                Logger.error("Invalid cookie: " + cookie);
            }
        }

        return cookies;
    }
}
