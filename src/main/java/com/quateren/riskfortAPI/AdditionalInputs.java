package com.quateren.riskfortAPI;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This Class encapsulates the additional Input parameters name(string)-value(string),
 * which can specify for riskEvaluation.
 */
public class AdditionalInputs {
	
	private static Logger logger = LogManager.getLogger( AdditionalInputs.class );
	
	
	/**
	 * Keys and values are names and values of extra inputs; a repeated name keeps only the latest
	 * value.
	 */
	Map additionalInputs=null;


	public AdditionalInputs() {
		additionalInputs = new HashMap();
	}
	
	/**
	 * Set the key-value pair that refers to the additional input parameter
	 * @param name Name or Key which refers to the additional input parameter
	 * @param value Value which refers to the additional input parameter
	 */
	public void put( String name, String value ) {
		if( additionalInputs.containsKey( name ) ) {
			// Duplicate keys are not rejected; the new value replaces the old one and only a debug
			// line is written.
			logger.debug( "AdditionalInput value with key " + name + " is already presnt, so overriding that value with latest value." );
		}
		additionalInputs.put( name, value );
	}
	
	/**
	 *@return Copy of the additional input parameters
	 */
	
	protected Map get() {
		// Shallow copy, so changes by the caller do not reach the stored inputs.
		return new HashMap( additionalInputs );
	}
	
	
}
