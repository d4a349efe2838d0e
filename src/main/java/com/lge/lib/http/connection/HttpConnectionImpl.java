package com.lge.lib.http.connection;

import com.lge.lib.common.HttpHeader;
import com.lge.lib.common.HttpMethod;
import com.lge.lib.http.body.HttpBody;
import com.lge.lib.http.body.ProgressListener;
import com.lge.lib.http.body.UrlEncodedBody;
import com.lge.lib.http.trace.RequestTrace;
import com.lge.lib.http.error.HttpException;
import com.lge.lib.http.error.InvalidInputException;
import com.lge.lib.log.Logger;
import com.lge.lib.log.UnicodeEscaper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class HttpConnectionImpl implements HttpConnection {
	
	private HttpURLConnection urlConnection 	= null;
	private HttpMethod method 					= HttpMethod.GET;
	private String alias 						= null;
	/**
	 * reset() restores this same 30000 ms default after every disconnect or failed request.
	 */
	private int timeout 						= 30000; //default connection timeout is 30sec.
	private boolean keepAlive 					= true;
	private boolean useCaches 					= false;
	private boolean chunked 					= false;

	private final ConnectionPool pool;
	private RequestTrace trace					= null;
	private long sentBytes 						= 0;

	private List<HttpBody> contents				= null;	
	private Map<String, Object> headers			= null;

	private HttpConnectionImpl(String alias, ConnectionPool pool) {
		if (alias == null) {
			alias = "DEFAULT" + System.nanoTime();
		}
		Logger.info("HttpConnection,  alias = " + alias);
		
		this.alias = alias;
		this.pool = pool;
		// Keys are case-insensitive so the containsKey checks for Connection, Content-Type and
		// similar headers match any case. setHeaders copies the caller's entries into this map.
		this.headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		this.contents = new ArrayList<HttpBody>();
		
		reset();
	}
	
	static HttpConnection create(String alias, ConnectionPool pool) {
		return new HttpConnectionImpl(alias, pool);
	}
	
	private void connect() throws IOException {
		if( urlConnection == null )
			throw new IllegalStateException("HttpURLConnection is not ready");

		// Settings and headers must be applied before writeBody or connect. HttpURLConnection
		// rejects request properties once it is connected.
		configure();
		applyHeaders();

		logRequest();
		// With a body, getOutputStream inside writeBody opens the connection implicitly. connect()
		// is therefore only called when there is nothing to send.
		if( contents.size() > 0 ) {
			writeBody();
		} else {
			urlConnection.connect();
		}
		if( trace != null ) {
			/** Notify the trace callback that the connection is established */
			Logger.debug("IConnectionCallback.onConnected");
			// onStart is reported only after any body has been fully written.
			trace.onStart(alias, urlConnection.getURL().toString());			
		}
	}

	/**
	 * Applies timeouts, caching, request method and keep-alive settings 
	 * to the current HttpURLConnection before sending the request.
	 * @throws ProtocolException if the request method is not valid
	 */
	private void configure() throws ProtocolException {
		// setTimeout never stores a non-positive value, so either the 30000 ms default or a
		// positive value is applied here.
		if( timeout >= 0 )	urlConnection.setConnectTimeout(timeout);
		if( timeout >= 0 )	urlConnection.setReadTimeout(timeout);
		urlConnection.setUseCaches(useCaches);
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod(method.toString());
		if( method.permitsBody() ) {
			urlConnection.setDoOutput(true); 
		}
		if( keepAlive == false ) {
			urlConnection.setRequestProperty(HttpHeader.CONNECTION.toString(), "Close");
			// http.keepAlive is a JVM-wide system property, so it affects every HttpURLConnection
			// in the process.
			System.setProperty("http.keepAlive", "false");
		} else {
			urlConnection.setRequestProperty(HttpHeader.CONNECTION.toString(), "Keep-Alive");
			System.setProperty("http.keepAlive", "true");
		}
	}
	
	/**
	 * Make sure that headers are properly set for the current http connection.
	 * @throws IOException 
	 */
	private void applyHeaders() throws IOException {
		/**
		 * Update HttpHeader in case of user request the header
		 */
		for( String key : headers.keySet() ) {
			Object headerValue = headers.get(key);			
			// Null header values are sent as empty strings. Both key and value pass through
			// UnicodeEscaper.
			String value = ( headerValue == null ? "" : UnicodeEscaper.escape(String.valueOf(headerValue)) );
			urlConnection.setRequestProperty(UnicodeEscaper.escape(key), value);
		}

		// A user-supplied Connection header overrides the one set in configure(), and it also
		// updates the global keep-alive property.
		if( headers.containsKey(HttpHeader.CONNECTION.toString())) {
			String connectionValue = String.valueOf(headers.get(HttpHeader.CONNECTION.toString()));
			if( connectionValue != null && "Close".equalsIgnoreCase(connectionValue) ) {
				System.setProperty("http.keepAlive", "false");
			} else if( connectionValue != null && "Keep-Alive".equalsIgnoreCase(connectionValue)) {
				System.setProperty("http.keepAlive", "true");
			}
		}
		
		/**
		 * Set default HttpHeaders if user did not request to set them
		 */
		if( !headers.containsKey(HttpHeader.USER_AGENT.toString()) )	urlConnection.setRequestProperty(HttpHeader.USER_AGENT.toString(), "LibHttp/1.5.4");
		if( !headers.containsKey(HttpHeader.ACCEPT_ENCODING.toString()) ) urlConnection.setRequestProperty(HttpHeader.ACCEPT_ENCODING.toString(), "identity");

		/**
		 * For DELETE and PUT, Content-Type is set to empty unless the user set it.
		 */
		if ( !headers.containsKey(HttpHeader.CONTENT_TYPE.toString()) ) {
			// With exactly one body, that body's own type set below replaces this empty
			// Content-Type.
			if (HttpMethod.DELETE.matches(method) || HttpMethod.PUT.matches(method) ) {
				urlConnection.setRequestProperty(HttpHeader.CONTENT_TYPE.toString(), "");
			}

			//get the commonly used Content-Type only when user did not set the Content-type
			if( contents.size() == 1 ) {
				String contentType = contents.get(0).getContentType();
				if( contentType != null ) {
					urlConnection.setRequestProperty(HttpHeader.CONTENT_TYPE.toString(), contentType);
				}
			}
		}

		/**
		 * A Content-Encoding set by the user is applied to all contents.
		 */
		if( headers.containsKey(HttpHeader.CONTENT_ENCODING.toString()) ) {
			// The user's encoding is imposed on every body. It was already sent as a header by the
			// loop above.
			String contentEncoding = headers.get(HttpHeader.CONTENT_ENCODING.toString()).toString();
			/**
			 * In case of user set ContentEncoding in case of request header, 
			 * apply this contentEncoding value to every body via {@link HttpBody#setContentEncoding(String)}
			 */
			for (HttpBody body : contents) {
				body.setContentEncoding(contentEncoding);
			}
		} else {
			/**
			 * Set ContentEncoding to RequestHeader of HttpURLConnection if ContentEncoding of the single body is set.
			 */
			if (contents.size() == 1) {
				String contentEncoding = contents.get(0).getContentEncoding();
				if (contentEncoding != null) {
					urlConnection.setRequestProperty(HttpHeader.CONTENT_ENCODING.toString(), contentEncoding);
				}
			}
		}
	}
	
	private void writeBody() throws IOException {
		if( contents != null && contents.size() > 0 ) {
			// The streaming mode must be chosen before getOutputStream. Otherwise
			// HttpURLConnection buffers the whole body in memory.
			long contentLength = contentLength();
			if( chunked == true ) {
				/**
				 * Chunked can be explicitly requested.
				 */
				urlConnection.setChunkedStreamingMode(0);
			} else if( contentLength > 0 ) {
				/**
				 * In case of content-length is known, set FixedLengthStreamingMode and Content-Length.
				 */
				urlConnection.setFixedLengthStreamingMode(contentLength); 
				// This is the sum of all body lengths. For example, bodies of 120 and 80 bytes
				// give 200.
				urlConnection.setRequestProperty(HttpHeader.CONTENT_LENGTH.toString(), String.valueOf(contentLength));				
			} else {
				/**
				 * Use chunking if the total contents length is unknown.
				 */
				urlConnection.setChunkedStreamingMode(0);
			}
			BufferedOutputStream buffer = new BufferedOutputStream(urlConnection.getOutputStream());

			// sentBytes is shared by all bodies. Progress therefore accumulates across them, and
			// onEnd fires on the first progress event of the request.
			sentBytes = 0;
			ProgressListener listener = null;
			for( HttpBody body : contents ) {
				listener = new ProgressListener() {					
					@Override
					public void onProgress(long progress) {
						if( trace != null && sentBytes == 0 ) {
							trace.onEnd(alias, urlConnection.getURL().toString());
						}
						sentBytes += progress;
						// Progress is reported only when the total is known. In chunked mode (length
						// -1) only the byte count grows.
						if( trace != null && contentLength > 0 ) {
							Logger.debug("onStreaming, sent = " + progress + " progressed = " + sentBytes + " contentLength = " + contentLength);
							trace.onProgress(alias, sentBytes, contentLength);
						}
					}
				};
				body.writeTo(buffer, listener);
			}
			buffer.flush();
			if(this.trace != null)
				trace.logEvent(urlConnection.getResponseCode());
		} else {
			Logger.info("There is no content to flush.");
		}
	}

	/**
	 * Reset connection to the initial state for next request<br>
	 * This method does not disconnect or alter {@link #alias}
	 */
	private void reset() {
		// All fields except alias and pool return to their defaults. headers is cleared in place.
		this.timeout  = 30000; //default connection timeout is 30sec.
		this.keepAlive = true;
		trace = null;
		urlConnection = null;
		sentBytes = 0;
		method = HttpMethod.GET;
		useCaches = false;
		chunked = false;
		if (headers != null )
			headers.clear();
		if (contents != null )
			contents.clear();
	}
	
	private long contentLength() {
		// Returns -1 if any body length is zero or negative, or if the total is not positive. For
		// example, bodies of 10 and 0 bytes give -1, not 10.
		long length = -1;
		long size = 0;
		long total = 0;
		/**
		 * A part of contents to be sent has no known content length
		 */
		for( HttpBody body : contents ) {
			size = body.getContentLength();
			if( size <= 0 ) {
				return length;
			}
			total += size;
		}
		/**
		 * A total that is not positive is reported as unknown
		 */
		length = ( total <= 0 ? -1 : total );
		return length;
	}	
	
	private void logRequest() {
		if( urlConnection != null ) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(urlConnection.getRequestMethod() + " " + urlConnection.getURL().toString() + "\n");
			for( String key : urlConnection.getRequestProperties().keySet() ) {
				buffer.append(key + ":" + urlConnection.getRequestProperty(key) + "\n" );
			}
			Logger.debug("\n====== Http Request header START ======\n" 
					+ buffer.toString() 
					+ "====== Http Request header END ======\n");
		}
	}
	
	/**
	 * {@inheritDoc}
	 * @param method Http method, if null is specified the current method is kept
	 */	
	@Override
	public HttpResponse request(HttpMethod method, String uri) throws HttpException {
		boolean success = false;
		Logger.info("request, uri = " + uri);
		
		if( uri == null ) {
			throw new InvalidInputException("Invalid uri");
		}

		HttpResponse response = null;
		// A null method keeps the previous one, which is GET after construction or reset.
		if( method != null )
			this.method = method;
		
		try {
			urlConnection = (HttpURLConnection) new URL(uri).openConnection();
			connect();
			
			success = true;
			response = HttpResponseImpl.create(this);
		} catch (IllegalStateException e) {
			Logger.logThrowable(e);
			throw new HttpException(e);
		} catch (IOException e) {			
			// wrap maps a socket timeout to TimeoutException and any other IOException to
			// NetworkException.
			Logger.logThrowable(e);
			throw HttpException.wrap(e);
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new HttpException(e);
		} finally {
			// On any failure the connection leaves the pool and is reset. On success it stays
			// pooled until disconnect.
			if( success == false && pool != null ) {
				pool.removeConnection(alias);
				if( urlConnection != null ) urlConnection.disconnect();
				reset();
			}
		}

		return response;
	}

	/**
	 * Cleanup the connection.
	 * After disconnection, the connection shall not be reused any more.
	 */
	@Override
	public void disconnect() {
		Logger.info("disconnect, alias = " + alias);
		
		if( urlConnection != null )	urlConnection.disconnect();
		if( trace != null ) trace.close();
		if( pool != null ) {
			pool.removeConnection(this.alias);
		}
		// reset() clears urlConnection, so a repeated disconnect only logs and finds nothing left
		// to remove.
		reset();
	}

	/**
	 * {@inheritDoc}
	 * @param ms timeout value 
	 */
	@Override
	public void setTimeout(int ms) {
		// Zero and negative values are ignored, so the previous timeout is kept.
		if( ms > 0 ) {
			timeout = ms;
		}
	}
		
	/**
	 * {@inheritDoc}
	 * @param headers key-value map headers
	 */
	@Override
	public void setHeaders(Map<String, Object> headers) {
		if( headers != null ) {
			// The entries are copied, so the caller's map is never changed and reset() clears only
			// this connection's own map.
			this.headers.clear();
			this.headers.putAll(headers);
		}
	}
	
	final HttpURLConnection getConnection() {
		return urlConnection;
	}

	/**
	 * Add a contents (payload) 
	 * @param content 	a key-value map of contents 
	 * @throws HttpException if failed to add contents
	 * @see UrlEncodedBody
	 */
	@Override
	public void addBody(Map<String, Object> content) throws HttpException {
		if( content != null ) {
			try {
				contents.add(new UrlEncodedBody(content));
			} catch (UnsupportedEncodingException e) {
				Logger.logThrowable(e);
				throw new HttpException(e);
			}
		} else {
			// Null content is rejected rather than skipped.
			throw new InvalidInputException("Invalid content");
		}
	}
}
