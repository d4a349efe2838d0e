package com.lge.lgaccount.security;

import android.content.Context;
import android.net.Uri;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.TelephonyUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CountryCodeDetector {
	private static String simCountryCode = null;
	private static String networkCountryCode = null;

	/**
	 * The class lock is held while waiting on the network, so concurrent callers queue behind the
	 * lookup for as long as the socket timeouts allow; a failed lookup leaves the cache null, so
	 * the next call tries again.
	 */
	synchronized public static String getNetworkCountryCode() {
		try {
			if (networkCountryCode == null) {
				ExecutorService pool = Executors.newFixedThreadPool(1);
				Future<?> result = pool.submit(new GoogleTldResolver());
				// shutdown lets the submitted task finish and then frees the thread; get blocks
				// until the resolver returns, or rethrows its exception wrapped in an
				// ExecutionException.
				pool.shutdown();
				networkCountryCode = (String) result.get();
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.error(e.getMessage());
		}
		Logger.verbose("Network country Code: " + networkCountryCode);
		return networkCountryCode;
	}

	public static boolean isMobileAndSimCountryMatch(Context context) {
		boolean result = false;
		String countryMcc = TelephonyUtil.getMobileCountryIso(context);
		String countrySim = TelephonyUtil.getSimCountryIso(context);
		// If either value is missing the answer is false instead of comparing against null.
		if (countryMcc == null || countrySim == null) {
			return false;
		}
		else {
			result = countryMcc.equals(countrySim);
		}
		return result;
	}

	synchronized public static String getSimCountryCode(Context context) {
		try {
			if (simCountryCode == null) {
				simCountryCode = TelephonyUtil.getSimCountryIso(context);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		Logger.verbose("SIM country Code: " + simCountryCode);
		return simCountryCode;
	}

	private static class GoogleTldResolver implements Callable {
		/**
		 * Splits on newlines, then on the first colon only, so values that contain colons stay
		 * whole; lines with no colon, such as the status line, are skipped, and a repeated name
		 * replaces the earlier value.
		 */
		public static LinkedHashMap<String, String> parseHeaders(String rawHeader) {
			LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
			for (String line : rawHeader != null ? rawHeader.split("\\n") : new String[]{}) {
				String[] elements = line != null ? line.split(":", 2) : null;
				if (elements != null && elements.length == 2) {
					if (headers.containsKey(elements[0])) headers.remove(elements[0]);
					headers.put(elements[0], elements[1]);
				}
			}
			return headers;
		}

		public String resolveGoogleTld() throws Exception {
			Logger.verbose("Resolve Google's Top Level Domain");

			// open socket
			Socket socket = new Socket();
			// connect to host
			socket.connect(new InetSocketAddress("www.google.com", 80), 5 * 1000);
			socket.setSoTimeout(5 * 1000);

			// make HTTP request
			BufferedWriter writer = null;
			BufferedReader reader = null;
			String line;
			StringBuffer rawHeader = new StringBuffer();
			String uri = null;
			LinkedHashMap<String, String> headers = null;
			String tld = null;

			Logger.verbose("how long time until receive Google TLD?");
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer.write("GET / HTTP/1.1\r\n");
			writer.write("Content-Length: 0\r\n");
			writer.write("Host: www.google.com:80\r\n");
			writer.write("\r\n");
			writer.flush();
			// Reads only the header block: the loop stops at the first empty line, which ends the
			// HTTP headers, so the body is never read.
			while ((line = reader.readLine()) != null && line.length() != 0) {
				rawHeader.append(line + "\r\n");
			}
			socket.close();

			// retrieve and parse Google TLD header.
			headers = parseHeaders(rawHeader.toString());
			uri = headers.containsKey("Location") ? headers.get("Location") : null;
			Uri parsedUri = uri != null ? Uri.parse(uri) : null;
			String host = parsedUri != null ? parsedUri.getHost() : null;
			int index = host != null ? host.lastIndexOf(".") : -1;
			tld = index != -1 ? host.substring(index + 1).toUpperCase(Locale.US) : null;

			Logger.debug("header: " + headers);
			Logger.debug("uri: " + parsedUri);
			Logger.debug("host: " + host);
			Logger.debug("tld: " + tld);
			if (tld == null) {
				throw new Exception("Invalid TLD with " + parsedUri);
			}
			else if (tld.equals("UK")) {
				return "GB";
			}
			// A generic TLD such as COM matches no ISO code and ends in the exception below.
			for (String iso : Locale.getISOCountries()) {
				if (iso.equals(tld)) return iso;
			}
			throw new Exception("No matched ISO code with " + tld);
		}

		@Override
		public Object call() throws Exception {
			return resolveGoogleTld();
		}
	}


}
