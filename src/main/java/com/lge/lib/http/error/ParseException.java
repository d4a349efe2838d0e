package com.lge.lib.http.error;

/**
 * Exception class for failure of parsing received context
 */
public class ParseException extends HttpException {

	/**
	 * Constructs a ParseException with no detail message. 
	 */
	public ParseException() {

	}

	/**
	 * Constructs a ParseException with the specified cause.
	 * @param   cause   wrapped exception
	 */
	public ParseException(Throwable cause) {
		// getMessage() returns the cause's toString(), which keeps the parser's error text.
		super(cause);
	}

}
