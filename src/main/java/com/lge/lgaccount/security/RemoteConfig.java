/*
 * Fetches a JSON configuration from the server for the selected country and returns its
 * NO_REDIRECT_URLS array as a list of strings. getNoRedirectUrls gets the document once through
 * loadConfig, which runs JsonFetchTask on a one-thread executor, waits for it, and keeps the
 * result in a static cache for later calls. Any failure yields an empty list, and a failed load
 * leaves the cache null, so the next call fetches again.
 */
package com.lge.lgaccount.security;

import android.content.Context;

import com.lge.lgaccount.config.DebugConfig.CountryPref;
import com.lge.lgaccount.config.Endpoints;
import com.lge.lgaccount.signin.SignInUrlBuilder;
import com.lge.lib.common.HttpMethod;
import com.lge.lib.http.connection.ConnectionPool;
import com.lge.lib.http.connection.HttpConnection;
import com.lge.lib.http.connection.HttpResponse;
import com.lge.lib.logging.Logger;
import com.lge.lib.util.JsonEx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

/**
 * Remote configuration that lists the URLs which must not be redirected.
 */
public class RemoteConfig extends JsonEx {
	private static JsonEx configCache = null;

	/**
	 * Synchronized so that two first calls cannot both fetch; callers wait while the request runs.
	 */
	synchronized public static List<String> getNoRedirectUrls(Context context) {
		List<String> noRedirectUrls = new ArrayList<>();

		try {
			if (configCache == null) {
				configCache = loadConfig(context);
			}
			if (configCache == null) {
				throw new Exception("Invalid configuration");
			}

			JSONArray array = configCache.getJSONArray("NO_REDIRECT_URLS");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					noRedirectUrls.add(array.getString(i));
				}
			}
			for (String url : noRedirectUrls) {
				Logger.verbose("No redirect URL: " + url);
			}
		} catch (Exception e) {
			Logger.logException(e);
			// The list is replaced so that an error partway through the array never returns part
			// of the URLs.
			noRedirectUrls = new ArrayList<>();
		}
		return noRedirectUrls;
	}

	private static JsonEx loadConfig(Context context) {
		JsonEx json = null;
		try {
			// The URL depends on the country selected when the cache is first filled; choosing
			// another country later does not refresh the cached configuration.
			Endpoints endpoints = Endpoints.createForCountry(context, CountryPref.getSelectedCountry(context));
			String url = new SignInUrlBuilder().buildUrl(endpoints.configUrl);
			ExecutorService pool = Executors.newFixedThreadPool(1);
			JsonFetchTask task = new JsonFetchTask(url);
			Future<?> result = pool.submit(task);
			pool.shutdown();
			json = (JsonEx) result.get();
		} catch (Exception e) {
			Logger.logException(e);
		}
		return json;
	}

	private static class JsonFetchTask implements Callable {
		private String url = null;

		public JsonFetchTask(String url) {
			this.url = url;
		}

		public JsonEx fetchJson() throws Exception {
			Logger.verbose("Load JSON from [%s]", url);

			String content = null;
			ConnectionPool pool = null;
			HttpConnection conn = null;

			try {
				// A new pool is made for each fetch; the finally block disconnects and cancels it
				// whether the request succeeded or threw.
				pool = new ConnectionPool();
				conn = pool.newConnection();
				conn.setTimeout(5 * 1000);

				HttpResponse response = conn.request(HttpMethod.GET, url);
				if (response.statusCode() == 200) {
					content = response.getContent();
				}
				else {
					// A non-200 status throws, which reaches loadConfig through Future.get as an
					// ExecutionException and leaves its result null.
					throw new Exception("Invalid response: " + response.statusCode());
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (pool != null) {
					pool.cancelAll();
				}
			}

			return new JsonEx(content);
		}

		@Override
		public Object call() throws Exception {
			return fetchJson();
		}
	}
}
