/*
 * Checked exception that carries a response code and an optional transaction ID beside the message
 * and cause. Each shorter constructor delegates to the four-argument one, passing null for the
 * transaction ID or cause it omits.
 */
package com.quateren.riskfortAPI;

public class RFSDKException extends Exception {
    private final String responseCode;
    private final String transactionId;
    
    private static final long serialVersionUID = 2L;
    public RFSDKException( String responseCode, String errorMessage ) {
        this( responseCode, errorMessage, null, null );
    }
    
    public RFSDKException( String responseCode, String errorMessage, String transactionId ) {
        this( responseCode, errorMessage, transactionId, null );
    }
    /**
     * Message and cause go to Exception; the response code and transaction ID are final and are
     * set only here.
     */
    public RFSDKException( String responseCode, String errorMessage, String transcationId, Throwable cause ) {
        super( errorMessage, cause );
        this.responseCode = responseCode;
        this.transactionId = transcationId; 
    }
    
    public RFSDKException( String responseCode, String errorMessage, Throwable cause ) {
        this( responseCode, errorMessage, null, cause );
    }
    
    public String getResponseCode(){
        return responseCode;
    }
    public String getTransactionId(){
    	return transactionId;
    }
}
