package com.quateren.riskfortAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RiskFactory is used to create RiskXActionAPI
 */
public class RiskFactory {

	/**
	 * Boolean value. If Set, then connection pooling is used.
	 */
	public static final String USE_CONNECTION_POOLING = "USE_CONNECTION_POOLING";

	/**
	 * Amount of time, in secs, to wait for a connection to get established.
	 */
	public static final String CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";

	/**
	 * Number of time connection will be attempted if the connection fails the
	 * first time. If the client fails in it's retries a RFSDKException is
	 * thrown.
	 */
	public static final String CONNECTION_RETRIES = "CONNECTION_RETRIES";

	/**
	 * Amount of time, in secs, to wait before request to RiskFort Server is
	 * timed-out.
	 */
	public static final String READ_TIMEOUT = "READ_TIMEOUT";

	/**
	 * Needs to be set. Connections maintained in pool. If the number of
	 * connections is less than the max active connections, then no limit is
	 * placed on the number of active connections. Once the number of active
	 * connections reaches the max active limit, the actions configured by
	 * WHEN_EXHAUSTED_ACTION is performed.
	 */
	public static final String MAX_ACTIVE = "MAX_ACTIVE";

	/**
	 * Time, in mins, between attempts to evict idle connections. If greater
	 * than 0 indicates the time between eviction attempts, else no eviction
	 * thread is used.
	 */
	public static final String TIME_BETWEEN_CONNECTION_EVICTION = "TIME_BETWEEN_CONNECTION_EVICTION";

	/**
	 * Time, in mins, for which the connection to be idle before attempting
	 * eviction.This parameter is used if greater than 0 and
	 * TIME_BETWEEN_CONNECTION_EVICTION is greater than 0.
	 */
	public static final String IDLE_TIME_OF_CONNECTION = "IDLE_TIME_OF_CONNECTION";

	/**
	 * Amount of time between two runs of the thread that prints the pool
	 * statistics.
	 */
	static final String DELAY_BETWEEN_PRINT_POOL_STATISTICS_THREAD_RUN = "DELAY_BETWEEN_PRINT_POOL_STATISTICS_THREAD_RUN";

	/**
	 * Indicates what to do when the number of active connections reached the
	 * maximum connections value configured by MAX_ACTIVE key.
	 * <ul>
	 * <li>When it is set "FAIL", throws a {@link RFSDKException} with
	 * "CONNECTION FAILED" error message.</li>
	 * <li>When it is set "BLOCK", it blocks the call until it gets a
	 * connection. When a connection is closed, it unblocks all the blocked
	 * calls.</li>
	 * <li>When it is set "GROW", connection pool size is automatically
	 * increased.</li>
	 * </ul>
	 * Default value is BLOCK.
	 */
	public static final String WHEN_EXHAUSTED_ACTION = "WHEN_EXHAUSTED_ACTION";

	/**
	 * Maximum number of connections the eviction thread can evict in one run.
	 * This parameter is used if greater than 0 and
	 * TIME_BETWEEN_CONNECTION_EVICTION is above 0.
	 */
	static final String NUM_IDLE_CONNECTION_EVICTION = "NUM_IDLE_CONNECTION_EVICTION";

	/**
	 * Type of transport used to communicate with the RiskFort server.
	 */
	public static final String TRANSPORT_TYPE = "TRANSPORT_TYPE";
	
	/**
	 * Canonical path to RiskFort server's Certificate.
	 */
	public static final String CA_CERT_FILE = "CA_CERT_FILE";
	
	static Properties mapProperties;

	/**
	 * The single shared instance. Null means it was never initialized or has been released. Only
	 * the synchronized initialize and release methods assign it.
	 */
	private static RiskXActionAPI riskActionAPI;
	
	private static Logger logger = LogManager.getLogger(RiskFactory.class);

	/**
	 * Method to create a <code> RiskXActionAPI </code> from the properties file
	 * containing RiskFort connection information.
	 * 
	 * @param propertyLocation
	 *            - Path to the riskfort connection information property file.
	 * @throws IOException
	 *             While reading the configuration file
	 * @throws RFSDKException
	 *             Throw RFSDKException if any other exception occurs.
	 */
	public static synchronized void initialize(String propertyLocation) throws IOException, RFSDKException{
		logger.debug("Creating new RiskXActionAPI with Property File" + propertyLocation );
		Map initProperties = null;
		// Only one instance may exist at a time. A second initialize before release throws
		// RISKXACTIONAPI_ALREADY_INITIALIZED and keeps the live instance.
		if(riskActionAPI==null){
			try {
				initProperties = getPropertyMapFromLoc(propertyLocation);
			} catch (RFSDKException e) {
				// The original cause is only logged. Callers see
				// RISKXACTIONAPI_INITIALIZATION_FAILURE, not CONFIGURATION_NOT_AVAILABLE.
				logger.error("Unable to create Map from file" + e);
				throw new RFSDKException(RiskFortSDKResponseCodes.RISKXACTIONAPI_INITIALIZATION_FAILURE, "RiskXActionAPI could not be initialized");
			} 
			
			riskActionAPI = new RiskXActionAPIImpl(initProperties);
		} else {
			throw new RFSDKException(RiskFortSDKResponseCodes.RISKXACTIONAPI_ALREADY_INITIALIZED, 
					"RiskXActionAPI already initialized");
		}
		
	}

	/**
	 * Method to create a <code> RiskXActionAPI </code> from the map object containing RiskFort
	 * connection information The map can be built from a properties file.
	 * 
	 * @param initproperty
	 *            - Map containing the RiskFort connection information.
	 * @throws IOException
	 *             While reading the configuration file
	 * @throws RFSDKException
	 *             Throw RFSDKException if any other exception occurs.
	 */
	public static synchronized void initialize(Map initproperty) throws IOException,
	RFSDKException {
		// Same single-instance rule as the property-file variant. The map is handed to the
		// implementation without any checks here.
		if(riskActionAPI==null){
			logger.debug("Creating new RiskXActionAPI with Map" + initproperty );
			riskActionAPI = new RiskXActionAPIImpl(initproperty);
		}else {
			throw new RFSDKException(RiskFortSDKResponseCodes.RISKXACTIONAPI_ALREADY_INITIALIZED, 
					"RiskXActionAPI already initialized");
		}
	}
	
	/**
	 * This method release all the resources used by the risk actions. After the call to this method the client should not 
	 * use the {@link RiskXActionAPI} object. Does nothing when the {@link RiskXActionAPI} is not initialized.
	 * @throws RFSDKException when releasing the resources fails.
	 */
	public static synchronized void release() throws RFSDKException {
		
		// Calling release twice, or before initialize, returns quietly.
		if(riskActionAPI == null){
			return;
		}
		
		((RiskXActionAPIImpl)riskActionAPI).release();
		// Cleared only after the implementation released without error. If that release throws,
		// the instance stays set and initialize keeps refusing.
		riskActionAPI=null;
	}
	
	/**
	 * Method to get riskActionAPI object reference created in 
	 * initialize(properties) API
	 * 
	 * @throws RFSDKException Throw RFSDKException if any other exception occurs.
	 */
	public static RiskXActionAPI getRiskXActionAPI() throws RFSDKException {
		// Fails with RISKXACTIONAPI_NOT_INITIALIZED both before initialize and after release.
		if(riskActionAPI!=null){
			RiskFactory.logger.debug("The object is already created");
			return riskActionAPI;
		}else{
			throw new RFSDKException(RiskFortSDKResponseCodes.RISKXACTIONAPI_NOT_INITIALIZED, "RiskXActionAPI not initialized");
		}
	}
	
	/**
	 * Returns the Map object for the properties defined in the property file
	 * 
	 * @param propertyLocation
	 * Path to riskfort conection information properties file
	 * 
	 * @return Map properties defined in the property file
	 * 
	 * @throws RFSDKException
	 *             For any other generic exception
	 */
	private static Map getPropertyMapFromLoc(String propertyLocation) throws RFSDKException {
		String loc = propertyLocation;
		// A null path falls back to a classpath resource. The leading slash makes
		// getResourceAsStream look it up from the classpath root. A given path without a leading
		// slash is looked up relative to this class's package.
		if(loc==null){
			loc = "/properties/riskfort.risk-evaluation.properties";
			logger.info("No propertyLocation provided, defaulting to "+loc);
		}
		Properties props = null;
		// Load the properties file containing connection information
		InputStream instream = null;
		try {
			// A missing resource gives a null stream. Properties.load then throws
			// NullPointerException, which the generic catch turns into
			// CONFIGURATION_NOT_AVAILABLE.
			instream = RiskFactory.class.getResourceAsStream(loc);
			props = new Properties();
			props.load(instream);
		} catch (IOException e) {
			logger.fatal("Could not find configuration file", e);
			throw new RFSDKException(RiskFortSDKResponseCodes.CONFIGURATION_NOT_AVAILABLE,
					"Could not read the properties file", e);
		} catch (Exception e) {
			logger.fatal("Could not find configuration file", e);
			throw new RFSDKException(RiskFortSDKResponseCodes.CONFIGURATION_NOT_AVAILABLE,
					"Could not read the properties file", e);
		} finally {
			// Close failures are ignored so they cannot replace the load result or its exception.
			try {
				if (instream != null)
					instream.close();
			} catch (IOException e) {
			}
		}
		
		logger.info("Configuration provided is "+props);
		return props;
	}

	// prevent instantiation
	private RiskFactory() {
	}
}
