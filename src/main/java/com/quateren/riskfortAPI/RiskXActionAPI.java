package com.quateren.riskfortAPI;

/**
 * This interface define the RiskXActionAPI which needs to be used by Riskfort SDK client to connect
 * and send request to the RiskFort Server. Instance of RiskXActionAPI can be obtained from
 * <code>RiskFactory</code> object.
 */

public interface RiskXActionAPI {
	/**
	 * Method to evaluate the risk evaluation for the user context after a successful login.
	 * 
	 * @param aggregatorId - The agent ID of the Riskfort client.
	 * @param deviceContext - Contains user device information Ex: cookies, os, browser etc.
	 * @param locationContext - Contains users' location information Ex: IPAddress.
	 * @param userContext - The basic information associated with the user.
	 * @return RiskAssessment object containing the information received from the server.
	 * @throws RFSDKException Throw RFSDKException if any other exception occurs.
	 */
	RiskAssessment evaluateRiskAfterLogin(String aggregatorId, DeviceContext deviceContext,
			LocationContext locationContext, UserContext userContext) throws RiskException, RFSDKException;
	
	/**
	 * Method to evaluate the risk evaluation for the transaction.
	 * 
	 * @param aggregatorId - The agent ID of the Riskfort client.
	 * @param deviceContext - Contains user device information Ex: cookies, os, browser etc
	 * @param locationContext - Contains users' location information Ex: IPAddres
	 * @param userContext - The basic information associated with the user.
	 * @param trContext - Transaction context
	 * @param additionalInputs - Additional inputs 
	 * @return RiskAssessment object containing the information received from the server.
	 * @throws RFSDKException Throw RFSDKException if any other exception occurs.
	 */
	public RiskAssessment evaluateRisk(String aggregatorId, DeviceContext deviceContext,
			LocationContext locationContext, UserContext userContext, TransactionContext trContext,
			AdditionalInputs additionalInputs) throws RiskException, RFSDKException;

	/**
	 * Overload without additional inputs. Arguments and exceptions are otherwise the same as the
	 * six-argument evaluateRisk.
	 */
	public RiskAssessment evaluateRisk(String aggregatorId, DeviceContext deviceContext,
			LocationContext locationContext, UserContext userContext, TransactionContext trContext) 
			throws RiskException, RFSDKException;

	/**
	 * Method to update UDA with updated device info like IP history and Message 
	 * history and also supports updating UDA credential.
	 * 
	 * @param aggregatorId - The agent ID of the Riskfort client.
	 * @param riskAssessment - RiskAssessment object containing result of 
	 * 				previous risk evaluation call.
	 * @param isAuthenticationSuccessful - Boolean value indicating success or failure of authentication
	 * @param uniqueTransactionId - Any unique transaction id of calling application
	 * @param additionalInputs - Additional supplemental data
	 * @throws RFSDKException - Throw RFSDKException if any other exception occurs.
	 */
	PostEvaluateResponse postEvaluate(String aggregatorId, RiskAssessment riskAssessment, 
					boolean isAuthenticationSuccessful, String uniqueTransactionId,
					AdditionalInputs additionalInputs) throws RiskException, RFSDKException;

	/**
	 * Overload without additional inputs. Arguments and exceptions are otherwise the same as the
	 * five-argument postEvaluate.
	 */
	PostEvaluateResponse postEvaluate(String aggregatorId, RiskAssessment riskAssessment, 
			boolean isAuthenticationSuccessful, String uniqueTransactionId)
			throws RiskException, RFSDKException;
	
	/**
     * This method lists all the device associations for the given user or credential as specified the UserContext passed as argument. 
     * @param aggregatorId - Aggregator installation ID
     * @param ctx - UserContext object passed from the caller of the method
     * @param additionalInputs - Additional inputs which can be specified for use in this call
     * @return ListAssociationsResponse 
     * 
     * @throws RiskException When the RiskFort Server responds with an error
     * @throws RFSDKException When an error from the SDK
     */
    public ListAssociationResponse listAssociations(String aggregatorId, UserContext ctx,
			AdditionalInputs additionalInputs) throws RiskException, RFSDKException;

    /**
     * Overload of listAssociations without additional inputs. The user context and aggregator ID
     * have the same meaning as above.
     */
    public ListAssociationResponse listAssociations(String aggregatorId, UserContext ctx) 
			throws RiskException, RFSDKException;

	/**
    * This method deletes a device association for the given user or credential as specified the UserContext passed as argument.
    * The calling application must be authenticated and authorized to perform this operation
    *
    * @param aggregatorId - Aggregator installation ID
    * @param ctx - UserContext object passed from the caller of the method
    * @param trustedDeviceId - device association identifier
    * @param additionalInputs - Additional inputs which can be specified for use in this call 
    * @return DeleteAssociationResponse
    * 
    * @throws RiskException When the RiskFortServer responds with an error
    * @throws RFSDKException When an error from the SDK
    */
    public DeleteAssociationResponse deleteAssociation(String aggregatorId, UserContext ctx,
			String trustedDeviceId, AdditionalInputs additionalInputs)
			throws RiskException, RFSDKException;


    /**
     * Overload of deleteAssociation without additional inputs. The caller must still be
     * authenticated and authorized as stated above.
     */
    public DeleteAssociationResponse deleteAssociation(String aggregatorId, UserContext ctx,
			String trustedDeviceId) throws RiskException, RFSDKException;
}
