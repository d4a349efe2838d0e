/*
 * Measures elapsed wall-clock milliseconds since start or reset; a zero start time means never
 * started, so peek and stop return 0 until then, and stop leaves the start time in place.
 */
package com.lge.lib.util;

public class StopWatch {


	private long started = 0;


	// ---------------------------------------------------------------------------------------------
	// public

	public long peek() {
		return started != 0 ? System.currentTimeMillis() - started : 0;
	}


	public void reset() {
		started = System.currentTimeMillis();
	}


	public void start() {
		started = System.currentTimeMillis();
	}


	public long stop() {
		return started != 0 ? System.currentTimeMillis() - started : 0;
	}


}
