package com.quateren.riskfortAPI;

import com.quateren.core.util.PerfCounters;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RiskFortClient is a generic interface to the RiskFort Server. It can be
 * implemented over any channel - a pool of sockets, a SSL channel, vm local
 * call, etc.
 * <p>
 * Note that each channel may have its own specific set of configuration items
 */
public abstract class RiskFortClient {
	
	static Logger logger = LogManager.getLogger(RiskFortClient.class);
	
	public static final String RISKFORT_CLIENT = "riskFort.client";

	/**
	 * Configure the client with parameters needed by the communication channel
	 * 
	 * @param location of the property file, if needed
	 * @param updates to properties, if to be set programatically
	 */
	public abstract void configure(String location, Map properties)
			throws RFSDKException;

	/**
	 * Sends a message to the server
	 * 
	 * @param messageId
	 * @param data
	 * @return
	 * @throws RFSDKException
	 */
	public abstract String[] send(byte messageId, byte[][] data)
			throws RFSDKException;

	/** 
	 * Default implementation of the xml string send method
	 * convert the xml string to byte array and calls the 
	 * byte array send method
	 * 
	 * @param messageId
	 * @param data
	 * @return
	 * @throws RFSDKException
	 */
	public String[] send(byte messageId, String data)
			throws RFSDKException {
		byte[] xml = null;
		try {
			// Every Java platform supports UTF-8, so the catch is not expected to run. A null data
			// string throws NullPointerException here.
			xml = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ue) {

		}
		// Text payloads always reach the byte-array send as a single-element array.
		byte[][] dataarray = new byte[1][];
		dataarray[0] = xml;
		
		return send(messageId, dataarray);
	}
	
	public abstract void release() throws RFSDKException;

	/**
	 * Used by the monitoring interface
	 * @return
	 */
	public abstract PerfCounters getPerfCounters();
	
}
