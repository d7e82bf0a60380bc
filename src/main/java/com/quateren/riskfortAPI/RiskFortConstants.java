package com.quateren.riskfortAPI;

/**
 * These constatnts are used by the riskfort api for internal communication.
 */
public interface RiskFortConstants {

	/**
	 * Constants for the CreateAssociationRequest, ShowAssociationRequest,
	 * DeleteAssociationRequest messages - the Int type for the message type
	 */
	public static final int INVALID_MESSAGE = -1;
	/**
	 * Association codes share the values 0 to 2 with the risk request codes below. A code is only
	 * meaningful together with its request family.
	 */
	public static final int MSG_CREATEASSOCIATION_REQ = 0;
	public static final int MSG_SHOWASSOCIATION_REQ = 1;
	public static final int MSG_DELETEASSOCIATION_REQ = 2;

	/** Constants for the RiskAssessmentRequest messages */
	public static final int INVALID_SCORE = -1;
	public static final int MSG_POLICYEVALUATE_REQ = 0;
	public static final int MSG_POLICYRISKUPDATE_REQ = 1;
	public static final String RISK_AGGID_KEY = "AggregatorID";
	/**
	 * constants used as the message types from riskfort api to risk engine. For
	 * the string type XML message
	 */
	public static final String STR_MSG_CREATEASSOCIATION_REQ = "0";
	public static final String STR_MSG_SHOWASSOCIATION_REQ = "1";
	public static final String STR_MSG_DELETEASSOCIATION_REQ = "2";
	/**
	 * Equal to the association string codes "0" and "1". Only the request family tells them apart.
	 */
	public static final String STR_MSG_POLICYEVALUATE_REQ = "0";
	public static final String STR_MSG_POLICYRISKUPDATE_REQ = "1";

	
	/** 
	 * Options when exhausted
	 */
	public static final int WHEN_EXHAUSTED_FAIL = 0;
	/**
	 * Each int option pairs with one of the GROW, BLOCK and FAIL strings used as
	 * WHEN_EXHAUSTED_ACTION values.
	 */
	public static final int WHEN_EXHAUSTED_BLOCK = 1;
	public static final int WHEN_EXHAUSTED_GROW = 2;
	public static final String GROW = "GROW";
	public static final String BLOCK = "BLOCK";
	public static final String FAIL = "FAIL";


	/** Constants for the Transport Object Message mesages */
	public static final byte BYTE_MSG_EVALUATE_REQ = 1;
	/**
	 * Together with the value above, transport codes run 1 to 5, each value used once.
	 */
	public static final byte BYTE_MSG_UPDATE_REQ = 2;
	public static final byte BYTE_MSG_CREATEASSOCIATION_REQ = 3;
	public static final byte BYTE_MSG_SHOWASSOCIATION_REQ = 4;
	public static final byte BYTE_MSG_DELETEASSOCIATION_REQ = 5;
	
	/** Constants for the Transported data */
	public static final int TRANSPORT_DATA_NOP = 0;
	/**
	 * The top of the unsigned byte range, so it stays apart from NOP at 0.
	 */
	public static final int TRANSPORT_DATA_ERROR = 255; // FF
	public static final int SINGLE_NODE = 0X01;

	// The constants which are used in Application code
	public static final int ASSOCIATION_DEVICE_ID = 0;
	public static final int ASSOCIATION_TAG = 1;
	public static final int ASSOCIATION_DATE = 2;
	public static final int ASSOCIATION_STATUS = 3;
	/**
	 * In SimpleDateFormat pattern syntax this is a 24-hour clock (HH) with no zone field, so the
	 * time zone must come from the parser.
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final String ACTION_LOGIN = "LOGIN";
	public static final String DEVICEID_COOKIE_KEY = "did";
	public static final String UNSPECIFIED_MESSAGE = "UNSPECIFIED";

	public static final String AUTH_PARAM = "AUTHPARAMS";
	public static final String AUTH_PARAM_ACTION = "ACTION";
	public static final String AUTH_PARAM_CREDENTIAL = "CREDENTIAL";
	/**
	 * Same value as ACTION_LOGIN.
	 */
	public static final String AUTH_PARAM_DEFAULT_ACTION = "LOGIN";
	public static final String INDENTITY_PARAM = "IDENTITY";
	public static final String INDENTITY_PARAM_NSTRIKES = "NSTRIKES";
	public static final String INDENTITY_PARAM_USERID = "USERID";
	public static final String LOCATION_PARAM = "LOCATION";
	public static final String LOCATION_PARAM_IPADDRESS = "IPADDRESS";
	public static final String OSBROWSER_PARAM = "OSBROWSER";
	public static final String OSBROWSER_PARAM_OS = "OS";
	public static final String OSBROWSER_PARAM_OSVER = "OSVER";
	public static final String OSBROWSER_PARAM_BROWSER = "BROWSER";
	public static final String OSBROWSER_PARAM_BROWSERVER = "BROWSERVER";
	public static final String OSBROWSER_PARAM_JAVASCRIPTVER = "JAVASCRIPTVER";
	public static final String OSBROWSER_PARAM_VBSCRIPTVER = "VBSCRIPTVER";
	public static final String USERPREF_PARAM = "USERPREF";
	public static final String USERPREF_PARAM_TIMEZONE = "TIMEZONE";
	public static final String USERPREF_PARAM_LOCALE = "LOCALE";
	public static final String USERPREF_PARAM_USERLANG = "USERLANG";
	public static final String USERPREF_PARAM_SYSLANG = "SYSLANG";

	// Post Risk evaluation parameters
	public static final String AUTH_RESULT = "AUTHRESULT";
	public static final String AUTH_TRANSACTIONID = "TRANSACTIONID";

}
