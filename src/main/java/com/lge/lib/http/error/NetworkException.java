package com.lge.lib.http.error;

/**
 * Exception class for network failure period of http transaction
 */
public class NetworkException extends HttpException {

	/**
	 * Constructs a NetworkException with no detail message. 
	 */
	public NetworkException() {

	}

	/**
	 * Constructs a NetworkException with the specified cause.
	 * @param   cause   wrapped exception
	 */
	public NetworkException(Throwable cause) {
		// The message becomes cause.toString(), or null when cause is null.
		super(cause);
	}

}
