/*
 * Carries the SDK's request messages to the RiskFort server and brings back its reply. configure
 * must run first: it copies every transport setting, with its default, into socketPoolConfigMap,
 * checks the values, picks a plain or TLS socket factory, builds a connection pool if pooling is
 * on and links the monitor. send then encodes the request XML and takes a connection, from the
 * pool or opened by connect with retries. It writes one frame, reads one frame back, reports the
 * call's time to the monitor and hands the connection back. Each send also fills a fresh
 * PerfCounters kept per thread, and release stops the statistics timer and closes the pool.
 */
package com.quateren.riskfortAPI;

import com.quateren.core.util.PerfCounters;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The default RiskFortClient: sends each message as one frame over a TCP
 * connection, or a TLS one (TRANSPORT_TYPE SSL), to the RiskFort server, taken from a pool of connections or
 * opened for the message alone.
 * <p>
 * A frame is the message id (1 byte), the length of the XML (4 bytes, big
 * endian) and the XML in UTF-8; the server answers with one frame.
 */
public class RiskFortClientImpl extends RiskFortClient implements RiskFortConstants {

	static Logger logger = LogManager.getLogger(RiskFortClientImpl.class);

	/** Host name of the RiskFort server */
	public static final String HOST = "HOST.1";

	/** Port of the RiskFort server */
	public static final String PORT = "PORT.1";

	/**
	 * Defaults used when the properties give no HOST or PORT; TCP and SSL are the only
	 * TRANSPORT_TYPE values configure accepts.
	 */
	static final String DEFAULT_HOST = "localhost";
	static final int DEFAULT_PORT = 7680;
	static final String TCP = "TCP";
	static final String SSL = "SSL";

	/** The api names the monitor keeps the statistics under, by message id */
	private static final String[] API_NAMES = { null, "evaluateRisk", "updateAttributes", "createAssociation",
			"listAssociations", "deleteAssociation" };

	/**
	 * Every transport setting configure has read, under its property key, with defaults filled in;
	 * getInt casts a value to String and parses it, so numeric settings are read from here only
	 * after configure has filled the map.
	 */
	private final Map socketPoolConfigMap = new HashMap();

	/**
	 * Counters of the calling thread's latest send; initialValue gives an empty PerfCounters to a
	 * thread that has not sent yet, so getPerfCounters never returns null.
	 */
	private final ThreadLocal perfCounters = new ThreadLocal() {
		protected Object initialValue() {
			return new PerfCounters();
		}
	};

	/**
	 * Copied out of socketPoolConfigMap by configure; the two timeouts go to Socket.connect and
	 * setSoTimeout, so they are milliseconds and 0 means no limit.
	 */
	private String host;
	private int port;
	private int connectionTimeout;
	private int connectionRetries;
	private int readTimeout;
	/**
	 * Plain TCP until configure sees TRANSPORT_TYPE SSL and replaces it with a factory whose trust
	 * store holds only the configured CA certificate.
	 */
	private SocketFactory socketFactory = SocketFactory.getDefault();

	/** null when connection pooling is off */
	private GenericObjectPool pool;

	/**
	 * Created only when pooling is on and the statistics delay is above 0.
	 */
	private Timer poolStatisticsTimer;

	private RiskFortMonitor riskFortMonitor;

	/**
	 * Works in a fixed order: copy with defaults, check the exhaustion action and the transport
	 * type, then set the fields, build the pool and link the monitor; an invalid action or
	 * transport type throws before host, port or the pool are set.
	 */
	public void configure(String location, Map properties) throws RFSDKException {
		Map config = socketPoolConfigMap;
		int whenExhaustedAction;
		try {
			// Each copy takes the property under the same key, or the default when it is absent;
			// with no PORT given, for example, the map holds 7680. A value an integer copy cannot
			// parse raises the NumberFormatException caught below.
			RiskFortUtil.copyMapToMapStringWithDifferentKeys(config, HOST, properties, HOST, DEFAULT_HOST);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, PORT, properties, PORT, DEFAULT_PORT);
			// Pooling is stored as text and decided further down, where only "1" or "true" in any
			// case turns it on.
			RiskFortUtil.copyMapToMapStringWithDifferentKeys(config, RiskFactory.USE_CONNECTION_POOLING, properties,
					RiskFactory.USE_CONNECTION_POOLING, String.valueOf(DefaultParameters.USE_CONNECTION_POOLING));
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, RiskFactory.CONNECTION_TIMEOUT, properties,
					RiskFactory.CONNECTION_TIMEOUT, DefaultParameters.CONNECTION_TIMEOUT);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, RiskFactory.CONNECTION_RETRIES, properties,
					RiskFactory.CONNECTION_RETRIES, DefaultParameters.CONNECTION_RETRIES);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, RiskFactory.READ_TIMEOUT, properties,
					RiskFactory.READ_TIMEOUT, DefaultParameters.READ_TIMEOUT);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, RiskFactory.MAX_ACTIVE, properties,
					RiskFactory.MAX_ACTIVE, DefaultParameters.MAX_ACTIVE);
			RiskFortUtil.copyMapToMapStringWithDifferentKeys(config, RiskFactory.WHEN_EXHAUSTED_ACTION, properties,
					RiskFactory.WHEN_EXHAUSTED_ACTION, DefaultParameters.WHEN_EXHAUSTED_ACTION);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, RiskFactory.TIME_BETWEEN_CONNECTION_EVICTION,
					properties, RiskFactory.TIME_BETWEEN_CONNECTION_EVICTION,
					DefaultParameters.TIME_BETWEEN_CONNECTION_EVICTION);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, RiskFactory.IDLE_TIME_OF_CONNECTION, properties,
					RiskFactory.IDLE_TIME_OF_CONNECTION, DefaultParameters.IDLE_TIME_OF_CONNECTION);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config, RiskFactory.NUM_IDLE_CONNECTION_EVICTION,
					properties, RiskFactory.NUM_IDLE_CONNECTION_EVICTION, DefaultParameters.NUM_IDLE_CONNECTION_EVICTION);
			RiskFortUtil.copyMapToMapIntegerWithDifferentKeys(config,
					RiskFactory.DELAY_BETWEEN_PRINT_POOL_STATISTICS_THREAD_RUN, properties,
					RiskFactory.DELAY_BETWEEN_PRINT_POOL_STATISTICS_THREAD_RUN,
					DefaultParameters.DELAY_BETWEEN_PRINT_POOL_STATISTICS_THREAD_RUN);
			// A missing TRANSPORT_TYPE means TCP; CA_CERT_FILE is read only for SSL.
			RiskFortUtil.copyMapToMapStringWithDifferentKeys(config, RiskFactory.TRANSPORT_TYPE, properties,
					RiskFactory.TRANSPORT_TYPE, TCP);
			RiskFortUtil.copyMapToMapStringWithDifferentKeys(config, RiskFactory.CA_CERT_FILE, properties,
					RiskFactory.CA_CERT_FILE, "");
		} catch (NumberFormatException e) {
			logger.error("configure: a transport setting is not a number", e);
			throw new RFSDKException(RiskFortSDKResponseCodes.CONFIGURATION_INVALID_POOL,
					"A transport setting is not a number: " + e.getMessage(), e);
		}
		// Maps the exhaustion action names to the pool's constants; any other text, such as
		// "WAIT", fails with CONFIGURATION_INVALID_POOL.
		String exhaustedAction = (String) config.get(RiskFactory.WHEN_EXHAUSTED_ACTION);
		if (FAIL.equals(exhaustedAction)) {
			whenExhaustedAction = WHEN_EXHAUSTED_FAIL;
		} else if (BLOCK.equals(exhaustedAction)) {
			whenExhaustedAction = WHEN_EXHAUSTED_BLOCK;
		} else if (GROW.equals(exhaustedAction)) {
			whenExhaustedAction = WHEN_EXHAUSTED_GROW;
		} else {
			String errorMsg = "Invalid " + RiskFactory.WHEN_EXHAUSTED_ACTION + " [" + exhaustedAction
					+ "], it must be FAIL, BLOCK or GROW";
			logger.error(errorMsg);
			throw new RFSDKException(RiskFortSDKResponseCodes.CONFIGURATION_INVALID_POOL, errorMsg);
		}

		String transportType = (String) config.get(RiskFactory.TRANSPORT_TYPE);
		// The certificate file is read now, so an unreadable file fails configure rather than the
		// first send.
		if (SSL.equals(transportType)) {
			socketFactory = createSSLSocketFactory((String) config.get(RiskFactory.CA_CERT_FILE));
		} else if (!TCP.equals(transportType)) {
			String errorMsg = "Invalid " + RiskFactory.TRANSPORT_TYPE + " [" + transportType + "], it must be TCP or SSL";
			logger.error(errorMsg);
			throw new RFSDKException(RiskFortSDKResponseCodes.CONFIGURATION_INVALID_POOL, errorMsg);
		}

		// Set only after both checks above have passed.
		host = (String) config.get(HOST);
		port = getInt(PORT);
		connectionTimeout = getInt(RiskFactory.CONNECTION_TIMEOUT);
		connectionRetries = getInt(RiskFactory.CONNECTION_RETRIES);
		readTimeout = getInt(RiskFactory.READ_TIMEOUT);
		logger.info("configure: RiskFort server " + host + ":" + port + ", transport settings " + config);

		String pooling = (String) config.get(RiskFactory.USE_CONNECTION_POOLING);
		// Any other value, such as "0", leaves pool null, and each send then opens and closes its
		// own connection.
		if ("1".equals(pooling) || "true".equalsIgnoreCase(pooling)) {
			// The pool makes connections through ConnectionFactory, so each goes through connect
			// and its retries; MAX_ACTIVE caps the connections lent at once, and the action chosen
			// above decides what borrowObject does when all are lent, a blocking wait lasting at
			// most MAX_WAIT.
			pool = new GenericObjectPool(new ConnectionFactory(), getInt(RiskFactory.MAX_ACTIVE),
					(byte) whenExhaustedAction, DefaultParameters.MAX_WAIT);
			// Every TIME_BETWEEN_CONNECTION_EVICTION ms the evictor checks
			// NUM_IDLE_CONNECTION_EVICTION idle connections and closes those idle longer than
			// IDLE_TIME_OF_CONNECTION.
			pool.setTimeBetweenEvictionRunsMillis(getInt(RiskFactory.TIME_BETWEEN_CONNECTION_EVICTION));
			pool.setMinEvictableIdleTimeMillis(getInt(RiskFactory.IDLE_TIME_OF_CONNECTION));
			pool.setNumTestsPerEvictionRun(getInt(RiskFactory.NUM_IDLE_CONNECTION_EVICTION));

			int delay = getInt(RiskFactory.DELAY_BETWEEN_PRINT_POOL_STATISTICS_THREAD_RUN);
			if (delay > 0) {
				// A daemon timer, so it does not keep the JVM alive; it logs the pool's active and
				// idle counts every delay ms, the first time after one delay.
				poolStatisticsTimer = new Timer("RiskFortPoolStatistics", true);
				poolStatisticsTimer.schedule(new TimerTask() {
					public void run() {
						logger.info("Connection pool: active=" + pool.getNumActive() + ", idle=" + pool.getNumIdle());
					}
				}, delay, delay);
			}
		}

		// The monitor is fetched through its factory method and given this client; send reports
		// each call's time to it.
		riskFortMonitor = RiskFortMonitor.getRiskFortMonitorObject(DefaultParameters.DEFAULT_BLOCK_SIZE,
				DefaultParameters.DEFAULT_HISTORY_SIZE, DefaultParameters.DEFAULT_RISKFORT_MONITOR_ENABLE);
		riskFortMonitor.setRiskFortClientImpl(this);
	}

	/**
	 * Returns the reply XML and the reply's message id as decimal text. The time given to the
	 * monitor covers encoding, getting the connection and the whole exchange.
	 */
	public String[] send(byte messageId, byte[][] data) throws RFSDKException {
		FunctionTimer timer = new FunctionTimer();
		timer.start();
		// A new counters object for each call, put in the thread-local before connecting, so
		// getPerfCounters on this thread, including when the pool makes a connection here, sees
		// this call's connection time and retries.
		PerfCounters counters = new PerfCounters();
		perfCounters.set(counters);

		byte[] request;
		try {
			// Encoding fails before any connection is taken, so nothing needs releasing.
			request = BuildRequestXML.getXML(data).getBytes(BuildRequestXML.NAME_CHARSET);
		} catch (IOException e) {
			throw new RFSDKException(RiskFortSDKResponseCodes.ENCODING_NOT_SUPPORTED, e.getMessage(), e);
		}

		// Taken outside the try, so a failed connect never reaches the finally without a socket.
		Socket socket = getConnection(counters);
		long sendTime = System.currentTimeMillis();
		// Set only once the whole reply is read; a connection that failed midway is invalidated
		// rather than returned, since its stream may still hold part of a frame.
		boolean answered = false;
		try {
			// The frame goes through a buffer, and flush sends it whole; without flush the server
			// would wait for bytes still held locally.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeByte(messageId);
			out.writeInt(request.length);
			out.write(request);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The reply header mirrors the request: an id from 0 to 255, then the length.
			// readFully blocks until that many bytes arrive, the read timeout passes or the stream
			// ends, the last two raising IOException.
			int responseId = in.readUnsignedByte();
			byte[] response = new byte[in.readInt()];
			in.readFully(response);
			answered = true;
			counters.setResponseTime(System.currentTimeMillis() - sendTime);

			// Ids 1 to 5 have names; any other id is kept under its number, so id 9 is recorded as
			// "message9".
			String apiName = (messageId > 0 && messageId < API_NAMES.length) ? API_NAMES[messageId]
					: "message" + messageId;
			riskFortMonitor.addStat(apiName, timer.elapsedTime());
			return new String[] { new String(response, BuildRequestXML.NAME_CHARSET), String.valueOf(responseId) };
		} catch (IOException e) {
			logger.error("send: communication with the RiskFort server failed", e);
			throw new RFSDKException(RiskFortSDKResponseCodes.TCP_COMMUNICATION_ERROR,
					"Communication with the RiskFort server failed: " + e.getMessage(), e);
		} finally {
			// Runs on success and on failure alike, so a pooled connection is not left lent out.
			releaseConnection(socket, answered);
		}
	}

	/**
	 * The timer is cancelled before the pool closes so it no longer reads the pool's counts; a
	 * failure to close the pool becomes INTERNAL_ERROR.
	 */
	public void release() throws RFSDKException {
		if (poolStatisticsTimer != null) {
			poolStatisticsTimer.cancel();
		}
		if (pool != null) {
			try {
				pool.close();
			} catch (Exception e) {
				logger.error("release: could not close the connection pool", e);
				throw new RFSDKException(RiskFortSDKResponseCodes.INTERNAL_ERROR,
						"Could not close the connection pool", e);
			}
		}
	}

	/**
	 * The counters of the calling thread's latest send, or empty ones if it has not sent.
	 */
	public PerfCounters getPerfCounters() {
		return (PerfCounters) perfCounters.get();
	}

	/**
	 * @return the transport settings in force, by their property keys
	 */
	public Map getSocketPoolConfigMap() {
		// A read-only view over the map configure fills.
		return Collections.unmodifiableMap(socketPoolConfigMap);
	}

	/**
	 * For a key configure has not filled the value is null, and parseInt throws
	 * NumberFormatException.
	 */
	private int getInt(String key) {
		return Integer.parseInt((String) socketPoolConfigMap.get(key));
	}

	/**
	 * Times getting a connection, whether opened directly or reused, made or waited for in the
	 * pool; the finally records the time even when getting one fails.
	 */
	private Socket getConnection(PerfCounters counters) throws RFSDKException {
		long start = System.currentTimeMillis();
		try {
			if (pool == null) {
				return connect(counters);
			}
			return (Socket) pool.borrowObject();
		} catch (RFSDKException e) {
			throw e;
		} catch (Exception e) {
			logger.error("getConnection: could not get a connection from the pool", e);
			throw new RFSDKException(RiskFortSDKResponseCodes.TCP_CONNECTION_ERROR, "CONNECTION FAILED", e);
		} finally {
			counters.setConnectionTime(System.currentTimeMillis() - start);
		}
	}

	/**
	 * Without a pool the connection is closed; with one it is returned when reusable and otherwise
	 * invalidated, which closes it through destroyObject. Failures are only logged, so they do not
	 * hide send's result or exception.
	 */
	private void releaseConnection(Socket socket, boolean reusable) {
		try {
			if (pool == null) {
				socket.close();
			} else if (reusable) {
				pool.returnObject(socket);
			} else {
				pool.invalidateObject(socket);
			}
		} catch (Exception e) {
			logger.warn("releaseConnection: could not release the connection", e);
		}
	}

	/**
	 * Opens a connection, trying CONNECTION_RETRIES more times when it fails
	 */
	private Socket connect(PerfCounters counters) throws RFSDKException {
		// Makes one attempt plus connectionRetries more: with CONNECTION_RETRIES 2, attempts 0, 1
		// and 2 run, the first two failures each add a retry to the counters, and the third
		// throws.
		for (int attempt = 0;; attempt++) {
			Socket socket = null;
			try {
				// Created unconnected so that connect can apply connectionTimeout.
				socket = socketFactory.createSocket();
				socket.connect(new InetSocketAddress(host, port), connectionTimeout);
				socket.setSoTimeout(readTimeout);
				// For TLS, HTTPS endpoint identification checks the server's certificate against
				// the host name, and the handshake runs here, so its failure is an IOException
				// retried like a refused connection.
				if (socket instanceof SSLSocket) {
					SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
					parameters.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) socket).setSSLParameters(parameters);
					((SSLSocket) socket).startHandshake();
				}
				return socket;
			} catch (IOException e) {
				// A half-opened socket is closed before the next attempt.
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ignored) {
				}
				if (attempt >= connectionRetries) {
					logger.error("connect: could not connect to " + host + ":" + port, e);
					throw new RFSDKException(RiskFortSDKResponseCodes.TCP_CONNECTION_ERROR,
							"Could not connect to the RiskFort server " + host + ":" + port, e);
				}
				logger.warn("connect: could not connect to " + host + ":" + port + ", retrying: " + e);
				counters.addConnectionRetry();
			}
		}
	}

	/**
	 * @return TLS sockets that trust the certificate (X.509, PEM or DER) in the
	 *         file, the one the RiskFort server's certificate chains to
	 */
	private static SocketFactory createSSLSocketFactory(String caCertFile) throws RFSDKException {
		// load(null, null) creates the key store empty, which setCertificateEntry needs, and the
		// store then holds only this one certificate. No key managers are given, so the client
		// presents no certificate of its own; read or parse failures become
		// CONFIGURATION_NOT_AVAILABLE.
		try (InputStream in = new FileInputStream(caCertFile)) {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			trusted.setCertificateEntry("riskfort", CertificateFactory.getInstance("X.509").generateCertificate(in));
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustManagers.getTrustManagers(), null);
			return context.getSocketFactory();
		} catch (IOException | GeneralSecurityException e) {
			logger.error("configure: could not read " + RiskFactory.CA_CERT_FILE + " [" + caCertFile + "]", e);
			throw new RFSDKException(RiskFortSDKResponseCodes.CONFIGURATION_NOT_AVAILABLE,
					"Could not read the RiskFort server's certificate " + caCertFile, e);
		}
	}

	/** Makes, and closes, the pool's connections */
	private class ConnectionFactory extends BasePoolableObjectFactory {
		/**
		 * Opens a new pooled connection with the same retries as an unpooled send, counting them
		 * in the thread's counters.
		 */
		public Object makeObject() throws Exception {
			return connect(getPerfCounters());
		}

		/**
		 * Called when the pool drops a connection: on invalidation, eviction or close.
		 */
		public void destroyObject(Object socket) throws Exception {
			((Socket) socket).close();
		}
	}
}
