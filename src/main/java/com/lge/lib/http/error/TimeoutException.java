package com.lge.lib.http.error;

/**
 * Exception class for timeout
 */
public class TimeoutException extends HttpException {

	/**
	 * Constructs a TimeoutException with no detail message. 
	 */
	public TimeoutException() {

	}

	/**
	 * Constructs a TimeoutException with the specified cause.
	 * @param   cause   wrapped exception
	 */
	public TimeoutException(Throwable cause) {
		// HttpException derives the message from the cause, or null for a null cause.
		super(cause);
	}

}
