package com.quateren.riskfortAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateren.riskfort.server.RiskFortServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The default transport's settings: pooling, exhaustion, timeouts and SSL */
class TransportTest {

	/**
	 * Key stores and certificates are written here.
	 */
	@TempDir
	Path dir;

	/**
	 * Settings accumulate across the initialize calls of one test.
	 */
	private final Map settings = new HashMap();

	@AfterEach
	void release() throws Exception {
		RiskFactory.release();
	}

	private RiskAssessment evaluate() throws Exception {
		UserContext user = new UserContext();
		user.setUserId("alice");
		return RiskFactory.getRiskXActionAPI().evaluateRisk("bank", new DeviceContext(), null, user, null, null);
	}

	private void initialize(int port) throws Exception {
		settings.put(RiskFortClientImpl.PORT, port);
		RiskFactory.initialize(settings);
	}

	/** Makes a PKCS12 keystore for the host with the JDK's keytool and exports its certificate */
	private String[] keystore(String name, String host) throws Exception {
		// Uses the running JDK's keytool. The certificate's CN is the host the client must be
		// connecting to.
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		String store = dir.resolve(name + ".p12").toString(), cert = dir.resolve(name + ".pem").toString();
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname",
				"CN=" + host, "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret")
				.inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", name, "-keystore", store,
				"-storepass", "secret", "-file", cert).inheritIO().start().waitFor());
		return new String[] { store, cert };
	}

	@Test
	void sslTrustsOnlyTheGivenCertificateOfTheServersHost() throws Exception {
		// CN localhost matches the client's default host, since only PORT is set.
		String[] server = keystore("server", "localhost");
		try (RiskFortServer tls = new RiskFortServer(0, server[0], "secret")) {
			settings.put(RiskFactory.TRANSPORT_TYPE, "SSL");
			settings.put(RiskFactory.CA_CERT_FILE, server[1]);
			initialize(tls.getPort());
			assertEquals(RiskAssessment.RISK_ADVICE_INCREASEAUTH, evaluate().getRiskAdvice());

			RiskFactory.release();
			// A certificate for the right host but not the server's fails the handshake.
			settings.put(RiskFactory.CA_CERT_FILE, keystore("other", "localhost")[1]);
			initialize(tls.getPort());
			assertEquals(RiskFortSDKResponseCodes.TCP_CONNECTION_ERROR,
					assertThrows(RFSDKException.class, this::evaluate).getResponseCode());
		}

		// The server's own certificate, but issued for another host, fails the host name check.
		String[] elsewhere = keystore("elsewhere", "riskfort.example");
		try (RiskFortServer tls = new RiskFortServer(0, elsewhere[0], "secret")) {
			RiskFactory.release();
			settings.put(RiskFactory.CA_CERT_FILE, elsewhere[1]);
			initialize(tls.getPort());
			assertEquals(RiskFortSDKResponseCodes.TCP_CONNECTION_ERROR,
					assertThrows(RFSDKException.class, this::evaluate).getResponseCode());
		}
	}

	@Test
	void invalidTransportSettingsFailTheInitialization() {
		settings.put(RiskFactory.TRANSPORT_TYPE, "SSL");
		// Fails in configure, so port 7680 is never contacted.
		settings.put(RiskFactory.CA_CERT_FILE, dir.resolve("missing.pem").toString());
		assertEquals(RiskFortSDKResponseCodes.CONFIGURATION_NOT_AVAILABLE,
				assertThrows(RFSDKException.class, () -> initialize(7680)).getResponseCode());

		settings.put(RiskFactory.TRANSPORT_TYPE, "UDP");
		assertEquals(RiskFortSDKResponseCodes.CONFIGURATION_INVALID_POOL,
				assertThrows(RFSDKException.class, () -> initialize(7680)).getResponseCode());
	}

	@Test
	void pooledCallsShareOneConnectionAndUnpooledOnesOpenTheirOwn() throws Exception {
		try (RiskFortServer server = new RiskFortServer(0)) {
			initialize(server.getPort());
			for (int i = 0; i < 3; i++) {
				evaluate();
			}
			assertEquals(1, server.getAcceptedConnections());

			RiskFactory.release();
			settings.put(RiskFactory.USE_CONNECTION_POOLING, "0");
			initialize(server.getPort());
			for (int i = 0; i < 3; i++) {
				evaluate();
			}
			assertEquals(4, server.getAcceptedConnections());
		}
	}

	/** A server that accepts connections and never answers */
	private static class SilentServer implements AutoCloseable {
		/**
		 * Accepts on loopback but never reads or writes, so every call waits out READ_TIMEOUT.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final List<Socket> accepted = new CopyOnWriteArrayList<>();

		SilentServer() throws Exception {
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						accepted.add(socket.accept());
					}
				} catch (Exception closed) {
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
		}

		void awaitConnections(int count) throws InterruptedException {
			// Waits at most 200 × 10 ms = 2 s.
			for (int i = 0; i < 200 && accepted.size() < count; i++) {
				Thread.sleep(10);
			}
			assertEquals(count, accepted.size());
		}

		public void close() throws Exception {
			// Closing the server socket makes accept throw, which ends the acceptor thread.
			socket.close();
			for (Socket s : accepted) {
				s.close();
			}
		}
	}

	/** Starts a call that holds the only connection of a MAX_ACTIVE=1 pool until READ_TIMEOUT */
	private CompletableFuture<RFSDKException> holdTheOnlyConnection(SilentServer silent, String whenExhausted)
			throws Exception {
		// The first call holds the single connection for about 1000 ms, then fails with a
		// communication error.
		settings.put(RiskFactory.MAX_ACTIVE, "1");
		settings.put(RiskFactory.WHEN_EXHAUSTED_ACTION, whenExhausted);
		settings.put(RiskFactory.READ_TIMEOUT, "1000");
		initialize(silent.socket.getLocalPort());
		CompletableFuture<RFSDKException> first = callInBackground();
		silent.awaitConnections(1);
		return first;
	}

	private CompletableFuture<RFSDKException> callInBackground() {
		return CompletableFuture.supplyAsync(() -> assertThrows(RFSDKException.class, this::evaluate));
	}

	@Test
	void anExhaustedPoolFailsAtOnceUnderFail() throws Exception {
		try (SilentServer silent = new SilentServer()) {
			CompletableFuture<RFSDKException> first = holdTheOnlyConnection(silent, "FAIL");
			// Under FAIL the second call fails at once while the first still waits.
			RFSDKException e = assertThrows(RFSDKException.class, this::evaluate);
			assertEquals(RiskFortSDKResponseCodes.TCP_CONNECTION_ERROR, e.getResponseCode());
			assertEquals("CONNECTION FAILED", e.getMessage());
			assertFalse(first.isDone());
			assertEquals(RiskFortSDKResponseCodes.TCP_COMMUNICATION_ERROR, first.get().getResponseCode());
		}
	}

	@Test
	void anExhaustedPoolOpensAnotherConnectionUnderGrow() throws Exception {
		try (SilentServer silent = new SilentServer()) {
			CompletableFuture<RFSDKException> first = holdTheOnlyConnection(silent, "GROW");
			CompletableFuture<RFSDKException> second = callInBackground();
			// Under GROW the second call opens a connection beyond MAX_ACTIVE.
			silent.awaitConnections(2);
			assertEquals(RiskFortSDKResponseCodes.TCP_COMMUNICATION_ERROR, first.get().getResponseCode());
			assertEquals(RiskFortSDKResponseCodes.TCP_COMMUNICATION_ERROR, second.get().getResponseCode());
		}
	}

	@Test
	void anExhaustedPoolWaitsForTheConnectionUnderBlock() throws Exception {
		try (SilentServer silent = new SilentServer()) {
			CompletableFuture<RFSDKException> first = holdTheOnlyConnection(silent, "BLOCK");
			CompletableFuture<RFSDKException> second = callInBackground();
			// Under BLOCK the second call waits for the only connection.
			Thread.sleep(300);
			assertEquals(1, silent.accepted.size());
			assertFalse(second.isDone());

			assertEquals(RiskFortSDKResponseCodes.TCP_COMMUNICATION_ERROR, first.get().getResponseCode());
			// The timed-out connection is invalidated rather than returned, so the waiting call
			// gets a new one.
			silent.awaitConnections(2);
			assertEquals(RiskFortSDKResponseCodes.TCP_COMMUNICATION_ERROR, second.get().getResponseCode());
			assertTrue(first.isDone());
		}
	}
}
