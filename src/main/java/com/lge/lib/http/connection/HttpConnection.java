package com.lge.lib.http.connection;

import com.lge.lib.common.HttpMethod;
import com.lge.lib.http.error.HttpException;

import java.util.Map;

/**
 * This interface defines a contract to http connection. 
 * It can set timeout to connection, add body content to connection.<br><br>
 * HttpConnection can be instantiated by {@link ConnectionPool#newConnection()} or 
 * {@link ConnectionPool#newNamedConnection(String)}.<br>
 * And {@link #disconnect()} need be called after connection is not needed.
 */
public interface HttpConnection {

	/**
	 * Set the connection timeout value.<br>
	 * Values that are not positive are ignored.
	 * @param ms 	connection timeout value
	 */
	public void setTimeout(int ms);

	/**
	 * Set request headers
	 * @param headers 	a key-value map of headers
	 */
	public void setHeaders(Map<String, Object> headers);
	
	/**
	 * Add a contents (payload) 
	 * @param content 	a key-value map of contents 
	 * @throws HttpException if failed to add contents
	 * @see com.lge.lib.http.body.UrlEncodedBody
	 */
	public void addBody(Map<String, Object> content) throws HttpException;

	/**
	 * Request transaction to server using the specified request method.
	 * @param method 	a http request method 
	 * @param uri	 	a server URI
	 * @return			a Http response  
	 * @throws HttpException to inform of failure of request
	 */
	public HttpResponse request(HttpMethod method, String uri) throws HttpException;

	/**
	 * Cleanup the connection.
	 * After disconnection, the connection shall not be reused any more.
	 */
	public void disconnect();
}
