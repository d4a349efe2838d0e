package com.lge.lib.http.connection;

import com.lge.lib.json.JsonObjectWrapper;
import com.lge.lib.http.error.HttpException;

/**
 * Interface for http response
 */
public interface HttpResponse {

	/**
	 * Get status code of the received response.
	 * @return status code, or the undefined code if there is no connection
	 * @see com.lge.lib.common.StatusCode
	 */
	public int statusCode() throws HttpException;
	
	/**
	 * Get the received header
	 * @param key the name of the requested header
	 * @return the receivedHeader
	 */
	public String getHeader(String key);
	
	/**
	 * Parse content of received body to String.
	 * @return a received payload converted to string
	 * @throws HttpException to indicate that there is an error like : "IO exception".
	 */
	public String getContent() throws HttpException;
	
	/**
	 * Parse content of received body to JSONObject.
	 * @return a JSON object as the received content converted
	 * @throws HttpException if received content is invalid or IO exception occurs
	 */
	public JsonObjectWrapper getJson() throws HttpException;
	
}
