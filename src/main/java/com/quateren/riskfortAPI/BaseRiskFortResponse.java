package com.quateren.riskfortAPI;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
  * 
  * This Class holds some Basic Data about Response to Risk Assessment Request
  */

public class BaseRiskFortResponse implements Serializable {
	
    /**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 4070731741286067484L;

	static Logger logger =  LogManager.getLogger(BaseRiskFortResponse.class);
    
    /**
     * Fields are protected so subclasses can fill them directly without going through the setters.
     */
    protected String transactionId;
    protected String callerId;
    protected String sessionId;
    protected String responseCode;
    protected String reasonCode;
    protected String errorMessage;

    /**
     * 
     * @return Transaction id  that is associated with the RiskAssessment
     */ 
    public String getTransactionId() {
        return transactionId;
    }
    /**
     * @return Caller ID
     */
    protected String getCallerId() {
        return this.callerId;
    }
   /**
    * Reason code sent from Risk Fort server for this Response
    * @param reasonCode
    */ 
    protected void setReasonCode( String reasonCode ) {
        this.reasonCode = reasonCode;
    }
	/**
	 * @return Reason Code
	 */   
    public String getReasonCode() {
        return this.reasonCode;
    }
	/**
	 * Error message in case any thing went wrong while making the RiskAssesment request
	 * @return Error message
	 */  
    public String getErrorMessage() {
        return this.errorMessage;
    }
	/**
	 * Session ID used while making the Risk Assessment request
	 * @return Session ID used
	 */
    protected String getSessionId() {
        return this.sessionId;
    }
    /**
     * Session ID used while making a Risk Request.
     * @param sessionId
     */
    protected void setSessonId( String sessionId ) {
        // Same meaning as getSessionId; PostEvaluateResponse reports this value as its transaction
        // ID.
        this.sessionId = sessionId;
    }
	/**
	 * Response code received after running the Risk Assesment request
	 * @param responseCode 
	 */
    protected void setResponseCode( String responseCode ) {
        this.responseCode = responseCode;
    }
	/**
	 * Response code received after running the Risk Assesment request
	 * @return Response Code
	 */
    public String getResponseCode() {
        return this.responseCode;
    }
    
    
    /**
     * The id goes through RiskFortUtil.checkMandatoryString before assignment; if that throws, the
     * previous transactionId is kept unchanged.
     */
    protected void setTransactionId( String id ) throws RFSDKException {
    	RiskFortUtil.checkMandatoryString( id, "Transaction ID ", "BaseRiskFortResponse : " );
    	this.transactionId = id;
    }
     
    protected void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }
    
}
