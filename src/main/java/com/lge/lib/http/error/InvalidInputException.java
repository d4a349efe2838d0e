package com.lge.lib.http.error;

/**
 * Exception class for invalid input parameters.
 */
public class InvalidInputException extends HttpException {

	/**
	 * Constructs an InvalidInputException with no detail message. 
	 */
	public InvalidInputException() {

	}

	/**
	 * Constructs an InvalidInputException with the specified detail message.
	 * @param   msg   the detail message. The detail message is saved for 
	 *                later retrieval by the {@link #getMessage()} method.
	 */
	public InvalidInputException(String msg) {
		// The message goes straight to HttpException, so getMessage() returns msg unchanged and
		// there is no cause.
		super(msg);
	}

}
