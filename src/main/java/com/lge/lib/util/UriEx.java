/*
 * Wraps a URL string together with its parsed Uri so the file name and host can be read. A null
 * URL leaves the Uri null, and every accessor except getUrl then returns null or false.
 */
package com.lge.lib.util;

import android.net.Uri;

public class UriEx {
	private String	url;
	private Uri		uri;

	public UriEx(String url) {
		this.url	= url;
		this.uri	= (url != null) ? Uri.parse(url) : null;
	}

	public String getFileName() {
		return (uri != null) ? uri.getLastPathSegment() : null;
	}

	public String getHost() {
		return (uri != null) ? uri.getHost() : null;
	}

	public String getUrl() {
		return url;
	}

	public boolean isHostMatches(String regex) {
		final String host   = (uri != null) ? uri.getHost() : null;
		return ((host != null) && (regex != null)) ? host.matches(regex) : false;
	}
}
