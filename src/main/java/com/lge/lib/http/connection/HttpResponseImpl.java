package com.lge.lib.http.connection;

import com.lge.lib.common.HttpHeader;
import com.lge.lib.common.StandardCharset;
import com.lge.lib.common.StatusCode;
import com.lge.lib.json.JsonObjectWrapper;
import com.lge.lib.http.error.HttpException;
import com.lge.lib.http.error.NetworkException;
import com.lge.lib.http.error.ParseException;
import com.lge.lib.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

final class HttpResponseImpl implements HttpResponse {
	
	private final HttpConnectionImpl connection;
	private final HttpURLConnection urlConnection;
	private Map<String, String> headers = null;

	/**
	 * Create a response as a result of a send request. 
	 * Reads the received headers of the connection.
	 * @param connection http connection for this response.
	 * @throws HttpException to indicate that there is an error like socket timeout or the connection is lost during receiving the data.
	 */
	private HttpResponseImpl(HttpConnectionImpl connection) throws HttpException {
		if (connection == null)
			throw new NullPointerException("Invalid HttpConnectionImpl");
		
		this.connection = connection;
		// urlConnection is captured here, so a later reset of the connection does not change it.
		this.urlConnection = this.connection.getConnection();
		this.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try {
			// getHeaderFields waits for the response headers, so network failures can surface
			// here.
			readHeaders(); //read only Header string
			logHeaders();
		} catch (IllegalStateException e) {
			Logger.logThrowable(e);
			throw new HttpException(e);
		} catch (IOException e) {
			Logger.logThrowable(e);
			// On an IOException the connection is disconnected, which removes it from the pool
			// before the wrapped exception is thrown.
			this.connection.disconnect();
			throw HttpException.wrap(e);
		}
	}
	
	static HttpResponse create(HttpConnectionImpl connection) throws HttpException {
		return new HttpResponseImpl(connection);
	}
	
	private void logHeaders() {
		if( urlConnection != null ) {
			StringBuffer buffer = new StringBuffer();
			for( String key : urlConnection.getHeaderFields().keySet() ) {
				buffer.append((key != null ? key + ":" : "") + urlConnection.getHeaderField(key) + "\n");
			}
			Logger.debug("\n====== Http Response header START ======\n" 
					+ buffer.toString()
					+ "\n====== Http Response header END ======\n");
		}
	}

	/**
	 * Get Http headers of received response
	 */
	private void readHeaders() throws IOException {
		if( urlConnection == null ) {
			throw new IllegalStateException("Invalid connection state");
		}
		
		Map<String, List<String>> fields = urlConnection.getHeaderFields();
		for( String key : fields.keySet() ) {
			// The null key, which holds the status line, is skipped. Multiple values are joined
			// with ", ", so "a" and "b" become "a, b".
			if( key != null && !key.isEmpty() ) {
				StringBuffer buffer = new StringBuffer();
				List<String> values = fields.get(key);
				for( String value : values ) {
					if( buffer.length() > 0 ) buffer.append(", ");
					buffer.append(value);
				}
				headers.put(key, buffer.toString());
			}
		}
	}
	
	/**
	 * Get the status code of the received response.
	 * @see StatusCode
	 * @return status code, or the undefined code if there is no connection
	 * @throws HttpException if IOException occurs(ex: no connection)
	 */
	@Override
	public int statusCode() throws HttpException {
		// UNDEFINED is returned only when there is no underlying connection.
		int statusCode = StatusCode.UNDEFINED.getCode();
		try {
			if( urlConnection != null ) statusCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			Logger.logThrowable(e);
			connection.disconnect();
			throw HttpException.wrap(e);
		}
		return statusCode;
	}

	@Override
	public String getHeader(String key) {
		if( key == null ) return null;
		
		return headers.get(key);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getContent() throws HttpException {
		Logger.info("getContentString");
		
		Charset charset = StandardCharset.UTF_8.getCharset();
		String body = null;
		BufferedReader reader = null;
		String contentType = getHeader(HttpHeader.CONTENT_TYPE.toString());
		/**
		 * Updates charset for this http content, found from Response Header("Content-Type")
		 */
		if( contentType != null ) {
			// The last charset token wins. UTF-8 is used when Content-Type has none.
			String[] tokens = contentType.split(";");
			for( String token : tokens ) {
				if( token != null && token.trim().toLowerCase().startsWith("charset") ) {
					charset = Charset.forName(token.split("=")[1].trim());
				}
			}
		}

		/**
		 * Set stream depending on recieved result or error
		 */
		StringBuffer bodyBuffer = null;
		//check whether it is gzip stream or not
		boolean isZipped = ("gzip".equalsIgnoreCase(getHeader(HttpHeader.CONTENT_ENCODING.toString())));
		try {
			bodyBuffer = new StringBuffer();
			// Non-2xx responses are read from the error stream, which is never gunzipped.
			// isSuccess may itself throw through statusCode.
			InputStream is = ( isSuccess() ? (isZipped ? new GZIPInputStream(urlConnection.getInputStream()) : urlConnection.getInputStream()) : urlConnection.getErrorStream() );
			reader = new BufferedReader(new InputStreamReader(is, charset));

			char[] buffer = new char[1024];
			int recvCount = -1;
			while ((recvCount = reader.read(buffer)) != -1) {
				bodyBuffer.append(buffer, 0, recvCount);
			}
			Logger.debug("\n====== Http Response Body START ======\n" 
					+ bodyBuffer.toString()
					+ "\n====== Http Response Body END ======\n");
			body = bodyBuffer.toString();
		} catch (NullPointerException e) {
			/**
			 * For example, the error stream is null when the response has no body.
			 */
			Logger.logThrowable(e);
			connection.disconnect();
			throw new NetworkException(e);
		} catch (IOException e) {
			Logger.logThrowable(e);
			connection.disconnect();
			throw HttpException.wrap(e);
		} finally {
			if( reader != null )
			try {
				reader.close();
			} catch (IOException e) {
				Logger.logThrowable(e);
			}
			// Every path disconnects, so the body can be read only once per response.
			connection.disconnect();
		}
		
		return body;		
	}

	@Override
	public JsonObjectWrapper getJson() throws HttpException {
		Logger.info("getContentJSON");
		try {
			return new JsonObjectWrapper(getContent());
		} catch (JSONException | NullPointerException e) {
			Logger.logThrowable(e);
			throw new ParseException(e);
		} catch (HttpException e) {
			Logger.logThrowable(e);
			throw e;
		} finally {
			// getContent has already disconnected, so this only repeats the cleanup.
			connection.disconnect();
		}
	}
	
	/**
	 * Check if Response is success. success means status code is 2xx(succeeded).
	 * @return true if success, otherwise false.
	 */
	public boolean isSuccess() throws HttpException {
		int status = statusCode();
		// Integer division maps 200 to 299 to 2. For example, 204 / 100 is 2 while 304 / 100 is 3.
		return (status / 100 ) == 2;
	}

}
