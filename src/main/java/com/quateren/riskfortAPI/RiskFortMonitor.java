/*
 * Keeps per-API timing statistics in blocks of statsBlockSize calls, with a bounded history of
 * blocks per API, behind one shared instance. addStat puts each time into the API's open block;
 * once the block's count reaches statsBlockSize it is frozen and dropped from the current map, so
 * the next call opens a new block and appends it to that API's history list. setRiskFortClientImpl
 * must run before getConfigurableParameters.
 */
package com.quateren.riskfortAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiskFortMonitor {

	final int statsBlockSize;

	final int historySize;
	
	final boolean MonitorEnable;

	RiskFortClientImpl riskFortClientImpl;
	
	// Singleton instance
	private static RiskFortMonitor riskFortMonitor;
	
	private RiskFortMonitor(int statsBlockSize, int historySize, boolean MonitorEnable) {
		this.statsBlockSize = statsBlockSize;
		this.historySize = historySize;
		this.MonitorEnable = MonitorEnable;
	}
	
	/**
	 * Only the first call's arguments take effect; later calls get the same instance and their
	 * arguments are ignored.
	 */
	public static synchronized RiskFortMonitor getRiskFortMonitorObject(int statsBlockSize, int historySize, boolean MonitorEnable) {
		if(riskFortMonitor == null){
			riskFortMonitor = new RiskFortMonitor(statsBlockSize, historySize, MonitorEnable);
		}
		return riskFortMonitor;
	}
	
	public int getStatsBlockSize() {
		return statsBlockSize;
	}

	public int getHistorySize() {
		return historySize;
	}

	private Map currentSDKPerformanceStatistics  = new HashMap();
	
	private Map histPeformanceStatistics = new HashMap();
	
	/** Records the elapsed time of one call of the given api; the interned
	 * api name is used as the per-api lock */
	void addStat(String apiName, long elapsedTime) {
		// When monitoring is disabled, stats are not recorded.
		if(MonitorEnable){
			synchronized (apiName.intern()) {
				synchronized(currentSDKPerformanceStatistics){
					APIPeformanceStatistics apiPerf = (APIPeformanceStatistics)currentSDKPerformanceStatistics.get(apiName);
					if (apiPerf == null) {
						apiPerf = new APIPeformanceStatistics(apiName);
						currentSDKPerformanceStatistics.put(apiName, apiPerf);
						List histStats = null;
						synchronized (histPeformanceStatistics) {
							histStats = (List)histPeformanceStatistics.get(apiName);
							if (histStats == null) {
								histStats = new ArrayList();
								histPeformanceStatistics.put(apiName, histStats);
							}
						}
		
						histStats.add(apiPerf);
						// With historySize 3, adding a fourth block removes the oldest, keeping
						// three.
						if (histStats.size() > historySize) {
							histStats.remove(0);
						}
					}
					apiPerf.addStat(elapsedTime);
					if (apiPerf.getCount() >= statsBlockSize) {
						apiPerf.freeze();
						currentSDKPerformanceStatistics.remove(apiName);
					}
				}
			}
		}
	}

	public Map getSDKStatistics() {
		// Only the outer map is read-only; its lists are the ones addStat keeps changing.
		return Collections.unmodifiableMap(histPeformanceStatistics);
	}
	
	public Map getConfigurableParameters() {
		return riskFortClientImpl.getSocketPoolConfigMap();
	}
	
	protected void setRiskFortClientImpl(RiskFortClientImpl riskFortClientImpl) {
		this.riskFortClientImpl = riskFortClientImpl;
	}
}
