/*
 * Hosts a WebView page and lets that page drive native UI: navigation buttons, an options menu, a
 * list view, date pickers and progress dialogs. initView, which onCreate calls after choosing a
 * layout, builds an OnyxWebView wrapper and registers an OnyxWebIF bridge as its JavaScript
 * interface, with this activity as the listener of both. The page passes JavaScript function names
 * as callbacks. The activity stores them and later calls them through executeJScript, adding "()"
 * or an argument list to the name. Each onPageStarted clears the state tied to one page. Calls
 * that can arrive off the main thread run the work directly on the main looper or post it there.
 */
package com.lge.onyx.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.ArrayUtil;
import com.lge.lib.util.ProgressUtil;
import com.lge.lib.util.PropertyUtil;
import com.lge.lib.util.StringUtil;
import com.lge.onyx.Onyx;
import com.lge.onyx.OnyxError;
import com.lge.onyx.OnyxWebIF;
import com.lge.onyx.R;
import com.lge.sui.widget.calendar.SUIDefaultDateFormatter;
import com.lge.sui.widget.calendar.SUIDualCalendar;
import com.lge.sui.widget.control.SUICalendarPickerRuby;
import com.lge.sui.widget.control.SUIDrumDatePicker;
import com.lge.sui.widget.dialog.SUICalendarPickerDialogRuby;
import com.lge.sui.widget.dialog.SUIDrumDatePickerDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract, so a subclass supplies the concrete activity. The deprecation warnings covered here
 * include the Date(int, int, int) constructor that the drum picker callback uses.
 */
@SuppressWarnings("deprecation")
public abstract class OnyxWebActivity extends Activity implements
		ProgressUtil.Listener, OnyxWebIF.Listener, OnyxWebView.Listener {

	/**
	 * Optional hook that receives page events forwarded from OnyxWebView and the bridge. With no
	 * listener set, redirects return true and resource requests return null.
	 */
	public interface Listener {
		boolean onRedirectPage(String url);

		void onStartPage(String url);

		void onFinishPage(String url, boolean success);

		void onCancelPage();

		WebResourceResponse onRequestResource(String url);

		void onExecuteFunc(String functionName, String callback, List<Object> args);
	}

	/**
	 * The button callbacks are set by onShowNavigation and read by the onClick handlers.
	 * onPageStarted hides the buttons but does not clear these names.
	 */
	private Button mButtonBack = null;
	private Button mButtonNext = null;
	private Button mButtonNeutral = null;
	private Space mEmptyLeftSpace = null;
	private Space mEmptyMiddleSpace = null;
	private LinearLayout mLayoutNavigation = null;
	private String mBackButtonCallback = null;
	private String mNextButtonCallback = null;
	private String mNeutralButtonCallback = null;
	private WebView mWebView = null;
	private ListView mListView = null;
	private OnyxWebIF mWebIf = null;
	private OnyxWebView mOnyxWebView = null;
	private Listener mListener = null;
	/**
	 * Replaced with the page title in onPageFinished, so a value stored by setTitle lasts only
	 * until the next page finishes.
	 */
	private String mTitle = null;
	private boolean mTestMode = false;
	/**
	 * Set by startLoading, where any value that is not positive becomes the default. Every
	 * progress show that is not given its own timeout uses it.
	 */
	private long mProgressTimeout = 0;
	/**
	 * Two progress dialogs. mWebViewProgress covers page loads, and only its cancel stops the
	 * load. mOnyxJsProgress is shown at the page's request through onShowProgress.
	 */
	private ProgressUtil mWebViewProgress = null;
	private ProgressUtil mOnyxJsProgress = null;
	/**
	 * Per-page menu entries and back override. onPageStarted clears them, and a failed load also
	 * clears the back callback.
	 */
	private String[] mOnyxOptions = null;
	private String mOnyxOptionSelectCallback = null;
	private String mOnyxBackCallback = null;
	/**
	 * The date picker most recently shown, or null if showing it failed. Used to block a second
	 * picker and to react to configuration and multi-window changes.
	 */
	private AlertDialog mCurrentDialog = null;

	/**
	 * Each value is the UI version string times ten, for example "6.1" gives 61. UNKNOWN_UI is -1
	 * and sorts below all of them, so a test such as <= UI_50 also catches an unknown version.
	 */
	public static class UIVersion {
		public static final int UI_42 = 42;
		public static final int UI_50 = 50;
		public static final int UI_51 = 51;
		public static final int UI_60 = 60;
		public static final int UI_61 = 61;
		public static final int UI_62 = 62;
		public static final int UI_70 = 70;
		public static final int UI_71 = 71;
		public static final int UI_72 = 72;
		public static final int UI_80 = 80;
		public static final int UNKNOWN_UI = -1;
	}

	/**
	 * Reads the asset web/Error.html line by line and joins the lines with their line breaks
	 * dropped. Returns null when the asset cannot be opened or read.
	 */
	private String getHtmlFromAsset() {
		BufferedReader reader = null;
		StringBuilder html = new StringBuilder();
		String line = null;

		try {
			InputStream input = getAssets().open("web/Error.html");
			if (input != null) {
				reader = new BufferedReader(new InputStreamReader(input));
				while ((line = reader.readLine()) != null)
					html.append(line);
				return html.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Chooses the property name by SDK level and maps its exact string to a constant. The starting
	 * UI_70 is always overwritten. An absent value maps to UNKNOWN_UI, as does any unlisted one,
	 * including "4.2" to "6.2" on SDK 28 and above.
	 */
	private int getUIVersion() {
		int uiVer = UIVersion.UI_70;

		if (Build.VERSION.SDK_INT >= 28) {
			uiVer = (PropertyUtil.getAsString("ro.vendor.lge.lguiversion", "")
					.equals("7.0") ? UIVersion.UI_70 : PropertyUtil.getAsString(
					"ro.vendor.lge.lguiversion", "").equals("7.1") ? UIVersion.UI_71
					: PropertyUtil.getAsString("ro.vendor.lge.lguiversion", "")
							.equals("7.2") ? UIVersion.UI_72 : PropertyUtil.getAsString(
							"ro.vendor.lge.lguiversion", "").equals("8.0") ? UIVersion.UI_80
							: UIVersion.UNKNOWN_UI);
		} else {
			uiVer = (PropertyUtil.getAsString("ro.lge.lguiversion", "").equals(
					"4.2") ? UIVersion.UI_42 : PropertyUtil.getAsString(
					"ro.lge.lguiversion", "").equals("5.0") ? UIVersion.UI_50
					: PropertyUtil.getAsString("ro.lge.lguiversion", "")
							.equals("5.1") ? UIVersion.UI_51 : PropertyUtil
							.getAsString("ro.lge.lguiversion", "")
							.equals("6.0") ? UIVersion.UI_60 : PropertyUtil.getAsString(
							"ro.lge.lguiversion", "").equals("6.1") ? UIVersion.UI_61
							: PropertyUtil.getAsString("ro.lge.lguiversion",
									"").equals("6.2") ? UIVersion.UI_62 : PropertyUtil
									.getAsString("ro.lge.lguiversion", "")
									.equals("7.0") ? UIVersion.UI_70 : PropertyUtil
									.getAsString("ro.lge.lguiversion", "")
									.equals("7.1") ? UIVersion.UI_71 : PropertyUtil
									.getAsString("ro.lge.lguiversion", "")
									.equals("7.2") ? UIVersion.UI_72 : PropertyUtil
									.getAsString("ro.lge.lguiversion", "")
									.equals("8.0") ? UIVersion.UI_80 : UIVersion.UNKNOWN_UI);
		}

		return uiVer;
	}

	private boolean isMultiWindows(Activity activity) {
		if (Build.VERSION.SDK_INT >= 24) {
			return activity.isInMultiWindowMode();
		}

		return false;
	}

	/**
	 * Shows a calendar picker whose years run from a century ago to the current year. It returns
	 * the dialog, or null after showing a toast if building or showing it throws.
	 */
	private AlertDialog showSUICalenderDatePicker(final int y, final int m,
			final int d, final String dateSetCallback) {
		SUICalendarPickerRuby.OnDateChangedListener listener = new SUICalendarPickerRuby.OnDateChangedListener() {
			@Override
			public void onDateChanged(SUICalendarPickerRuby view,
					int calendarIndex, Calendar calendar) {
				// The chosen date is formatted as yyyy-MM-dd and split to get the numeric parts.
				// Picking year Y, month M and day D calls callback('Y-MM-DD', Y, M, D), with a
				// 1-based month.
				Date date = new Date(calendar.getTimeInMillis());
				SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
				String dateThemeDateStr = dtFormat.format(date);
				String[] dateThemeDateStrArray = dateThemeDateStr.split("-");
				int year = StringUtil.toInteger(dateThemeDateStrArray[0]);
				int month = StringUtil.toInteger(dateThemeDateStrArray[1]);
				int day = StringUtil.toInteger(dateThemeDateStrArray[2]);
				if (dateSetCallback != null)
					onExecuteJScript(
							dateSetCallback
									+ StringUtil.format("('%s', %d, %d, %d)",
											dateThemeDateStr, year, month, day),
							false);
			}
		};

		SUICalendarPickerDialogRuby dialog = null;

		try {
			Calendar calendar = Calendar.getInstance();
			// m arrives 1-based, and Calendar months are 0-based, so one is subtracted.
			calendar.set(y, m - 1, d);

			SUIDualCalendar calendarRuby = new SUIDualCalendar.Builder(this)
					.setMainCalendar(calendar,
							new SUIDefaultDateFormatter(this)).build();
			calendarRuby.setStartEndYear(Calendar.getInstance().get(
					Calendar.YEAR) - 100, Calendar.getInstance().get(
					Calendar.YEAR));
			SUICalendarPickerDialogRuby.Builder dialogBuilder = new SUICalendarPickerDialogRuby.Builder(
					this, listener);
			dialogBuilder.setDualCalendar(calendarRuby);
			dialog = dialogBuilder.build();
			dialog.show();
		} catch (Exception e) {
			Logger.debug(e.toString());
			AppUtil.showToast(this, "failed show CalenderDatePicker");
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Returns the shown drum dialog, or null after a toast if it throws. Unlike the calendar
	 * picker, m is passed to setDate unchanged.
	 */
	private AlertDialog showSUIDrumDatePicker(final int y, final int m,
			final int d, final String title, final String dateSetCallback) {
		SUIDrumDatePickerDialog.OnDateSetListener listener = new SUIDrumDatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(SUIDrumDatePicker view, int year, int month,
					int day) {
				// Formats the date in the device's short date format. A trailing dot is removed,
				// the other dots become slashes and spaces are dropped, so a form like "dd. MM.
				// yyyy." ends up as "dd/MM/yyyy". The Date constructor takes the year minus 1900
				// and a 0-based month.
				String dateThemeDateStr = DateFormat
						.getDateFormat(OnyxWebActivity.this)
						.format(new Date(year - 1900, month - 1, day))
						.toString().replaceAll("\\.$", "").replace(".", "/")
						.replace(" ", "");
				if (dateSetCallback != null)
					onExecuteJScript(
							dateSetCallback
									+ StringUtil.format("('%s', %d, %d, %d)",
											dateThemeDateStr, year, month, day),
							false);
			}
		};

		SUIDrumDatePickerDialog.TitleBuilder titleBuilder = new SUIDrumDatePickerDialog.TitleBuilder() {
			@Override
			public String getTitle(Calendar calendar, int type) {
				return title;
			}
		};

		SUIDrumDatePickerDialog dialog = null;

		try {
			SUIDrumDatePickerDialog.Builder builder = new SUIDrumDatePickerDialog.Builder(
					this, listener);
			builder.setStartEndYear(Calendar.getInstance().get(Calendar.YEAR)
					- 100, Calendar.getInstance().get(Calendar.YEAR));
			// With no title, no title builder is set.
			builder.setTitleBuilder((title == null) ? null : titleBuilder);
			builder.setMainTitleTextAppearance(R.style.Title);
			builder.setSubTitleTextAppearance(R.style.SubTitle);
			builder.setDate(y, m, d);
			dialog = builder.build();
			dialog.show();
		} catch (Exception e) {
			Logger.debug(e.toString());
			AppUtil.showToast(this, "failed show DrumDatePicker");
			dialog = null;
		}

		return dialog;
	}

	// Passes the error texts and code to the page's getErrorString function
	public void executeErrorStringtoJScript(String title, String message,
			String errorCode) {
		// Backslashes are escaped before quotes, so the backslashes added in front of quotes are
		// not doubled. For example, It's becomes It\'s inside the single-quoted JavaScript string.
		executeJScript("getErrorString('" + title.replace("\\", "\\\\").replace("'", "\\'") + "','"
				+ message.replace("\\", "\\\\").replace("'", "\\'") + "','"
				+ errorCode + "')", false);
	}

	/**
	 * Runs the script at once on the main thread. From any other thread it posts the script to the
	 * main looper, so it runs later.
	 */
	public void executeJScript(final String func, final boolean showProgress) {
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				mOnyxWebView.executeJScript(func, showProgress);
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper())
			mOnyxWebView.executeJScript(func, showProgress);
		else
			new Handler(Looper.getMainLooper()).post(proc);
	}

	/**
	 * Must run after setContentView, because it looks the views up by id. The page cache is
	 * cleared every time the views are built.
	 */
	public void initView() {
		mEmptyLeftSpace = findViewById(R.id.onyx_empty_left_space);
		mEmptyMiddleSpace = findViewById(R.id.onyx_empty_middle_space);
		mButtonBack = findViewById(R.id.onyx_button_back);
		mButtonNext = findViewById(R.id.onyx_button_next);
		mButtonNeutral = findViewById(R.id.onyx_button_neutral);
		mLayoutNavigation = findViewById(R.id.onyx_layout_navi);
		mWebView = findViewById(R.id.onyx_webview);
		mListView = findViewById(R.id.onyx_listview);

		mWebIf = new OnyxWebIF();
		mWebIf.create(this, this, this);

		mOnyxWebView = new OnyxWebView();
		mOnyxWebView.create(this, mWebView, this, this);
		mOnyxWebView.addJScriptInterface(mWebIf, mWebIf.getName());
		mOnyxWebView.clearCache();

		mProgressTimeout = Onyx.WebView.LOADING_TIMEOUT;
		mWebViewProgress = ProgressUtil.create(this,
				getString(R.string.onyx_loading), true, this);
		mOnyxJsProgress = ProgressUtil.create(this,
				getString(R.string.onyx_loading), false, this);
	}

	/**
	 * A case-sensitive prefix test against the error scheme. A null url is never an error URL.
	 */
	public boolean isErrorUrl(final String url) {
		if (url != null) {
			if (url.startsWith(OnyxError.Schema.LGA_ERROR_SCHEMA)) {
				Logger.verbose("Detected Error loadurl = " + url);
				return true;
			}
		}
		return false;
	}

	/**
	 * url is only checked for null. The result depends on the page currently loaded, whose URL is
	 * upper-cased before the prefix test.
	 */
	public boolean isErrorUrlLoaded(final String url) {
		if (url != null && mOnyxWebView.getUrl() != null) {
			if (mOnyxWebView.getUrl().toUpperCase(Locale.US)
					.startsWith(OnyxError.Schema.LGA_ERROR_SCHEMA)) {
				Logger.error("already loaded Error Url = "
						+ mOnyxWebView.getUrl());
				return true;
			}
		}
		return false;
	}

	/**
	 * url must not be null. The error HTML is loaded with the error URL as both base and history
	 * URL, so the current URL stays the error URL, which is what isErrorUrlLoaded tests. Only
	 * controls that are visible are hidden.
	 */
	public void loadErrorPage(final String url) {
		Logger.verbose("loadErrorPage = " + url);
		Logger.verbose("url = " + url);

		if (url.startsWith(OnyxError.Schema.LGA_ERROR_SCHEMA)) {

			mOnyxWebView.loadDataWithBaseURL(url, getHtmlFromAsset(),
					"text/html", "UTF-8", url);
			setInvisibleComponent(mButtonBack);
			setInvisibleComponent(mButtonNext);
			setInvisibleComponent(mButtonNeutral);
			setInvisibleComponent(mLayoutNavigation);

		} else
			Logger.error("invalid called ErrorPage");
	}

	@Override
	public void onBackPressed() {
		// A page-registered back callback takes over the back key completely. Without one, the
		// WebView goes back or the activity finishes.
		if (mOnyxBackCallback != null)
			executeJScript(mOnyxBackCallback + "()", false);
		else
			mOnyxWebView.goBackOrFinish();
	}

	public void onClickBackButton(View view) {
		if (mBackButtonCallback != null)
			executeJScript(mBackButtonCallback + "()", false);
	}

	public void onClickNeutralButton(View view) {
		if (mNeutralButtonCallback != null)
			executeJScript(mNeutralButtonCallback + "()", false);
	}

	public void onClickNextButton(View view) {
		if (mNextButtonCallback != null)
			executeJScript(mNextButtonCallback + "()", false);
	}

	@Override
	public void onCloseWindow(int steps) {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a showing picker matters. The calendar picker is refreshed, and the drum picker is
		// only logged.
		if ((mCurrentDialog == null) || (!mCurrentDialog.isShowing()))
			return;

		if ((mCurrentDialog instanceof SUICalendarPickerDialogRuby)) {
			Logger.verbose(
					"&&&& onConfigurationChanged SUICalendarPickerDialogRuby %%%%%%%%%%%%%");
			((SUICalendarPickerDialogRuby) mCurrentDialog).refresh();
		} else if ((mCurrentDialog instanceof SUIDrumDatePickerDialog)) {
			Logger.verbose(
					"&&&& onConfigurationChanged SUIDrumDatePickerDialog %%%%%%%%%%%%%");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar starts hidden. onPageFinished shows it once a page has a title.
		getActionBar().hide();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		// UI versions 4.2 and 5.0 below SDK 28 use a separate layout
		if (Build.VERSION.SDK_INT >= 28) {
			setContentView(R.layout.onyx_webactivity_layout);
		} else {
			if (!PropertyUtil.getAsString("ro.lge.lguiversion", "")
					.equals("4.2")
					&& !PropertyUtil.getAsString("ro.lge.lguiversion", "")
							.equals("5.0")) {
				setContentView(R.layout.onyx_webactivity_layout);
			} else {
				setContentView(R.layout.onyx_webactivity_layout_50);
			}
		}

		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are array indices, which onOptionsItemSelected passes to the page callback.
		// Returning false when there are no options keeps the menu from showing.
		if (!ArrayUtil.empty(mOnyxOptions)) {
			for (int i = 0; i < mOnyxOptions.length; i++)
				menu.add(Menu.NONE, i, Menu.NONE, mOnyxOptions[i]);
		}

		return !ArrayUtil.empty(mOnyxOptions);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The progress dialogs, the WebView wrapper and the bridge are released. Then any showing
		// picker is dismissed.
		mOnyxJsProgress.destroy();
		mWebViewProgress.destroy();
		mOnyxWebView.destroy();
		mWebIf.destroy();

		if ((mCurrentDialog != null) && (mCurrentDialog.isShowing())) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		}
	}

	@Override
	public void onErrorReceived(String description, String url, int errorCode) {
		Logger.verbose("errorCode = " + errorCode);
		Logger.verbose("url = " + url);
	}

	@Override
	public void onExecuteJScript(String script, boolean isOnlyScript) {
		executeJScript(script, false);
	}

	@Override
	public void onExecuteNativeFunc(String functionName, String callback,
			List<Object> args) {
		if (mListener != null) {
			mListener.onExecuteFunc(functionName, callback, args);
		}
	}

	@Override
	public void onGetToken(String errorCode) {
		// Maps a token error code to localized title and message strings for the page.
		// OPERATION_ERROR keeps its own code, and any unknown code is reported as GENERIC_ERROR.
		// errorCode must not be null.
		if (errorCode.equals(OnyxError.Case.NETWORK_ERROR)) {
			executeErrorStringtoJScript(
					getString(R.string.sp_no_connection_NORMAL),
					getString(R.string.account_attention_popup_message_connection_error),
					OnyxError.Case.NETWORK_ERROR);
		} else if (errorCode.equals(OnyxError.Case.NETWORK_TIMEOUT_ERROR)) {
			executeErrorStringtoJScript(
					getString(R.string.vpn_connection_timeout),
					getString(R.string.httpErrorTimeout),
					OnyxError.Case.NETWORK_TIMEOUT_ERROR);
		} else if (errorCode.equals(OnyxError.Case.TIMESET_ERROR)) {
			executeErrorStringtoJScript(getString(R.string.checkstarttime),
					getString(R.string.sp_incorrect_current_time_NORMAL),
					OnyxError.Case.TIMESET_ERROR);
		} else if (errorCode.equals(OnyxError.Case.GENERIC_ERROR)) {
			executeErrorStringtoJScript(
					getString(R.string.docs_webpages) + " "
							+ getString(R.string.upload_error),
					getString(R.string.sp_load_error1_NORMAL), OnyxError.Case.GENERIC_ERROR);
		} else if (errorCode.equals(OnyxError.Case.OPERATION_ERROR)) {
			executeErrorStringtoJScript(
					getString(R.string.docs_webpages) + " "
							+ getString(R.string.upload_error),
					getString(R.string.sp_load_error1_NORMAL),
					OnyxError.Case.OPERATION_ERROR);
		} else {
			executeErrorStringtoJScript(
					getString(R.string.docs_webpages) + " "
							+ getString(R.string.upload_error),
					getString(R.string.sp_load_error1_NORMAL), OnyxError.Case.GENERIC_ERROR);
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);

		// Every showing picker is dismissed except a drum picker on an old or unknown UI version.
		// Both branches of the last test dismiss. mCurrentDialog keeps its reference, but it no
		// longer shows, so a new picker can open.
		if ((mCurrentDialog == null) || (!mCurrentDialog.isShowing()))
			return;

		if (mCurrentDialog instanceof SUIDrumDatePickerDialog) {
			if (getUIVersion() <= UIVersion.UI_50)
				return;

			if (!isInMultiWindowMode) {
				mCurrentDialog.dismiss();
				return;
			}
		}

		if ((mCurrentDialog instanceof SUICalendarPickerDialogRuby)
				&& (isInMultiWindowMode))
			mCurrentDialog.dismiss();
		else
			mCurrentDialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		// The home item also reaches this point, so when an option callback is set it receives
		// android.R.id.home as an id as well.
		if (mOnyxOptionSelectCallback != null)
			executeJScript(mOnyxOptionSelectCallback + "(" + item.getItemId()
					+ ")", false);

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageFinished(String url, boolean success) {
		mWebViewProgress.dismiss();
		mWebViewProgress.setCancelable(false);
		// The title is taken from the page. A failed load clears it along with the navigation bar
		// and back callback, so the action bar is hidden. The listener is told before the bar is
		// updated.
		mTitle = mOnyxWebView.getTitle();

		if (!success) {
			Logger.warn("Failed to load [%s]", url);
			mLayoutNavigation.setVisibility(View.GONE);
			mOnyxBackCallback = null;
			mTitle = null;
		}

		if (mListener != null)
			mListener.onFinishPage(url, success);

		if (!StringUtil.empty(mTitle)) {
			getActionBar().setTitle(mTitle);
			getActionBar().show();
		} else {
			getActionBar().hide();
		}
	}

	@Override
	public boolean onPageRedirected(String url) {
		if (mListener != null)
			return mListener.onRedirectPage(url);
		else
			return true;
	}

	@Override
	public void onPageStarted(String url) {
		mWebIf.setPageUrl(url);

		if (url != null && !url.startsWith("file://")
				&& !url.contains("facebook") && !url.contains("amazon")
				&& !url.contains("naver"))
			mWebViewProgress.show(getString(R.string.onyx_loading),
					mProgressTimeout);

		// Resets the per-page UI: buttons and bar hidden, WebView shown in place of any list,
		// options and callbacks cleared. invalidateOptionsMenu makes onCreateOptionsMenu rebuild
		// with no items.
		mButtonBack.setVisibility(View.GONE);
		mButtonNext.setVisibility(View.GONE);
		mButtonNeutral.setVisibility(View.GONE);
		mLayoutNavigation.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		mOnyxOptions = null;
		mOnyxOptionSelectCallback = null;
		mOnyxBackCallback = null;

		mOnyxJsProgress.dismiss();
		invalidateOptionsMenu();

		if (mListener != null)
			mListener.onStartPage(url);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with startCookieSync in onResume, so cookies only sync while the activity is in
		// the foreground.
		mOnyxWebView.stopCookieSync();
	}

	@Override
	public void onProgressCanceled(ProgressUtil progress) {
		Logger.warn("Progress canceled (%s)",
				progress == mWebViewProgress ? "webViewProgress"
						: "onyxJsProgress");
		// Only a cancelled page load stops loading and goes back. A cancel of the script-requested
		// progress is only logged.
		if (progress == mWebViewProgress) {
			if (mListener != null)
				mListener.onCancelPage();
			mOnyxWebView.stopLoading();
			mOnyxWebView.goBackOrFinish();
		}
	}

	@Override
	public void onProgressTimedOut(ProgressUtil progress) {
		Logger.warn("Progress timed out (%s)",
				progress == mWebViewProgress ? "webViewProgress"
						: "onyxJsProgress");

		// Either dialog timing out loads the timeout error page, but only the page-load dialog
		// notifies the listener. Passing 0 resets mProgressTimeout to the default.
		if (progress == mWebViewProgress && mListener != null)
			mListener.onCancelPage();

		stopLoading();
		startLoading(OnyxError.getUrl(OnyxError.Case.NETWORK_TIMEOUT_ERROR), 0);
	}

	@Override
	public WebResourceResponse onResourceRequested(String url) {
		if (mListener != null)
			return mListener.onRequestResource(url);
		else
			return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		mOnyxWebView.startCookieSync();
	}

	@Override
	public void onSetBackPressed(String callback) {
		// A null callback restores the default back handling.
		mOnyxBackCallback = callback;
	}

	/**
	 * Old or unknown UI versions always use the drum picker; newer ones use it only in
	 * multi-window mode and otherwise use the calendar. The already-shown check runs on the
	 * caller's thread, and again in the posted runnable, so a second request posted before the
	 * first dialog exists opens no second picker.
	 */
	@Override
	public void onShowDatePicker(final int y, final int m, final int d,
			final String title, final String dateSetCallback) throws Exception {
		if ((mCurrentDialog != null) && (mCurrentDialog.isShowing())) {
			throw new Exception("Date picker is already shown");
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if ((mCurrentDialog != null) && (mCurrentDialog.isShowing())) {
					return;
				}

				// Older UI versions use the drum picker
				if (getUIVersion() <= UIVersion.UI_50) {
					mCurrentDialog = showSUIDrumDatePicker(y, m, d, title,
							dateSetCallback);
					return;
				}

				// Newer UI versions use the drum picker in multi-window mode,
				// the calendar picker otherwise
				if (isMultiWindows(OnyxWebActivity.this)) {
					mCurrentDialog = showSUIDrumDatePicker(y, m, d, title,
							dateSetCallback);
					return;
				}

				// This picker takes no title, so title is dropped on this path. If showing fails,
				// mCurrentDialog becomes null and a later request can proceed.
				mCurrentDialog = showSUICalenderDatePicker(y, m, d,
						dateSetCallback);
			}
		};

		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void onShowListView(final String[] items,
			final String itemSelectCallback) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (itemSelectCallback != null)
							executeJScript(itemSelectCallback + "(" + position
									+ ")", false);
					}
				};

				// The list replaces the WebView until the next onPageStarted shows the WebView
				// again. A tap passes the 0-based position, for example cb(2) for the third item.
				mWebView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(new ArrayAdapter<String>(
						OnyxWebActivity.this,
						R.layout.onyx_webactivity_listview, items));
				mListView.setOnItemClickListener(listener);
			}
		};

		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void onShowNavigation(final OnyxWebIF.Button back,
			final OnyxWebIF.Button next, final OnyxWebIF.Button neutral,
			final int buttonBarStyle) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean visible = false;

				// A null caption hides its button, although the enabled state and callback are
				// still stored.
				mButtonBack.setText(back.caption);
				mButtonBack.setEnabled(back.enable);
				mButtonBack
						.setVisibility(back.caption != null ? View.VISIBLE
								: View.GONE);

				mButtonNext.setText(next.caption);
				mButtonNext.setEnabled(next.enable);
				mButtonNext
						.setVisibility(next.caption != null ? View.VISIBLE
								: View.GONE);

				mButtonNeutral.setText(neutral.caption);
				mButtonNeutral.setEnabled(neutral.enable);
				mButtonNeutral.setVisibility(neutral.caption != null ? View.VISIBLE
						: View.GONE);

				mBackButtonCallback = back.callback;
				mNextButtonCallback = next.callback;
				mNeutralButtonCallback = neutral.callback;

				// The default style leaves both spaces as they were.
				if (mEmptyLeftSpace != null || mEmptyMiddleSpace != null) {
					switch (buttonBarStyle) {
					case OnyxWebIF.Button.BUTTON_BAR_STYLE_RIGHT_ARRAY:
						mEmptyLeftSpace.setVisibility(View.INVISIBLE);
						mEmptyMiddleSpace.setVisibility(View.GONE);
						break;
					case OnyxWebIF.Button.BUTTON_BAR_STYLE_EDGE_ARRAY:
						mEmptyLeftSpace.setVisibility(View.GONE);
						mEmptyMiddleSpace.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
					}
				}

				// The bar is shown only while at least one of the three buttons is visible.
				visible = mButtonBack.getVisibility() == View.VISIBLE
						|| mButtonNext.getVisibility() == View.VISIBLE
						|| mButtonNeutral.getVisibility() == View.VISIBLE;
				mLayoutNavigation.setVisibility(visible ? View.VISIBLE
						: View.GONE);

				Logger.debug(
						"%s navigation buttion (back=%s next=%s neutral=%s buttonStyles=%d)",
						(visible ? "Show" : "Hide"), back.caption, next.caption,
						neutral.caption, buttonBarStyle);
			}
		};

		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void onShowOptionMenu(String[] options, String optionSelectCallback) {
		// The menu is rebuilt from these fields by onCreateOptionsMenu.
		mOnyxOptions = options;
		mOnyxOptionSelectCallback = optionSelectCallback;
		invalidateOptionsMenu();
	}

	@Override
	public void onShowProgress(final boolean show, final String message,
			final String progressCallback) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (show) {
					// The page-load dialog is dismissed first, so only the script dialog shows. In
					// test mode "..." is added to the message.
					mWebViewProgress.dismiss();
					mOnyxJsProgress.show(
							message + (mTestMode ? "..." : ""),
							mProgressTimeout);
				} else {
					mOnyxJsProgress.dismiss();
				}

				// The callback receives whether the script dialog is showing once the request is
				// done, for example cb(true) after a show.
				if (progressCallback != null)
					executeJScript(
							progressCallback + "("
									+ mOnyxJsProgress.isShowing() + ")", false);
			}
		};

		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Override
	public void onTitleReceived(String title) {
	}

	public void setCacheMode(int cacheMode) {
		mWebView.getSettings().setCacheMode(cacheMode);
	}

	/**
	 * Only VISIBLE becomes GONE. An INVISIBLE view is left as it is.
	 */
	public void setInvisibleComponent(View view) {
		if (view.getVisibility() == View.VISIBLE)
			view.setVisibility(View.GONE);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setMultipleWindows(boolean multipleWindows) {
		mWebView.getSettings().setSupportMultipleWindows(multipleWindows);
	}

	/**
	 * Toggles WebView logging. It also adds a "..." suffix to script progress messages.
	 */
	public void setTestMode(boolean testMode) {
		mTestMode = testMode;
		if (mTestMode)
			mOnyxWebView.startLogging();
		else
			mOnyxWebView.stopLogging();
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public boolean showProgress(boolean show) {
		return showProgress(show, getString(R.string.onyx_loading),
				mProgressTimeout);
	}

	public boolean showProgress(boolean show, String message) {
		return showProgress(show, message, mProgressTimeout);
	}

	/**
	 * On the main thread it returns the result of the ProgressUtil call. Elsewhere it returns
	 * whether Handler.post queued the work.
	 */
	public boolean showProgress(final boolean show, final String message,
			final long timeout) {
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				if (show)
					mWebViewProgress.show(message, timeout);
				else
					mWebViewProgress.dismiss();
			}
		};

		return Looper.myLooper() == Looper.getMainLooper() ? (show ? mWebViewProgress
				.show(message, timeout) : mWebViewProgress.dismiss()) : new Handler(
				Looper.getMainLooper()).post(proc);
	}

	public void startLoading(final String data, final String mimeType,
			final String encoding) {
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				mOnyxWebView.loadData(data, mimeType, encoding);
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper())
			mOnyxWebView.loadData(data, mimeType, encoding);
		else
			new Handler(Looper.getMainLooper()).post(proc);
	}

	public void startLoading(String url, long timeout) {
		startLoading(url, null, timeout);
	}

	public void startLoading(final String url, final Map<String, String> headers,
			long timeout) {
		// The timeout is stored on the calling thread before any posting. Null headers become an
		// empty map.
		mProgressTimeout = timeout > 0 ? timeout : Onyx.WebView.LOADING_TIMEOUT;

		final Map<String, String> additionalHeaders = (headers != null) ? headers
				: new HashMap<String, String>();

		Logger.debug("url: " + url);
		Logger.debug("headers: " + headers);
		Logger.debug("timeout: " + timeout);

		Runnable proc = new Runnable() {
			@Override
			public void run() {

				// While an error page is current, every request is ignored. An error URL is loaded
				// from the asset after the current load is stopped. Any other URL goes to the
				// network with the headers.
				if (!isErrorUrlLoaded(url)) {
					if (isErrorUrl(url)) {
						mOnyxWebView.stopLoading();
						loadErrorPage(url);
					} else
						mOnyxWebView.loadUrl(url, additionalHeaders);
				}
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper()) {

			if (!isErrorUrlLoaded(url)) {
				if (isErrorUrl(url)) {
					mOnyxWebView.stopLoading();
					loadErrorPage(url);
				} else
					mOnyxWebView.loadUrl(url, additionalHeaders);
			}

		} else
			new Handler(Looper.getMainLooper()).post(proc);
	}

	/**
	 * Runs at once on the main thread, and is posted there from any other thread.
	 */
	public void stopLoading() {
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				mOnyxWebView.stopLoading();
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper())
			mOnyxWebView.stopLoading();
		else
			new Handler(Looper.getMainLooper()).post(proc);
	}
}
