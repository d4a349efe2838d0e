/*
 * Gives the current time as a string of epoch seconds, taken either from a server's Date header or
 * from the device clock. getServerTime uses the URL set in the constructor or through setUrl,
 * while fetchServerTime accepts any URL. Each fetch takes a new connection from the shared pool,
 * disconnects it afterwards and cancels the pool's work, and close does the same cancel.
 */
package com.lge.oauth;

import com.lge.lib.logging.Logger;
import com.lge.lib.common.HttpMethod;
import com.lge.lib.http.connection.ConnectionPool;
import com.lge.lib.http.connection.HttpConnection;
import com.lge.lib.util.DateTimeUtil;
import com.lge.lib.util.StringUtil;

public class ServerClock {
	private String url = null;
	private ConnectionPool pool = null;
	
	
	public ServerClock() {
		pool = new ConnectionPool();
	}
	public ServerClock(String url) {
		this.url = url;
		pool = new ConnectionPool();
	}
	
	private long nowSeconds() {
		return System.currentTimeMillis()/1000L;
	}
	
	public void close() {
		if( pool != null ) pool.cancelAll();
	}
	
	public void setUrl(String url) {
		if( url != null ) this.url = ( ( url == null || url.startsWith("http") ) ? url : ("https://" + url) );
	}
	public String getServerTime() {
		return fetchServerTime(url);
	}
	public String fetchServerTime(String url) {
		// With no URL the device clock is used, e.g. 1700000000123 ms gives "1700000000".
		if( url == null ) return StringUtil.toString(nowSeconds());
		
		HttpConnection conn = pool.newConnection();
		
		try {
			conn.setTimeout(10000);
			
			// the server time is taken from the "date" header of a HEAD response
			String dateHeader =
				conn
					.request(HttpMethod.HEAD, url)
					.getHeader("date");
			
			// The Date header is parsed in the HTTP date format as GMT. A response without the
			// header yields "0", not the local time.
			return ( dateHeader != null ) ? StringUtil.toString(DateTimeUtil.toTimestamp("EEE, dd MMM yyyy HH:mm:ss Z", dateHeader, DateTimeUtil.TIMEZONE_GMT, null)) : "0";
		} catch(com.lge.lib.http.error.HttpException e) {
			Logger.logException(e);
			return StringUtil.toString(nowSeconds());
		} finally {
			if( conn != null ) conn.disconnect();
			if( pool != null ) pool.cancelAll();
		}
	}
}
