/*
 * Holds fixed defaults for connection and read timeouts, retry counts, pool size, idle-connection
 * eviction, the action when the pool is exhausted, block and history sizes, monitoring and
 * pool-statistics printing. The public constants are visible outside the package; the rest are
 * package-private.
 */
package com.quateren.riskfortAPI;

public class DefaultParameters {
	public static final int CONNECTION_TIMEOUT = 8000;
	public static final int CONNECTION_RETRIES = 1;
	public static final int READ_TIMEOUT       = 8000;
	public static final int MAX_ACTIVE 		   = 128;
	
	public static final int TIME_BETWEEN_CONNECTION_EVICTION = -1;
	public static final int IDLE_TIME_OF_CONNECTION			 = -1;
	
	public static final String WHEN_EXHAUSTED_ACTION = "BLOCK";
	
	static final int DEFAULT_BLOCK_SIZE = 1000;
	static final int DEFAULT_HISTORY_SIZE = 1000; 
	
	public static final  boolean DEFAULT_RISKFORT_MONITOR_ENABLE = false;
	
	static final int DEFAULT_RETRY_TRANSPORT = 3; 
	
	static final int NUM_IDLE_CONNECTION_EVICTION = 128;
	
	static final int DELAY_BETWEEN_PRINT_POOL_STATISTICS_THREAD_RUN = 10000;
	
	static final boolean USE_CONNECTION_POOLING = true;
	
	static final int MAX_WAIT = -1;

}
