/*
 * Collects elapsed times for one named API and reports best, worst, average, median and 90th and
 * 95th percentile values. Callers pass each measured time to addStat, which updates count, sum,
 * best and worst at once. They then call freeze, which stamps the end time and computes the
 * average and order statistics from a sorted copy of the times. Until freeze runs, average, median
 * and both percentiles read 0.
 */
package com.quateren.riskfortAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
  * 
  * It Records and Maintains the Performance Statistics of a RiskFort API <br/>
  * (execution times, best, worst, average, median and percentiles)
  */ 
public class APIPeformanceStatistics {

	private final String apiName;
	private Date startTime = new Date();
	private Date endTime;
	private List runningTimes = new ArrayList();
	private boolean frozen = false;
	
	private int count = 0;
	/**
	 * best starts at Long.MAX_VALUE so the first recorded time always replaces it; with no times
	 * recorded, getBest returns that value.
	 */
	private long best = Long.MAX_VALUE, worst = 0, sum_times = 0, average = 0, median = 0,
											 _95percentile = 0, _90percentile = 0;
	
	/**
	 * Constructor for this class
	 * @param apiName Name of the riskfort api for which performance statistics to be measured
	 */
	
	public APIPeformanceStatistics( String apiName ) {
		this.apiName = apiName;
		this.startTime = new Date();
	}

	void addStat( long elapsedTime ) {
		runningTimes.add(new Long(elapsedTime));
		count++;

		sum_times +=elapsedTime;
		if( elapsedTime > worst )
			worst = elapsedTime;

		if( elapsedTime < best )
			best = elapsedTime;
	}
	
	void freeze() {
		endTime = new Date();
		frozen = true;

		// Integer division truncates the average; with count 0 it throws ArithmeticException, so
		// freeze needs at least one addStat first.
		average = sum_times/count;
		Long[] timeData = ((Long[]) runningTimes.toArray(new Long[0]));
		Arrays.sort( timeData );
		
		// Indexes pick from the sorted copy: for count 10, the median is element 5 (the upper of
		// the two middles), the 95th is element 9 (950/100) and the 90th is element 9 (900/100).
		median = timeData[count/2].longValue();
		_95percentile = timeData[(count*95)/100].longValue();
		_90percentile = timeData[(count*90)/100].longValue();
	}

	public String getAPIName() {
		return apiName;
	}
    
	public int getCount() {
		return count;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public Date getEndTime() {
		return endTime;
	}

	public boolean isFrozen() {
		return frozen;
	}

	public Long[] getExecutionTimes() {
		if( runningTimes != null )
			return (Long[])runningTimes.toArray(new Long[0]);
		return null;
	}

	public long getBest() {
		return best;
	}
	
	public long getWorst() {
		return worst;
	}
	
	public long getAverage() {
		return average;
	}
	
	public long getMedian() {
		return median;
	}

	public long get95percentile() {
		return _95percentile;
	}
		
	public long get90percentile() {
		return _90percentile;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("API (ms) [" + apiName + "], Count: " + count +
                            ", Best: " + best + ", worst: " + worst + 
                            ", average: " + average +", median: " + median + 
                            ", 95 percentile: " + get95percentile()+ " ,90 Percentile : " + get90percentile());
		return sb.toString();
	}
}
