/*
 * Measures milliseconds since start(); elapsedTime() returns 0 until start() has been called.
 */
package com.quateren.riskfortAPI;

public class FunctionTimer {
	
	private long beginTime = 0;
	private long endTime   = 0;

	protected void start() {
		beginTime = System.currentTimeMillis();
	}
	
	protected long elapsedTime() {
		if( beginTime == 0 )
			return 0;

		endTime = System.currentTimeMillis();
		return endTime-beginTime;
	}
}
