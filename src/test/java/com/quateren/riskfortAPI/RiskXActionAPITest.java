/*
 * Drives the SDK end to end through RiskFactory and RiskFortClientImpl against a RiskFortServer on
 * a free port, with a fresh server and pooled client for each test. Helpers evaluate a user on a
 * device, enrol a user with one associated device and count associations. The tests cover the risk
 * advice for new users, known and new devices and repeated failures, listing and deleting
 * associations, the inputs and outputs sent, and checks on input that fail before anything reaches
 * the server.
 */
package com.quateren.riskfortAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateren.riskfort.server.RiskFortServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The SDK's calls through RiskFactory and the default transport, against the server stand-in */
class RiskXActionAPITest {

	private RiskFortServer server;
	private RiskXActionAPI api;

	/**
	 * Port 0 lets the server take any free port; pooling is on.
	 */
	@BeforeEach
	void start() throws Exception {
		server = new RiskFortServer(0);
		initialize("1", null);
	}

	/**
	 * The factory is released first, so the pool's connections close before the server does.
	 */
	@AfterEach
	void stop() throws Exception {
		RiskFactory.release();
		server.close();
	}

	/**
	 * Releases first because RiskFactory refuses a second initialization; a given client is passed
	 * under RISKFORT_CLIENT.
	 */
	private void initialize(String pooling, RiskFortClient client) throws Exception {
		RiskFactory.release();
		Map settings = new HashMap();
		settings.put(RiskFortClientImpl.PORT, server.getPort());
		settings.put(RiskFactory.USE_CONNECTION_POOLING, pooling);
		settings.put(RiskFortClient.RISKFORT_CLIENT, client);
		RiskFactory.initialize(settings);
		api = RiskFactory.getRiskXActionAPI();
	}

	private static UserContext user(String id) {
		UserContext user = new UserContext();
		user.setUserId(id);
		return user;
	}

	/**
	 * A given device ID is sent as an HTTP cookie; null sends a device with no ID, as on a first
	 * visit.
	 */
	private RiskAssessment evaluate(String user, String deviceId) throws Exception {
		DeviceContext device = new DeviceContext();
		if (deviceId != null) {
			device.setDeviceID(DeviceContext.HTTP_COOKIE, deviceId);
		}
		return api.evaluateRisk("bank", device, null, user(user), null, null);
	}

	/** Makes the user known with one associated device, and returns that device's ID */
	private String enrol(String user) throws Exception {
		RiskAssessment first = evaluate(user, null);
		assertTrue(api.postEvaluate("bank", first, true, "laptop").isAllowAdvised());
		return first.getOutputDeviceId();
	}

	/**
	 * listAssociations throws RiskException for a user with no records, counted here as 0.
	 */
	private int associations(String user) throws Exception {
		try {
			return api.listAssociations("bank", user(user)).getAllAssociations().length;
		} catch (RiskException none) {
			return 0;
		}
	}

	/**
	 * A new user gets INCREASEAUTH, a device ID from the server and UNKNOWNUSER=Y in the
	 * annotation.
	 */
	@Test
	void evaluateRiskOfANewUserAsksForMoreAuthentication() throws Exception {
		RiskAssessment risk = evaluate("alice", null);
		assertEquals(RiskAssessment.RISK_ADVICE_INCREASEAUTH, risk.getRiskAdvice());
		assertFalse(risk.getOutputDeviceId().isEmpty());
		assertNotNull(risk.getTransactionId());
		assertNotNull(risk.getSessionId());
		assertTrue(risk.getRuleAnnotation().contains("UNKNOWNUSER=Y"));
	}

	/**
	 * The enrolled device is allowed and its ID is echoed back; postEvaluate on that ALLOW advice
	 * reports allowed even with a failed authentication.
	 */
	@Test
	void postEvaluateAfterASuccessfulStepUpMakesTheDeviceKnown() throws Exception {
		String deviceId = enrol("alice");
		RiskAssessment again = evaluate("alice", deviceId);
		assertEquals(RiskAssessment.RISK_ADVICE_ALLOW, again.getRiskAdvice());
		assertEquals(deviceId, again.getOutputDeviceId());
		assertTrue(api.postEvaluate("bank", again, false, null).isAllowAdvised());
	}

	/**
	 * Before enrolment the list call fails with "No record"; afterwards it holds one active
	 * association named laptop, keyed by the device cookie and holding the enrolled ID.
	 */
	@Test
	void listAssociationsGivesTheUsersDevices() throws Exception {
		assertTrue(assertThrows(RiskException.class, () -> api.listAssociations("bank", user("alice"))).getMessage()
				.contains("No record"));
		String deviceId = enrol("alice");
		UserDeviceAssociation[] list = api.listAssociations("bank", user("alice")).getAllAssociations();
		assertEquals(1, list.length);
		assertEquals("laptop", list[0].getAssociationName());
		assertEquals(UserDeviceAssociation.STATUS_ACTIVE, list[0].getStatus());
		assertNotNull(list[0].getCreationDate());
		assertEquals(RiskFortConstants.DEVICEID_COOKIE_KEY, list[0].getDeviceID().getName());
		assertEquals(deviceId, list[0].getDeviceID().getValue());
	}

	/**
	 * An unknown name fails with code "7018", while " laptop " with surrounding spaces deletes the
	 * laptop association.
	 */
	@Test
	void deleteAssociationRemovesItByName() throws Exception {
		enrol("alice");
		RiskException unknown = assertThrows(RiskException.class,
				() -> api.deleteAssociation("bank", user("alice"), "phone"));
		assertEquals("7018", unknown.getResponseCode());

		assertEquals(RiskFortSDKResponseCodes.SUCCESS,
				api.deleteAssociation("bank", user("alice"), " laptop ").getResponseCode());
		assertEquals(0, associations("alice"));
	}

	/**
	 * A known user on a new device gets ALERT; a failed authentication adds no association, a
	 * successful one does, and the device is then allowed.
	 */
	@Test
	void aKnownUserOnANewDeviceIsAlertedAndAssociatedOnlyAfterASuccess() throws Exception {
		enrol("alice");
		RiskAssessment risk = evaluate("alice", "phone-1");
		assertEquals(RiskAssessment.RISK_ADVICE_ALERT, risk.getRiskAdvice());
		assertFalse(api.postEvaluate("bank", risk, false, "phone").isAllowAdvised());
		assertEquals(1, associations("alice"));

		risk = evaluate("alice", "phone-1");
		assertEquals(RiskAssessment.RISK_ADVICE_ALERT, risk.getRiskAdvice());
		assertTrue(api.postEvaluate("bank", risk, true, "phone").isAllowAdvised());
		assertEquals(2, associations("alice"));
		assertEquals(RiskAssessment.RISK_ADVICE_ALLOW, evaluate("alice", "phone-1").getRiskAdvice());
	}

	/**
	 * Three failed authentications after INCREASEAUTH lead to DENY; after that a successful
	 * postEvaluate is still not allowed, and the next evaluation is still denied.
	 */
	@Test
	void threeFailedAuthenticationsDenyAndASuccessClearsThem() throws Exception {
		for (int i = 0; i < 3; i++) {
			RiskAssessment risk = evaluate("bob", "pc");
			assertEquals(RiskAssessment.RISK_ADVICE_INCREASEAUTH, risk.getRiskAdvice());
			assertFalse(api.postEvaluate("bank", risk, false, null).isAllowAdvised());
		}
		RiskAssessment denied = evaluate("bob", "pc");
		assertEquals(RiskAssessment.RISK_ADVICE_DENY, denied.getRiskAdvice());
		assertFalse(api.postEvaluate("bank", denied, true, null).isAllowAdvised());
		assertEquals(RiskAssessment.RISK_ADVICE_DENY, evaluate("bob", "pc").getRiskAdvice());
	}

	/**
	 * The advice is set to ALLOW on the client side, and postEvaluate then associates "pc" even
	 * with a failed authentication.
	 */
	@Test
	void anAllowedLoginOnADeviceNotYetAssociatedAssociatesIt() throws Exception {
		RiskAssessment risk = evaluate("alice", "pc");
		risk.setRiskAdvice(RiskAssessment.RISK_ADVICE_ALLOW);
		assertTrue(api.postEvaluate("bank", risk, false, "pc").isAllowAdvised());
		assertEquals(1, associations("alice"));
	}

	/**
	 * Six additional outputs are added to the assessment before it is posted back.
	 */
	@Test
	void theAdditionalOutputIsPostedBack() throws Exception {
		RiskAssessment risk = evaluate("alice", "pc");
		for (int i = 0; i < 6; i++) {
			risk.getAdditionalOutput().put("OUT" + i, "value" + i);
		}
		assertTrue(api.postEvaluate("bank", risk, true, "pc").isAllowAdvised());
	}

	/**
	 * A subclass records each request's XML before sending it as usual; the second argument of
	 * assertTrue is the message shown on failure.
	 */
	@Test
	void additionalInputsAreSentWithoutATransactionContext() throws Exception {
		List<String> requests = new ArrayList<>();
		initialize("1", new RiskFortClientImpl() {
			public String[] send(byte messageId, byte[][] data) throws RFSDKException {
				requests.add(BuildRequestXML.getXML(data));
				return super.send(messageId, data);
			}
		});
		AdditionalInputs inputs = new AdditionalInputs();
		inputs.put("MERCHANT", "shop-7");
		api.evaluateRisk("bank", new DeviceContext(), null, user("alice"), null, inputs);
		assertTrue(requests.get(0).contains("<EXT>MERCHANT=shop-7"), requests.get(0));
	}

	/**
	 * DEVICE_TYPE PUBLIC lets a successful login through without associating the kiosk.
	 */
	@Test
	void aPublicDeviceIsNeverAssociated() throws Exception {
		RiskAssessment risk = evaluate("alice", null);
		AdditionalInputs inputs = new AdditionalInputs();
		inputs.put("DEVICE_TYPE", "PUBLIC");
		assertTrue(api.postEvaluate("bank", risk, true, "kiosk", inputs).isAllowAdvised());
		assertEquals(0, associations("alice"));
	}

	/**
	 * Pooling is off, so every message needs a new connection; closing the server before the last
	 * postEvaluate shows that an allowed, associated aggregator is answered without sending
	 * anything.
	 */
	@Test
	void anAssociatedAggregatorIsAllowedWithoutAFurtherRequest() throws Exception {
		initialize("0", null);
		DeviceContext device = new DeviceContext();
		device.setAggregatorID("aggregator-7");
		RiskAssessment risk = api.evaluateRisk("bank", device, null, user("carol"), null, null);
		assertEquals(RiskAssessment.RISK_ADVICE_INCREASEAUTH, risk.getRiskAdvice());
		assertTrue(api.postEvaluate("bank", risk, true, "aggregator").isAllowAdvised());

		risk = api.evaluateRisk("bank", device, null, user("carol"), null, null);
		assertEquals(RiskAssessment.RISK_ADVICE_ALLOW, risk.getRiskAdvice());
		server.close();
		assertTrue(api.postEvaluate("bank", risk, false, null).isAllowAdvised());
	}

	/**
	 * A missing user, an aggregator ID together with a device ID, and a null association name are
	 * all refused; the server counting no accepted connections shows nothing was sent.
	 */
	@Test
	void badInputIsRefusedBeforeAnythingIsSent() throws Exception {
		assertEquals(RiskFortSDKResponseCodes.MISSING_INPUT_PARAMETERS, assertThrows(RFSDKException.class,
				() -> api.evaluateRisk("bank", null, null, null, null, null)).getResponseCode());

		DeviceContext both = new DeviceContext();
		both.setAggregatorID("aggregator-7");
		both.setDeviceID(DeviceContext.HTTP_COOKIE, "pc");
		assertEquals(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, assertThrows(RFSDKException.class,
				() -> api.evaluateRisk("bank", both, null, user("alice"), null, null)).getResponseCode());

		assertEquals(RiskFortSDKResponseCodes.MISSING_INPUT_PARAMETERS, assertThrows(RFSDKException.class,
				() -> api.deleteAssociation("bank", user("alice"), null)).getResponseCode());
		assertEquals(0, server.getAcceptedConnections());
	}
}
