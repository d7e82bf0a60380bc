package com.quateren.core.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the client transaction ID of the calling thread's current SDK call
 */
public class PerfCountersPerThread {

	private static final AtomicLong sequence = new AtomicLong();

	private static final ThreadLocal sdkTxnID = new ThreadLocal();

	/**
	 * Makes the calling thread a new client transaction ID, unique in this
	 * JVM, that starts with the prefix
	 */
	public static void generateSDKTxnID(String prefix) {
		sdkTxnID.set(prefix + "_" + Long.toHexString(System.currentTimeMillis()) + "_"
				+ sequence.incrementAndGet());
	}

	/**
	 * @return the client transaction ID last generated on the calling thread
	 */
	public static String getSDKTxnID() {
		return (String) sdkTxnID.get();
	}

	// prevent instantiation
	private PerfCountersPerThread() {
	}
}
