package com.lge.lib.http.error;

/**
 * Exception class for failure of parsing received context
 */
public class ParseException2 extends HttpException {

	/**
	 * Constructs a ParseException2 with no detail message. 
	 */
	public ParseException2() {

	}

	/**
	 * Constructs a ParseException2 with the specified cause.
	 * @param   cause   wrapped exception
	 */
	public ParseException2(Throwable cause) {
		// getMessage() returns the cause's toString(), which keeps the parser's error text.
		super(cause);
	}

}
