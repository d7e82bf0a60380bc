package com.quateren.riskfortAPI;

import java.util.ArrayList;
import java.util.List;

/**
  * 
  * This Class Holds Response data when post Evaluate request is raised by user of the API
  */

public class PostEvaluateResponse extends BaseRiskFortResponse {
    
    private boolean allowAdvised;

    /**
     * @return Session ID, reported as the transaction ID
     */
    @Override
    public String getTransactionId() {
    	// Returns the session ID; the transaction ID from the base class is available through
    	// getActualTransactionId.
    	return getSessionId();
    }
     
    /**
     * @return Allow Advised
     */
    public boolean isAllowAdvised() {
        return allowAdvised;
    }
    
    protected void setAllowAdvised( boolean allowAdvised ) {
        this.allowAdvised = allowAdvised;
    }
    
    protected void addTransactionIds( String transactionId ) {
        transactionIds.add(transactionId);
    }
    /**
     * Returns the live list, so additions by the caller change this response.
     */
    protected List getTransactionIds() {
        return this.transactionIds;
    }
    protected void setTransactionIds( List transactionIds ) {
        this.transactionIds = transactionIds;
    }
    
    @Override
    public String toString() {
        return "PostEvaluateResponse: Transaction ID = " + getTransactionId() +
                ", isAllowed = " + isAllowAdvised() ;
    }
    
    public String getActualTransactionId() {
    	return super.getTransactionId();
    }
    
    /**
     * Field initializers run before any constructor body, so the list exists despite being
     * declared last.
     */
    private List transactionIds = new ArrayList();
}
