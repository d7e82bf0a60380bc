package com.quateren.riskfortAPI;

/**
 * The standard response codes returned by the methods in the RISK API
 */
public class RiskFortSDKResponseCodes {

	/** Operation succeeded . */
	public static final String SUCCESS = "7000";
	
	/** Exception encountered by the RiskEngine */
	public static final String INTERNAL_ERROR = "7002";

	/** The packet received from the server is in invalid format */
	public static final String INVALID_PACKET_FROM_SERVER = "7003";
	
	/** Parameter set to a value not expected by the method */
	public static final String INVALID_INPUT_PARAMETERS = "7005";
	
	/** Error in encountered while parsing the XML data */
	public static final String ERROR_PARSING_DATA = "7006";
	
	/** Error occured because RiskXActionAPI is not initialized */
	public static final String RISKXACTIONAPI_NOT_INITIALIZED = "7007";

	/** Error occured because RiskXActionAPI is already initialized */
	public static final String RISKXACTIONAPI_ALREADY_INITIALIZED = "7008";
	
	/** Could not read the properties file */
	public static final String CONFIGURATION_NOT_AVAILABLE = "7009";
	
	/** Invalid connection pool configurations specified in the properties file*/
	public static final String CONFIGURATION_INVALID_POOL = "7010";

    /** Communication error while sending the data, the data is already send over the wire */
	public static final String TCP_COMMUNICATION_ERROR = "7011";
	
    /** Connection cannot be established at the moment */
	public static final String TCP_CONNECTION_ERROR = "7012";
	
	/** Mandatory parameter not set or is not present */
	public static final String MISSING_INPUT_PARAMETERS = "7013";
	
	/** Encoding not supported */
	public static final String ENCODING_NOT_SUPPORTED = "7014";
	
	/** Error in constructing the response object */
	public static final String BUILDRESPONSE_ERROR = "7016";
	
	/** User record not found in UDA DB */
	public static final String USER_RECORD_NOT_FOUND = "7018";
	
	/** Invalid advice code recieved from the server */
	public static final String INVALID_ADVICE_CODE = "7019";
	
	/** Error occured while creating the xml from riskrequest */
	public static final String XML_PARSE_ERROR = "7020";
	
	/** Invalid message type pass while sending the request to the risk action API */
	public static final String INVALID_MESSAGE_TYPE = "7021";

	/** RiskXActionAPI initialization failed */
	public static final String RISKXACTIONAPI_INITIALIZATION_FAILURE = "7023";
}
