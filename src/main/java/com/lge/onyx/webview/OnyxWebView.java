/*
 * Wraps an Android WebView and turns its events into calls on one Listener. create() configures
 * the given view through setWebView, installs the chrome client and the view client, and sets up
 * cookies, so it must run before every other method except getUrl, because the view, flag,
 * listener and activity fields stay null until then. The two clients share mSuccessful: it is set
 * true when a page starts or a redirect is handed to the listener, and set false on an HTTP or SSL
 * error or on stopLoading. The chrome client reports that flag to the listener when progress
 * reaches 100. JavaScript alerts and confirms become native dialogs unless the activity is
 * finishing.
 */
package com.lge.onyx.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.StringUtil;
import com.lge.onyx.Onyx;
import com.lge.onyx.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OnyxWebView
{
	/**
	 * onPageRedirected returns true when the WebView should load the URL itself, since
	 * shouldOverrideUrlLoading negates it. onResourceRequested may return null to let the WebView
	 * fetch the resource normally.
	 */
	public interface Listener
	{
		void onErrorReceived(String description, String failingUrl, int errorCode);
		void onPageFinished(String url, boolean success);
		boolean onPageRedirected(String url);
		void onPageStarted(String url);
		WebResourceResponse onResourceRequested(String url);
		void onTitleReceived(String title);
	}

	private WebView mWebview					= null;
	/**
	 * Load result read at progress 100. create() allocates it, so the clients and stopLoading rely
	 * on create having run.
	 */
	private AtomicBoolean mSuccessful			= null;	
	
	private Listener mListener					= null;
	private Activity mActivity					= null;
	
	private boolean mLogging					= false;
	/**
	 * Incremented only while logging is on, and shared by the start and finish logs so their order
	 * can be traced.
	 */
	private int mStartStop						= 0;

	/**
	 * Loaded in place of an empty URL by loadUrl. While it is the started page, the touch listener
	 * consumes every touch.
	 */
	private final static String URL_ERROR		= ":LG Account";
	/**
	 * onPageStarted stops loading and goes back when a page starts with this URL.
	 */
	private final static String URL_INVALID		= "data:text/html,chromewebdata";

	private WebChromeClient mChromeClient = new WebChromeClient()
	{
		@Override public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			Logger.logConsole(Onyx.Console.TAG, consoleMessage);
			
        	// Returning true marks the message as handled here.
        	return true;
		}
		
		// The JsResult is settled once: by OK (confirm), by dismissing the dialog (cancel), or by
		// an immediate cancel when the activity is finishing. Returning true tells WebView that
		// this client handles the alert.
		@Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			DialogInterface.OnClickListener done = new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			};
			
			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					result.cancel();
				}
			};
			
			// Do not show a dialog while the activity is finishing
			if(mActivity.isFinishing())
			{
				Logger.warn("Trying to alert while activity is finishing!! -> ignore");
				result.cancel();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle(R.string.onyx_note);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.sp_cha_buttonOK_NORMAL, done);
				builder.setOnCancelListener(cancel);
				builder.create().show();
			}
			
			return true;
		}

		// Same pattern as onJsAlert, with a Cancel button added. OK makes the page's confirm()
		// return true, while Cancel or dismissing makes it return false.
		@Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
		{
			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();	
				}
			};
			
			DialogInterface.OnClickListener no = new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					result.cancel();
				}
			};
			
			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					result.cancel();
				}
			};
			
			if(mActivity.isFinishing())
			{
				Logger.warn("Trying to alert while activity is finishing!! -> ignore");
				result.cancel();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle(R.string.onyx_note);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.sp_cha_buttonOK_NORMAL, yes);
				builder.setNegativeButton(R.string.sp_cha_buttonCancel_NORMAL, no);
				builder.setOnCancelListener(cancel);
				builder.create().show();
			}
			
			return true;
		}

		@Override public void onProgressChanged(WebView view, int newProgress)
		{
			if(mLogging == true)
				Logger.info("### PROGRESS: %d ###", newProgress);

			// The listener's page-finished event comes from here, not from
			// WebViewClient.onPageFinished. It carries whatever the view client last stored in the
			// flag.
			if(newProgress == 100)
			{
				mListener.onPageFinished(getUrl(), mSuccessful.get());
			}
		}
		
		@Override public void onReceivedTitle(WebView view, String title)
		{
			// The raw title is passed on, unlike getTitle(), which returns null when the title
			// matches the URL.
			mListener.onTitleReceived(title);
		}
		
		@Override public void onCloseWindow(WebView window)
		{
			super.onCloseWindow(window);
		}
		
		// Serves window.open by building a new WebView with JavaScript on and sharing this chrome
		// client. The new view goes back through the WebViewTransport in resultMsg, and sending
		// the message lets WebView load the new window into it. The new view gets no view client
		// and is not attached to a layout here.
		@SuppressLint("SetJavaScriptEnabled")
		@Override
	    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
	    {
	        WebView dest = new WebView(view.getContext());
	        
	        dest.getSettings().setJavaScriptEnabled(true);
	        dest.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        dest.setWebChromeClient(this);

	        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj; 
	        transport.setWebView(dest);
	        resultMsg.sendToTarget();
	        
	        return true;
	    }
	};
	
	private WebViewClient mViewClient = new WebViewClient()
	{
		@Override public void onPageFinished(WebView view, String url)
		{
			if(mLogging == true)
				Logger.info("### FINISH (startStop=%d, url=%s) ###", ++mStartStop, url);

			// Writes cookies changed by the page to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if(mLogging == true)
				Logger.info("### START (startStop=%d, url=%s) ###", ++mStartStop, url);
			
			// Captures the started url. It consumes touches (returns true) only when that url is
			// URL_ERROR, and otherwise lets them reach the WebView.
			View.OnTouchListener listener = new View.OnTouchListener()
			{
				@Override public boolean onTouch(View view, MotionEvent event)
				{
					if(URL_ERROR.equals(url))
						Logger.warn("Touch is not allowed (url=%s)", url);
					
					return URL_ERROR.equals(url);
				}
			};
			
			if(URL_INVALID.equals(url))
			{
				Logger.warn("Invalid URL (%s)", url);
				Logger.warn("Stop loading and go back");
 
				mWebview.stopLoading();
				mWebview.goBack();
			}
			
			// Each start resets the flag, so a later error callback can mark this load failed
			// before progress reaches 100.
			mSuccessful.set(true);
			
			// Block touches on the error page
			mWebview.setOnTouchListener(listener);
			// A started page shows light gray, and both error callbacks switch it to white.
			mWebview.setBackgroundColor(Color.LTGRAY);
			
			mListener.onPageStarted(url);
		}

		@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Logger.error("HTTP error: [%s (%d)] on [%s]", description, errorCode, failingUrl);
								
			mSuccessful.set(false);
			mWebview.setBackgroundColor(Color.WHITE);
			mListener.onErrorReceived(description, failingUrl, errorCode);
		}

		@Override public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
		{
			Logger.error("SSL error: " + error);
			
			mSuccessful.set(false);
			mWebview.setBackgroundColor(Color.WHITE);
			// The load is refused, so the request does not stay pending. Error code 0 here means an
			// SSL failure with no WebView error code.
			handler.cancel();
			mListener.onErrorReceived("SSL error", error.getUrl(), 0);
		}
		
		@SuppressWarnings("deprecation")
		@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return mListener.onResourceRequested(url);
		}

		@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
		{			
			boolean result = true;

			if(mLogging == true)
				Logger.info("### REDIRECT (url=%s) ###", url);
			
			// These schemes open in other apps. Returning true keeps the WebView from loading
			// them, also when no app on the device takes them.
			try
			{
				if(url != null && url.startsWith("market://"))
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				
				else if(url != null && url.startsWith("tel:"))
					view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				
				else if(url != null && url.startsWith("sms:"))
					view.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				
				else
				{
					mSuccessful.set(true);
					result = !mListener.onPageRedirected(url);
				}
			}
			catch(ActivityNotFoundException e)
			{
				Logger.warn("No app opens [%s]", url);
			}
			
			return result;
		}
	};
	
	/**
	 * Applies the settings and installs both clients on the given view, then returns it so create
	 * can store it. The user agent keeps the default string and appends a suffix.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private WebView setWebView(WebView webView)
	{
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		
		// Append the LG Account user agent to the default one
		String userAgent = webView.getSettings().getUserAgentString();
		webView.getSettings().setUserAgentString(userAgent + " LGE/MC/LGACCOUNT/1.0 Mobile");
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// Mixed-content mode exists only from API 21 (Lollipop).
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		
		webView.setBackgroundColor(Color.LTGRAY);
		webView.setWebChromeClient(mChromeClient);
		webView.setWebViewClient(mViewClient);
		
		return webView;
	}
	
	public void addJScriptInterface(Object object, String name)
	{
		mWebview.addJavascriptInterface(object, name);
	}
	
	/**
	 * Also drops back/forward history, so goBack() returns false until new pages are visited.
	 * clearCache(true) includes disk files.
	 */
	public void clearCache()
	{
		mWebview.clearHistory();
		mWebview.clearCache(true);
	}
	
	/**
	 * context feeds CookieSyncManager. activity is checked before dialogs and finished by
	 * goBackOrFinish. listener receives every page event.
	 */
	@SuppressLint("NewApi")
	public void create(
			Context context, 
			WebView webView, // WebView
			Activity activity, // Back Event
			Listener listener) // Callback
	{
		mWebview = setWebView(webView);
		mSuccessful = new AtomicBoolean(false);
		
		mListener = listener;
		mActivity = activity;
		
		// createInstance must come before getInstance, which startCookieSync and stopCookieSync
		// also call.
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().sync();
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeExpiredCookie();
		// Session cookies are dropped on every create, so each setup starts without session
		// cookies kept from before.
		cookieManager.removeSessionCookie();
		
		// Third-party cookie control exists only from API 21.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
			cookieManager.setAcceptThirdPartyCookies(mWebview, true);
	}
	
	public void destroy()
	{
		// Nothing to do
	}

	/**
	 * Runs the code by loading a javascript: URL through loadUrl, which first stops any current
	 * load.
	 */
	public void executeJScript(String jscode, boolean showProgress)
	{
		loadUrl("javascript:" + jscode);
	}

	public WebSettings getSettings()
	{
		return mWebview.getSettings();
	}

	/**
	 * Both strings are passed through StringUtil.after with "://". The raw title is returned only
	 * when the processed title is non-null and differs, ignoring case, from the processed URL;
	 * otherwise the result is null.
	 */
	public String getTitle()
	{
		String title = StringUtil.after(mWebview.getTitle(), "://");
		String url = StringUtil.after(mWebview.getUrl(), "://");
		
		if(title != null && !title.equalsIgnoreCase(url))
		{
			return mWebview.getTitle();
		}
		else
		{
			return null;
		}
	}

	public String getUrl()
	{
		return (mWebview != null) ? mWebview.getUrl() : null;
	}
	
	/**
	 * Returns whether there was history to go back to.
	 */
	public boolean goBack()
	{
		boolean result = true;
		
		if(mWebview.canGoBack())
			mWebview.goBack();
		else
			result = false;
		
		return result;
	}
	
	public void goBackOrFinish()
	{
		// Finishes the activity once there is no history left.
		if(!goBack()) mActivity.finish();
			
	}
	
	public void loadData(String data, String mimeType, String encoding)
	{
		mWebview.loadData(data, mimeType, encoding);
	}
	
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
	{
		mWebview.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	public void loadUrl(String url)
	{
		loadUrl(url, null);
	}
	
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
	{
		// An empty URL (by StringUtil.empty) becomes URL_ERROR, and a null header map becomes an
		// empty map before loading.
		url = StringUtil.empty(url) ? URL_ERROR : url;
		additionalHttpHeaders = (additionalHttpHeaders == null) ? new HashMap<String, String>() : additionalHttpHeaders;
		
		// Any current load is stopped before the new one starts.
		mWebview.stopLoading();
		mWebview.loadUrl(url, additionalHttpHeaders);
	}
	
	public void startCookieSync()
	{
		CookieSyncManager.getInstance().startSync();
	}
	
	public void startLogging()
	{
		mLogging = true;
	}
	
	public void stopCookieSync()
	{
		CookieSyncManager.getInstance().stopSync();
	}
	
	public void stopLoading()
	{
		// Marks the load failed before stopping, so a finish reported later carries false unless a
		// new page start sets the flag true again.
		mSuccessful.set(false);
		mWebview.stopLoading();
	}

	public void stopLogging()
	{
		mLogging = false;
	}

	public boolean successful()
	{
		return mSuccessful.get();
	}
}
