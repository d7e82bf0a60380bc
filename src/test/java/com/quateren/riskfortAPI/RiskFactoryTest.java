/*
 * Checks RiskFactory's static lifecycle: access before initialization, a second initialization,
 * initializing again after release, and failure from a missing resource, bad pool settings or an
 * unreachable server. The AfterEach release puts it back in the uninitialized state between tests.
 */
package com.quateren.riskfortAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RiskFactoryTest {

	@AfterEach
	void release() throws Exception {
		RiskFactory.release();
	}

	@Test
	void initializesFromTheDefaultResourceOnceUntilReleased() throws Exception {
		assertEquals(RiskFortSDKResponseCodes.RISKXACTIONAPI_NOT_INITIALIZED,
				assertThrows(RFSDKException.class, RiskFactory::getRiskXActionAPI).getResponseCode());

		// A null path takes the default resource.
		RiskFactory.initialize((String) null);
		assertNotNull(RiskFactory.getRiskXActionAPI());
		assertEquals(RiskFortSDKResponseCodes.RISKXACTIONAPI_ALREADY_INITIALIZED, assertThrows(RFSDKException.class,
				() -> RiskFactory.initialize((String) null)).getResponseCode());

		RiskFactory.release();
		RiskFactory.initialize((String) null);
		assertNotNull(RiskFactory.getRiskXActionAPI());
	}

	@Test
	void aMissingResourceFailsTheInitialization() {
		assertEquals(RiskFortSDKResponseCodes.RISKXACTIONAPI_INITIALIZATION_FAILURE, assertThrows(RFSDKException.class,
				() -> RiskFactory.initialize("/properties/missing.properties")).getResponseCode());
	}

	@Test
	void anInvalidPoolSettingFailsTheInitialization() {
		Map settings = new HashMap();
		// A non-numeric MAX_ACTIVE is rejected first, then, with a valid MAX_ACTIVE, the unknown
		// action "WAIT"; both fail with CONFIGURATION_INVALID_POOL.
		settings.put(RiskFactory.MAX_ACTIVE, "many");
		assertEquals(RiskFortSDKResponseCodes.CONFIGURATION_INVALID_POOL,
				assertThrows(RFSDKException.class, () -> RiskFactory.initialize(settings)).getResponseCode());

		settings.put(RiskFactory.MAX_ACTIVE, 4);
		settings.put(RiskFactory.WHEN_EXHAUSTED_ACTION, "WAIT");
		assertEquals(RiskFortSDKResponseCodes.CONFIGURATION_INVALID_POOL,
				assertThrows(RFSDKException.class, () -> RiskFactory.initialize(settings)).getResponseCode());
	}

	@Test
	void evaluatingWithoutAServerIsAConnectionError() throws Exception {
		int port;
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Map settings = new HashMap();
		settings.put(RiskFortClientImpl.HOST, "127.0.0.1");
		settings.put(RiskFortClientImpl.PORT, String.valueOf(port));
		// Three attempts are made, all refused, before the error.
		settings.put(RiskFactory.CONNECTION_RETRIES, "2");
		RiskFactory.initialize(settings);
		UserContext user = new UserContext();
		user.setUserId("alice");

		RFSDKException e = assertThrows(RFSDKException.class,
				() -> RiskFactory.getRiskXActionAPI().evaluateRisk("bank", null, null, user, null, null));
		assertEquals(RiskFortSDKResponseCodes.TCP_CONNECTION_ERROR, e.getResponseCode());
	}
}
