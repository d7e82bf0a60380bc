/*
 * Checks that the monitor groups evaluateRisk timings in blocks: with a block size of 20, twenty
 * evaluations fill exactly one frozen block whose statistics are picked from the sorted times, and
 * the transport settings reach the monitor as text.
 */
package com.quateren.riskfortAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateren.riskfort.server.RiskFortServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (surefire), so that it takes the monitor singleton first */
class RiskFortMonitorTest {

	@Test
	void aFullBlockOfEvaluationsIsFrozenWithItsStatistics() throws Exception {
		// Taken before RiskFactory.initialize, whose configure fetches the monitor again with the
		// default sizes.
		RiskFortMonitor monitor = RiskFortMonitor.getRiskFortMonitorObject(20, 5, true);
		try (RiskFortServer server = new RiskFortServer(0)) {
			Map settings = new HashMap();
			settings.put(RiskFortClientImpl.PORT, server.getPort());
			settings.put(RiskFactory.MAX_ACTIVE, "7");
			settings.put(RiskFactory.WHEN_EXHAUSTED_ACTION, "GROW");
			RiskFactory.initialize(settings);
			UserContext user = new UserContext();
			user.setUserId("alice");
			for (int i = 0; i < 20; i++) {
				RiskFactory.getRiskXActionAPI().evaluateRisk("bank", new DeviceContext(), null, user, null, null);
			}

			List blocks = (List) monitor.getSDKStatistics().get("evaluateRisk");
			assertEquals(1, blocks.size());
			APIPeformanceStatistics block = (APIPeformanceStatistics) blocks.get(0);
			assertTrue(block.isFrozen());
			assertEquals(20, block.getCount());
			Long[] times = block.getExecutionTimes();
			assertEquals(20, times.length);
			// On the 20 sorted times the median is index 10, the 90th percentile index 18 and the
			// 95th index 19, the same as the worst.
			Arrays.sort(times);
			assertEquals(times[0], block.getBest());
			assertEquals(times[19], block.getWorst());
			assertEquals(times[10], block.getMedian());
			assertEquals(times[18], block.get90percentile());
			assertEquals(times[19], block.get95percentile());

			// MAX_ACTIVE was given as "7", and the monitor reports that same text.
			assertEquals("7", monitor.getConfigurableParameters().get(RiskFactory.MAX_ACTIVE));
			assertEquals("GROW", monitor.getConfigurableParameters().get(RiskFactory.WHEN_EXHAUSTED_ACTION));
		} finally {
			RiskFactory.release();
		}
	}
}
