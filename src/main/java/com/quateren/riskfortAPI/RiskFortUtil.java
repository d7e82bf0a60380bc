package com.quateren.riskfortAPI;

import com.quateren.util.MapUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class used for validation of the input parameters for the RiskFort requests 
 */
public class RiskFortUtil {

	public static final String PROHIBITED_CHARS_USER_NAME = "#*/\\?|\"<>:,=() "; 
	public static final String PROHIBITED_CHARS_ASSO_NAME = "<>:,=()";
	public static final String PROHIBITED_CHARS_TRANS_TYPE = "<>:,=()";

	private static Logger logger =LogManager.getLogger(RiskXActionAPI.class);
	
	/**
	 * method to check null for mandatory param
	 * 
	 * @param obj
	 * @param paramName
	 * @param methodName
	 * @throws RFSDKException
	 */
	public static void checkNullForMandatoryParam(Object obj, String paramName, String methodName) throws RFSDKException {
		if(null == obj) {
			String errorMsg = methodName+" : "+paramName+" is missing";
			logger.error(errorMsg);
			throw new RFSDKException(RiskFortSDKResponseCodes.MISSING_INPUT_PARAMETERS, errorMsg);
		}
	}
	

	/**
	 * method to check for null and/or empty for mandatory string param
	 * 
	 * @param str
	 * @param paramName
	 * @param methodName
	 * @throws RFSDKException
	 */
	public static void checkMandatoryString(String str, String paramName, String methodName) throws RFSDKException {
		// Blank covers null, the empty string and whitespace-only values such as "  ".
		if(StringUtils.isBlank(str)) {
			String errorMsg = methodName+" : "+paramName+" is null or empty";
			logger.error(errorMsg);
			throw new RFSDKException(RiskFortSDKResponseCodes.MISSING_INPUT_PARAMETERS, errorMsg);
		}		
	}

	/**
	 * Method to copy the value from the getMap to setMap
	 * @param setMap
	 * @param setKeyName
	 * @param getMap
	 * @param getKeyName
	 * @param defaultValue
	 */
	public static void copyMapToMapStringWithDifferentKeys(Map setMap, String setKeyName,
			Map getMap, String getKeyName, String defaultValue) {
			setMap.put(setKeyName, MapUtils.getString(getMap, getKeyName, defaultValue));
	}
	
	/**
	 * Method to copy the value from the getMap to setMap
	 * @param setMap
	 * @param setKeyName
	 * @param getMap
	 * @param getKeyName
	 * @param defaultValue
	 */
	public static void copyMapToMapIntegerWithDifferentKeys(Map setMap, String setKeyName,
			Map getMap, String getKeyName, int defaultValue) {
			// The int is stored as its decimal String, so 30 becomes "30".
			setMap.put(setKeyName, String.valueOf(MapUtils.getInt(getMap, getKeyName, defaultValue)));
	}

	/**
	 * Puts key-value in map if vavlue is not null and throws exception if value is null
	 * @param map Map to put
	 * @param key key to put
	 * @param value value to put
	 * @throws RFSDKException exception
	 */
	public static void putInMapMandatory(Map map, String key, Object value) throws RFSDKException  {
		// Unlike putInMapIfNotNull, a null value is an error here. The map is left unchanged when
		// this throws.
		if (value != null) {
			map.put(key, value);
		} else { 
			String errorMsg = key+" : is missing";
			logger.error(errorMsg);
			throw new RFSDKException(RiskFortSDKResponseCodes.MISSING_INPUT_PARAMETERS, errorMsg);
		}
	}
	
	/**
	 * Puts key-value in map if vavlue is not null
	 * @param map Map to put
	 * @param key key to put
	 * @param value value to put
	 */
	public static void putInMapIfNotNull(Map map, String key, Object value) {
		// A null value leaves any existing entry for the key in place.
		if (value != null) {
			map.put(key, value);
		} 
	}
	
	/**
	 * This method masks all but first and last four digits of the card number clear
	 * @param cardNumberClear
	 * @return
	 */
	public static String maskExceptFirstLast4Digits(String cardNumberClear) {
		
		if (cardNumberClear == null) {
			return cardNumberClear;
		}
		
		char[] cardNumberClearChars = cardNumberClear.toCharArray();
		
		int cardLength = cardNumberClear.length();
		// Values outside 13 to 19 characters, or with any non-digit, are returned unchanged.
		if (cardLength < 13 || cardLength > 19 ) {
			return cardNumberClear;
		}
		
		for (int j = 0; j < cardLength; j++) {
			if (!Character.isDigit(cardNumberClearChars[j])) {
				return cardNumberClear;
			} 
		}
	
		// Keeps the first four and last four digits. A 16-digit 4111111111111111 becomes
		// 4111XXXXXXXX1111, with indexes 4 to 11 masked.
		int digitsToMask = cardLength - 4;
		for (int i = 4; i < digitsToMask; i++) {
			cardNumberClearChars[i] = 'X';
		}
		return new String(cardNumberClearChars);
	}

}
