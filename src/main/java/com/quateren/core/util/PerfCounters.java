package com.quateren.core.util;

/**
 * The transport's counters of one request: the time taken to get a
 * connection, the connection attempts retried, and the time the server took
 * to answer. Times are in milliseconds.
 */
public class PerfCounters {

	private long connectionTime;
	private int connectionRetries;
	private long responseTime;

	public void setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
	}

	public void addConnectionRetry() {
		connectionRetries++;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	/**
	 * @return the counters as one fragment of a performance log line
	 */
	public String countersInfo() {
		return "ConnTime=" + connectionTime + " | ConnRetries=" + connectionRetries + " | RespTime="
				+ responseTime;
	}
}
