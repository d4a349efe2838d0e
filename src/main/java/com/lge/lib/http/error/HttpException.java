package com.lge.lib.http.error;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * A HttpException is the superclass of those exceptions that can be thrown 
 * during the performance of HTTP transactions.<br><br>
 * Use {@link #wrap(IOException)} to wrap an IOException into the appropriate type of HttpException.
 */
public class HttpException extends Exception {

	/**
	 * Constructs an HttpException with no detail message. 
	 */
	public HttpException() {
	}

	/**
	 * Constructs a HttpException with the specified detail message.
	 * @param   message   the detail message. The detail message is saved for 
	 *          later retrieval by the {@link #getMessage()} method.
	 */
	public HttpException(String message) {
		super(message);
	}

	/**
	 * Constructs a HttpException with the specified cause.
	 * @param   cause   wrapped exception
	 */
	public HttpException(Throwable cause) {
		// Using cause.toString() as the message keeps the wrapped exception's class name and text
		// in getMessage(). A null cause gives a null message.
		super((cause == null ? null : cause.toString()), cause);
	}
	
	/**
	 * Wraps IOException into appropriate type of HttpException.<br>
	 * For example, if a IOException is {@link SocketTimeoutException}, 
	 * it will be wrapped to {@link TimeoutException}
	 * @param e a IOException to be wrapped
	 * @return wrapping HttpException
	 */
	public static HttpException wrap(IOException e) {
		HttpException httpException = null;
		// A null input still yields a plain HttpException, so callers can always throw the result.
		if( e == null ) {
			httpException = new HttpException();
		} else if( e instanceof SocketTimeoutException ) {
			httpException = new TimeoutException( e );
		} else  {
			httpException = new NetworkException( e );
		}
		return httpException;
	}	
}
