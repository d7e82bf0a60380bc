package com.quateren.riskfortAPI;

import com.quateren.core.util.PerfCountersPerThread;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The interface provides methods to evaluate the risk, post the information and
 * provide three different functions to manage the associations during the
 * postEvaluate method.
 * <p>
 * The functionality provided by this class are:
 * <p>
 * {@link com.quateren.riskfortAPI.RiskXActionAPI}
 * <ul>
 * <li>{@link #evaluateRisk(String, DeviceContext, LocationContext, UserContext, TransactionContext, AdditionalInputs) evaluateRisk}returns information specifying
 * how to handle the user login attempt and device by evaluating the risk.</li>
 * <li>{@link #postEvaluate(String, RiskAssessment, boolean, String, AdditionalInputs) postEvaluate}posts updated
 * information to RiskFort and provides an option to manage associations by conditionally creating association.</li>
 * <li>{@link #listAssociations(String, UserContext, AdditionalInputs) listAssociations}lists a user's associations.</li>
 * <li>{@link #deleteAssociation(String, UserContext, String, AdditionalInputs) deleteAssociation}deletes a user
 * association.</li>
 * <li>{@link #addExtensibleElements(String, String, String) addExtensibleElements}adds extensible elements to existing ones.</li>
 * <li>{@link #init( Map) init} initializes the transport</li>
 * <li>{@link #release() release} releases the connection pool</li>
 * </ul>
 * </p>
 */
public class RiskXActionAPIImpl implements RiskXActionAPI, RiskFortConstants {

    /**
     * The logger category is the interface name, not this class.
     */
    private static Logger logger = LogManager.getLogger(RiskXActionAPI.class);

    private static final String SDK_VERSION = "9.1";
    /**
     * This is the prefix passed when generating every client transaction ID in this class.
     */
    private static final String PREFIX_EVAL_TXNID = "RF_E";

    static final boolean DEBUG = true;
    private static final String CLIENT_NAME = "RiskFort";
    private RiskFortClient riskFortClient;

    /**
     * Overloaded constructor
     * 
     * @param initProperties
     *            The properties from which the object needs to be initialized.
     * @throws RFSDKException
     */
    public RiskXActionAPIImpl(Map initProperties) throws RFSDKException {
        // The failure is logged and rethrown, so no instance is returned when init fails.
        try {
            init(initProperties);
        } catch (RFSDKException ex) {
            logger.error("Error in loading property map ", ex);
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Initialize using the property map
     * 
     * @param initProperties
     *            properties from which the object needs to be initialized.
     * @throws RFSDKException
     */
    protected synchronized void init(Map initProperties) throws RFSDKException {
        logger.debug("init: initialization");
        logger.info("SDK Version = " + SDK_VERSION);

        logger.info("init: Transport Parameters");

        // Load the RiskFortClient
        Object overrideRiskFortClient = initProperties.get("riskFort.client");

        // Only an object implementing RiskFortClient overrides the default. Any other value under
        // "riskFort.client" silently falls back to RiskFortClientImpl. The instanceof test already
        // excludes null.
        if (overrideRiskFortClient != null && overrideRiskFortClient instanceof RiskFortClient) {
            riskFortClient = (RiskFortClient) overrideRiskFortClient;
            logger.warn("Using override RiskFort Client " + overrideRiskFortClient.getClass().getName());
        } else { // Default transport
            riskFortClient = new RiskFortClientImpl();
            logger.debug("Created default RiskFort Client");
        }

        // Configure RiskFort Client
        riskFortClient.configure(CLIENT_NAME, initProperties);

        logger.debug("init: initialized");
    }

    /**
     * Releases the connection pool.
     * 
     * @throws RFSDKException
     */
    protected synchronized void release() throws RFSDKException {
        // release leaves the field set. validateInitialization still passes after a release.
        if (riskFortClient != null) {
            riskFortClient.release();
        }
    }

    public RiskAssessment evaluateRiskAfterLogin(String callerId, DeviceContext deviceContext, LocationContext locationContext,
            UserContext userContext) throws RiskException, RFSDKException {
        logger.debug("Entering evaluateRiskAfterLogin - deprecated.");

        TransactionContext transactionContext = null;
        // clientTxnID
        String clientTxnID = getClientTxnId();

        RFPerfLogger perfCounterLogger = new RFPerfLogger("RE | CTID=" + clientTxnID, true);

        try {
            RiskAssessment riskAssessment = _evaluateRiskAfterLogin(callerId, deviceContext, locationContext,
                    userContext, transactionContext, null, clientTxnID);
            // Evaluation and association calls record the client's perf counters. postEvaluate
            // ends its logger without them.
            perfCounterLogger.end(riskAssessment, riskFortClient.getPerfCounters());
            return riskAssessment;
        } catch (RiskException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        }
    }

    /**
     * Builds evaluateRisk XML request and sends the messages to the RiskFort
     * server. Generates a RiskAssessment object from the XML response received
     * from the RiskFort server. This final result consists of the advice, rule
     * annotation, reason codes etc. based on the result of the evaluation.
     * 
     * @param callerId
     *            caller ID paramater, identifies the requester of the operation
     * @param deviceContext
     *            device related parameters, device materials and signature etc.
     *            It encapsulates all the information related to the request
     *            device. One of the device IDs or deviceSignature or
     *            jsessionIndex or aggregatorID need to be present.
     * @param locationContext
     *            - optional parameter, identifies the location of the requester
     *            - it includes parameters like IP, Geolocation and state.
     * @param userContext
     *            here the requesr is uniquely identified by the userId and
     *            mandatory parameter.
     * @param transactionContext
     *            provides information about the transaction.
     * @param additionalInputs
     *            optional parameter. The calling application can pass
     *            additional key value parameters which RiskFort should be
     *            aware of.
     * @return The result of the evaluateRisk operation which consists of the
     *         advice, rule annotation, list of reason codes and the device
     *         materials.
     * @throws RiskException
     *             RFSDKException RiskFort server encountered an error trying to
     *             process the request
     * @throws RFSDKException
     *             RiskFort API encountered an error trying to process the
     *             request.
     * 
     */
    public RiskAssessment evaluateRisk(String callerId, DeviceContext deviceContext, LocationContext locationContext,
            UserContext userContext, TransactionContext transactionContext, AdditionalInputs additionalInputs) throws RiskException, RFSDKException {
        // clientTxnID
        String clientTxnID = getClientTxnId();

        RFPerfLogger perfCounterLogger = new RFPerfLogger("RE | CTID=" + clientTxnID, true);

        try {
            RiskAssessment riskAssessment = _evaluateRiskAfterLogin(callerId, deviceContext, locationContext,
                    userContext, transactionContext, additionalInputs, clientTxnID);
            perfCounterLogger.end(riskAssessment, riskFortClient.getPerfCounters());
            return riskAssessment;
        } catch (RiskException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        }
    }

    public RiskAssessment evaluateRisk(String callerId, DeviceContext deviceContext, LocationContext locationContext,
            UserContext userContext, TransactionContext transactionContext) throws RiskException, RFSDKException {
        logger.debug("Entering evaluateRisk - deprecated.");

        // This overload creates its perf label before the transaction ID exists, so the label is
        // just "RE" with no CTID.
        RFPerfLogger perfCounterLogger = new RFPerfLogger("RE", true);

        // clientTxnID
        String clientTxnID = getClientTxnId();

        try {
            RiskAssessment riskAssessment = _evaluateRiskAfterLogin(callerId, deviceContext, locationContext,
                    userContext, transactionContext, null, clientTxnID);
            perfCounterLogger.end(riskAssessment, riskFortClient.getPerfCounters());
            return riskAssessment;
        } catch (RiskException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        }
    }

    private RiskAssessment _evaluateRiskAfterLogin(String callerId, DeviceContext deviceContext, LocationContext locationContext,
            UserContext userContext, TransactionContext transactionContext, AdditionalInputs additionalInputs,
            String clientTxnID) throws RiskException, RFSDKException {
        validateInitialization();

        String sessionId = null;
        String l_eventCode = "";
        Map deviceIds = null;
        String deviceSignature = null;
        String aidValue = null;
        String mfpShortForm = null;

        if (deviceContext != null) {
            deviceIds = deviceContext.getDeviceIDs();
            deviceSignature = deviceContext.getDeviceSignature();
            aidValue = deviceContext.getAggregatorID();
            mfpShortForm = deviceContext.getMFPShortForm();
            // Device ID and aggregator are validated only when a device context is given. A null
            // device context sends no device data at all.
            validateDeviceIDAndAggregator(deviceIds, aidValue);
        }

        String ipAddress = null;
        if (locationContext != null) {
            // The IP address is optional for evaluation and is null when absent. _updateAttributes
            // sends "UNSPECIFIED" instead.
            ipAddress = getLocationIpAddress(locationContext, false, null);
        }

        RiskFortUtil.checkNullForMandatoryParam(userContext, "User Context", "RiskXActionAPIImpl:evaluateRisk");

        String userId = null;
        String groupName = null;
        String subgroupName = null;
        String credentialType = null;
        String numFailures = null;

        userId = userContext.getUserID();
        logger.debug("evaluateRisk: Called for User = " + RiskFortUtil.maskExceptFirstLast4Digits(userId));

        groupName = userContext.getGroup();
        subgroupName = StringUtils.upperCase(userContext.getSubGroup());

        // Credential Type
        credentialType = getCredentialType(userContext, true, null);

        String action = "LOGIN";

        // This runs after the debug log, so the log sees the raw value. The empty string is used
        // only in the request.
        if (userId == null) {
            userId = "";
        }

        String transactionAction = null;
        String extensibleElements = "";
        String channel = null;
        if (transactionContext != null) {
            transactionAction = transactionContext.getAction();
            // When AdditionalInputs are supplied, the transaction context's extensible elements
            // are dropped and replaced entirely by the converted inputs.
            if (additionalInputs == null) {
                extensibleElements = transactionContext.getExtensibleElements();
            }
            channel = transactionContext.getChannel();
        }
        if (additionalInputs != null) {
            Iterator it = additionalInputs.get().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                // Each entry becomes a "key=value" line ending in '\n'. For example, {A=1, B=2}
                // gives "A=1\nB=2\n", in the map's iteration order. An empty map leaves the string
                // as "".
                extensibleElements = extensibleElements + pairs.getKey() + "=" + pairs.getValue() + '\n';
            }
            logger.debug("evaluateRisk: Converted additionalInputs to extensibleElements:" + extensibleElements);
        }
        byte[][] xmlPacketRequest = BuildRequestXML.getEvaluateRequestXML(callerId, sessionId, l_eventCode,
                action, credentialType, numFailures, userId, groupName, subgroupName, ipAddress, deviceSignature,
                deviceIds, aidValue, transactionAction, extensibleElements, channel, mfpShortForm, clientTxnID);

        logger.debug("evaluateRisk: XML Request [" + BuildRequestXML.getXML(xmlPacketRequest) + "]");

        // Send the Message to RiskFort
        String[] xmlPacketResponse = null;

        // sends the message on the byte format
        // returns the byte response
        logger.debug("evaluateRisk: Sending evaluateRisk request to the server.");
        xmlPacketResponse = riskFortClient.send(BYTE_MSG_EVALUATE_REQ, xmlPacketRequest);
        logger.debug("evaluateRisk: Received evaluateRisk response from the server.");
        logger.debug("evaluateRisk: Response Packet [" + xmlPacketResponse[0] + "]");

        // Build Response from the XML response packet
        RiskAssessment riskAssessment = new RiskAssessment(deviceContext, locationContext, userContext,
                transactionContext);
        // The parser fills the assessment that already carries the input contexts, so postEvaluate
        // can read them back later.
        ResponseMessageParser.buildResponseFromXML(xmlPacketResponse, riskAssessment);
        
        // The aggregator ID is set after the response is parsed, so the parsed data cannot replace
        // it. A blank aggregator ID leaves whatever the parser set.
        if( !StringUtils.isBlank(aidValue) ){
        	riskAssessment.setAggregatorID(aidValue); 
        }

        logger.debug("evaluateRisk: done. " + riskAssessment.toString());

        return riskAssessment;
    }

    /**
     * The mobile authentication server authenticates device and sends the
     * status of authentication obtained by challenging the device. This
     * authentication status is posted to the risk engine.
     * <p>
     * The RiskFort server responds to this request by posting the information
     * and by creating any new associations. The outcome of this information
     * would depend upon the rules that have been configured for the
     * authentication Profile having the aggregatorID. Additionally, the calling
     * application can request for creation of an association or approve/reject
     * the transaction.
     * <p>
     * The encapsulated method message will contain the caller ID in addition of
     * other information. The following information would also be posted:
     * </p>
     * <p>
     * The following information would also be posted:
     * </p>
     * <ul>
     * <li>score: The score, if any as a result of the evaluation request.</li>
     * <li>advice: The advice sent for the evaluation request.</li>
     * <li>ruleAnnotation: The additional information provided by the server for
     * analysis.</li>
     * </ul>
     * <p>
     * In addition to these parameters, if an additionalOutput map was added in
     * the obtained riskAssessment, then those values would also be sent to the
     * server.
     * </p>
     * <p>
     * The calling aplication can create an associations during the
     * post-evaluation phase by invoking this method. Parameters required for
     * creating an association include the PostEvauate response and the channel
     * through which the fact flow was initiated. The calling applition can
     * specify a name for the association to be stored.
     * </p>
     * 
     * @param callerId
     *            Caller ID parameter, identifies the requester of the operation
     * @param riskAssessment
     *            The riskAssessment object obtained as the result of the
     *            evaluateRisk operation. Unless an aggregatorID is present and
     *            the advice is ALLOW, the output device ID must already be
     *            present prior to using this method.
     * @param secondaryAuthenticationStatus
     *            The secondary authentication status answered by a user in the
     *            case of successful authentication.
     * @param associationName
     *            An optional parameter containing the name of the association
     *            to be created between a user and a device. If the value of
     *            association name is null, it will default to a string
     *            "UNNAMEDASSOCIATION", if an association is created.
     * @param additionalInputs
     *            optional parameter. The calling application can pass
     *            additional key value parameters which RiskFort should be
     *            aware of.
     * @return PostEvaluateResponse which contains the result of the
     *         post-evaluation and a list of validation status for the conditions
     *         to create an association.
     * @throws RiskException
     * @throws RFSDKException
     */
    public PostEvaluateResponse postEvaluate(String callerId, RiskAssessment riskAssessment,
            boolean secondaryAuthenticationStatus, String associationName, AdditionalInputs additionalInputs)
            throws RiskException, RFSDKException {
        // transactionID
        String txnID = "";
        // A null assessment is tolerated here only to build the log label. _postEvaluate rejects
        // it with a mandatory-parameter error.
        if (riskAssessment != null) {
            txnID = riskAssessment.getTransactionId();
        }
        RFPerfLogger perfCounterLogger = new RFPerfLogger("PE | SId=" + txnID, true);

        try {
            PostEvaluateResponse postEvalRes = _postEvaluate(callerId, riskAssessment, secondaryAuthenticationStatus,
                    associationName, additionalInputs);
            perfCounterLogger.end(postEvalRes);
            return postEvalRes;
        } catch (RiskException ex) {
            perfCounterLogger.end(ex);
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex);
            throw ex;
        }
    }

    public PostEvaluateResponse postEvaluate(String callerId, RiskAssessment riskAssessment,
            boolean secondaryAuthenticationStatus, String associationName) throws RiskException, RFSDKException {
        // transactionID
        String txnID = "";
        if (riskAssessment != null) {
            txnID = riskAssessment.getTransactionId();
        }
        RFPerfLogger perfCounterLogger = new RFPerfLogger("PE | SId=" + txnID, true);

        try {
            PostEvaluateResponse postEvalRes = _postEvaluate(callerId, riskAssessment, secondaryAuthenticationStatus,
                    associationName, null);
            perfCounterLogger.end(postEvalRes);
            return postEvalRes;
        } catch (RiskException ex) {
            perfCounterLogger.end(ex);
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex);
            throw ex;
        }
    }

    private PostEvaluateResponse _postEvaluate(String callerId, RiskAssessment riskAssessment,
            boolean secondaryAuthenticationStatus, String associationName, AdditionalInputs additionalInputs)
            throws RiskException, RFSDKException {
        // Response to be returned to the user
        PostEvaluateResponse postEvaluateResponse = new PostEvaluateResponse();
        /*
         * 1. Checks for preconditions: a. Output device Id is null -> throw
         * error b. If evalAggregatorID is not null and riskAdvice is ALLOW ->
         * return to the user
         */

        // Get parameters from evaluate
        RiskFortUtil.checkNullForMandatoryParam(riskAssessment, "RiskAssessment", "RiskXActionAPIImpl:PostEvaluate");
        // The aggregator ID and advice are read before any other check, because the early ALLOW
        // return depends only on these two.
        String evalAggregatedId = riskAssessment.getAggregatorId();
        String riskAdvice = riskAssessment.getRiskAdvice();

        Map additionalOutput = riskAssessment.getAdditionalOutput();

        boolean isTxnStatusPresent = false;
        String txnStatusKey = "TXNSTATUS";
        String txnStatusValue = "";

        boolean isDevicePublic = false;
        String deviceTypeKey = "DEVICE_TYPE";
        String deviceTypeKeyValue = "";

        if (additionalInputs != null) {
            // The TXNSTATUS and DEVICE_TYPE values are cast to String. A non-String value in the
            // map fails with a ClassCastException here.
            if (additionalInputs.get().containsKey(txnStatusKey)) {
                isTxnStatusPresent = true;
                txnStatusValue = (String) additionalInputs.get().get(txnStatusKey);
            }

            if (additionalInputs.get().containsKey(deviceTypeKey)) {
                deviceTypeKeyValue = (String) additionalInputs.get().get(deviceTypeKey);
                // "PUBLIC" in any case stops createAssociation in every advice branch below.
                // Attribute updates are still sent.
                if (deviceTypeKeyValue.equalsIgnoreCase("PUBLIC")) {
                    isDevicePublic = true;
                }
            }

        }

        // The value is trimmed and compared ignoring case, so " y " and "Y" both count as a true
        // transaction status. Anything else, including an empty value, counts as false.
        txnStatusValue = txnStatusValue.trim();

        boolean isTxnStatusPresentAndValueTrue = false;
        if (isTxnStatusPresent && txnStatusValue.equalsIgnoreCase("Y")) {
            isTxnStatusPresentAndValueTrue = true;
        }

        String ruleAnnotation = riskAssessment.getRuleAnnotation();

        // The first two patterns match the current keys; the OLD patterns match the inverted older
        // keys (USERDEVICEASSOCIATED=N, USERKNOWN=N), which carry the same meaning.
        String regExUserDevAsso = ".*USERDEVICENOTASSOCIATED[\\s]*=[\\s]*Y[\\s]*;.*";
        String regExUserKnown = ".*UNKNOWNUSER[\\s]*=[\\s]*Y[\\s]*;.*";
        String regExUserDevAssoOLD = ".*USERDEVICEASSOCIATED[\\s]*=[\\s]*N[\\s]*;.*";
        String regExUserKnownOLD = ".*USERKNOWN[\\s]*=[\\s]*N[\\s]*;.*";

        // Both flags default to true. An annotation that mentions neither key therefore counts as
        // an associated device and a known user, and no association is created under ALLOW or
        // ALERT.
        boolean isUserDevAssociated = true;
        boolean isUserKnown = true;

        // matches() must match the whole string, hence the leading and trailing ".*". The key must
        // be followed by "=", then Y or N, then a semicolon. For example,
        // "X=1;USERDEVICENOTASSOCIATED = Y ;" matches, but "USERDEVICENOTASSOCIATED=Y" without a
        // trailing ';' does not. Both the current keys and the older inverted keys are accepted.
        if (ruleAnnotation.matches(regExUserDevAsso) || ruleAnnotation.matches(regExUserDevAssoOLD)) {
            isUserDevAssociated = false;
        }

        if (ruleAnnotation.matches(regExUserKnown) || ruleAnnotation.matches(regExUserKnownOLD)) {
            isUserKnown = false;
        }

        logger.debug("PostEvaluate: Transaction ID of evaluateRisk = " + riskAssessment.getTransactionId()
                + "| SecondaryAuthStatus = " + secondaryAuthenticationStatus);

        String userName = null;
        // The user context may be null at this point. It is only made mandatory after the
        // aggregator early return.
        if (riskAssessment.getUserContext() != null) {
            userName = riskAssessment.getUserContext().getUserID();
        }
        logger.debug("PostEvaluate: UserName = " + RiskFortUtil.maskExceptFirstLast4Digits(userName));

        // If AggregatedID present
        if ((evalAggregatedId != null) && (riskAdvice.equals("ALLOW"))) {
            postEvaluateResponse.setAllowAdvised(true);
            logger.debug("PostEvaluate: AggregatedId present and Risk Advice is ALLOW, Hence Granting Access ");
            return postEvaluateResponse;
        }

        String evalDeviceId = riskAssessment.getOutputDeviceId();

        // The output device ID is mandatory for every path except the aggregator-and-ALLOW return
        // above.
        RiskFortUtil.checkNullForMandatoryParam(evalDeviceId, "DeviceId", "postEvaluate");

        DeviceContext inputDeviceContext = riskAssessment.getDeviceContext();
        RiskFortUtil.checkNullForMandatoryParam(riskAssessment.getUserContext(), "User Context",
                "RiskXActionAPIImpl:postEvaluate");
        RiskFortUtil.checkNullForMandatoryParam(riskAssessment.getUserContext().getUserID(), "User ID",
                "RiskXActionAPIImpl:postEvaluate");
        UserContext userContext = riskAssessment.getUserContext();
        TransactionContext transactionContext = riskAssessment.getTransactionContext();
        String evalTransactionID = riskAssessment.getTransactionId();
        RiskFortUtil.checkMandatoryString(evalTransactionID, "TransactionId", "postEvaluate");
        LocationContext locationContext = null;
        if (riskAssessment.getLocationContext() != null) {
            locationContext = riskAssessment.getLocationContext();
        }

        // Only null is replaced. An empty or blank name is passed through as given.
        if (associationName == null) {
            logger.info("ASSOCIATION NAME MISSING, SETTING IT TO UNNAMEDASSOCIATION ");
            associationName = "UNNAMEDASSOCIATION";
        }

        String sessionID = riskAssessment.getSessionId();
        // A fresh DeviceContext is built for the follow-up requests. Only the signature and MFP
        // short form are copied from the evaluated device. The device ID sent comes solely from
        // the assessment's output device ID, stored under HTTP_COOKIE.
        DeviceContext deviceContext = new DeviceContext();
        if (inputDeviceContext != null) {
            deviceContext.setDeviceSignature(inputDeviceContext.getDeviceSignature());
            deviceContext.setMFPShortForm(inputDeviceContext.getMFPShortForm());
        }

        deviceContext.setDeviceID("HTTP_COOKIE", evalDeviceId);

        // Under ALLOW, SCORE.ADVICE and, if missing, TXNSTATUS=Y are written into the caller's
        // AdditionalInputs. They are written before updateAttributes so that they are part of the
        // request, and the caller sees them afterwards. Without any AdditionalInputs, the status
        // is treated as true.
        if (riskAdvice.equals("ALLOW")) {
            if (additionalInputs != null) {
                additionalInputs.put("SCORE.ADVICE", "ALLOW");
                // setting the transaction status as true
                // if it was not passed to us.
                if (!isTxnStatusPresent) {
                    additionalInputs.put("TXNSTATUS", "Y");
                    txnStatusValue = "Y";
                    isTxnStatusPresentAndValueTrue = true;
                }
            } else {
                // no additional inputs, so no transaction status was passed either
                isTxnStatusPresentAndValueTrue = true;
            }
            updateAttributes(callerId, sessionID, evalTransactionID, deviceContext, locationContext, additionalOutput,
                    "UNSPECIFIED", userContext, transactionContext, additionalInputs,
                    postEvaluateResponse);

            // Under ALLOW, an association is created only for a device not yet associated, a true
            // transaction status and a non-public device. Unlike ALERT, this branch does not
            // consult isUserKnown.
            if (!isUserDevAssociated && isTxnStatusPresentAndValueTrue && !isDevicePublic) {
                // updateAttributes always runs before createAssociation. Both parse their
                // responses into the same postEvaluateResponse, so the association response is
                // applied last.
                createAssociation(callerId, sessionID, deviceContext, locationContext, userContext, transactionContext,
                        associationName, additionalInputs, postEvaluateResponse);

            }
            postEvaluateResponse.setAllowAdvised(true);
            logger.debug("PostEvaluate: " + postEvaluateResponse.toString());
            return postEvaluateResponse;
        } else {
            if (riskAdvice.equals("INCREASEAUTH")) {
                if (additionalInputs != null)
                    additionalInputs.put("SCORE.ADVICE", "INCREASEAUTH");
                // FAILURE is reported only when both the secondary authentication and the
                // transaction status are false. Either one being true yields SUCCESS and an
                // allowed result.
                if (!secondaryAuthenticationStatus && !isTxnStatusPresentAndValueTrue) {
                    updateAttributes(callerId, sessionID, evalTransactionID, deviceContext, locationContext,
                            additionalOutput, "FAILURE", userContext,
                            transactionContext, additionalInputs, postEvaluateResponse);
                    postEvaluateResponse.setAllowAdvised(false);
                    logger.debug("PostEvaluate: " + postEvaluateResponse.toString());
                    return postEvaluateResponse;
                } else {
                    updateAttributes(callerId, sessionID, evalTransactionID, deviceContext, locationContext,
                            additionalOutput, "SUCCESS", userContext,
                            transactionContext, additionalInputs, postEvaluateResponse);
                    // After a successful INCREASEAUTH, the association is created for any
                    // non-public device, whether or not the annotation reported it as already
                    // associated.
                    if (!isDevicePublic) {
                        createAssociation(callerId, sessionID, deviceContext, locationContext, userContext,
                                transactionContext, associationName, additionalInputs, postEvaluateResponse);
                    }
                    postEvaluateResponse.setAllowAdvised(true);
                    logger.debug("PostEvaluate: " + postEvaluateResponse.toString());
                    return postEvaluateResponse;
                }
            } else {
                if (riskAdvice.equals("ALERT")) {
                    if (additionalInputs != null) {
                        additionalInputs.put("SCORE.ADVICE", "ALERT");
                    }
                    // Under ALERT, allowAdvised follows the authentication outcome, but the method
                    // does not return early. The association check below runs for both outcomes.
                    if (!secondaryAuthenticationStatus && !isTxnStatusPresentAndValueTrue) {
                        // secondary authentication failed.
                        updateAttributes(callerId, sessionID, evalTransactionID, deviceContext, locationContext,
                                additionalOutput, "FAILURE", userContext,
                                transactionContext, additionalInputs, postEvaluateResponse);
                        postEvaluateResponse.setAllowAdvised(false);
                    } else {
                        /* secondary authentication succeeded. */
                        updateAttributes(callerId, sessionID, evalTransactionID, deviceContext, locationContext,
                                additionalOutput, "SUCCESS", userContext,
                                transactionContext, additionalInputs, postEvaluateResponse);
                        postEvaluateResponse.setAllowAdvised(true);
                    }

                    // Under ALERT, the association requires every one of these: an unassociated
                    // device, a known user, a non-public device, and either successful secondary
                    // authentication or a true transaction status.
                    if (!isUserDevAssociated && isUserKnown && !isDevicePublic
                            && (secondaryAuthenticationStatus || isTxnStatusPresentAndValueTrue)) {
                        createAssociation(callerId, sessionID, deviceContext, locationContext, userContext,
                                transactionContext, associationName, additionalInputs, postEvaluateResponse);
                    }

                    logger.debug("PostEvaluate: Risk Advice Alert ");
                    return postEvaluateResponse;

                } else {
                    if (riskAdvice.equals("DENY")) {
                        if (additionalInputs != null) {
                            additionalInputs.put("SCORE.ADVICE", "DENY");
                        }
                        // DENY always reports UNSPECIFIED and never creates an association,
                        // whatever the secondary authentication status is.
                        updateAttributes(callerId, sessionID, evalTransactionID, deviceContext, locationContext,
                                additionalOutput, "UNSPECIFIED", userContext,
                                transactionContext, additionalInputs, postEvaluateResponse);
                        postEvaluateResponse.setAllowAdvised(false);
                        logger.debug("PostEvaluate: Risk Advice Deny ");
                        return postEvaluateResponse;
                    } else {
                        // Any advice other than ALLOW, INCREASEAUTH, ALERT or DENY, including a
                        // different letter case, throws INVALID_ADVICE_CODE. Nothing is sent to
                        // the server in that case.
                        String errorMessage = "Invalid advice code [" + riskAdvice + "] for transaction ["
                                + evalTransactionID + "].";
                        logger.fatal(errorMessage);
                        throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_ADVICE_CODE, errorMessage);
                    }
                }
            }
        }
    }

    /**
     * This method is used to retrieve a list of associations for a user. An
     * active association indicates that the user has been registered on the
     * server for that specific device.
     * <p>
     * This method takes one input parameter of type UserContext containing a
     * userID for whom associations need to be listed.
     * </p>
     * 
     * @param callerId
     *            caller ID parameter, identifies the caller of the operation
     * @param userContext
     *            caller building this context object must have the userID field
     *            set in order to properly identify the user.
     * @param additionalInputs
     *            Additional parameters that can be passed to the server. This
     *            parameter is ignored.
     * @return A list of associations. Empty list will be returned if none found
     * @throws RFSDKException
     *             RiskFort API encountered an error while sending listAssociations request
     * @throws RiskException
     *             RiskFort server encountered an error trying to process the listAssociations request
     */
    public ListAssociationResponse listAssociations(String callerId, UserContext userContext,
            AdditionalInputs additionalInputs) throws RiskException, RFSDKException {
        // The inputs are only logged and dropped. Both list overloads send the same request.
        logger.debug("Entering listAssociations - Ignoring additionalInputs");
        return listAssociations(callerId, userContext);
    }

    /**
     * This method is used to retrieve a list of associations for a user. An
     * active association indicates that the user has been registered on the
     * server for that specific device.
     * <p>
     * This method takes one input parameter of type UserContext containing a
     * userID for whom associations need to be listed.
     * </p>
     * 
     * @param callerId
     *            caller ID parameter, identifies the caller of the operation
     * @param userContext
     *            caller building this context object must have the userID field
     *            set in order to properly identify the user.
     * @return A list of associations. Empty list will be returned if none found
     * @throws RFSDKException
     *             RiskFort API encountered an error while sending listAssociations request
     * @throws RiskException
     *             RiskFort server encountered an error trying to process the listAssociations request
     */
    public ListAssociationResponse listAssociations(String callerId, UserContext userContext) throws RiskException,
            RFSDKException {
        String clientTxnID = getClientTxnId();

        RFPerfLogger perfCounterLogger = new RFPerfLogger("LA | CTID=" + clientTxnID, false);

        try {
            // implementation of this method is in _listAssociations
            ListAssociationResponse resp = _listAssociations(callerId, userContext, clientTxnID);
            perfCounterLogger.end(resp, riskFortClient.getPerfCounters());
            return resp;
        } catch (RiskException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        }
    }

    private ListAssociationResponse _listAssociations(String callerId, UserContext userContext, String clientTxnID)
            throws RiskException, RFSDKException {
        logger.info("ListAssociations entered " + callerId);
        validateInitialization();
        RiskFortUtil.checkNullForMandatoryParam(userContext, "User Context", "RiskXActionAPIImpl:_listAssociations");
        RiskFortUtil.checkNullForMandatoryParam(userContext.getUserID(), "User ID",
                "RiskXActionAPIImpl:_listAssociations");

        String userId = userContext.getUserID();
        String groupName = userContext.getGroup();
        String subgroupName = StringUtils.upperCase(userContext.getSubGroup());

        if (logger.isDebugEnabled()) {
            logger.debug("ListAssociations: UserId [" + userId + "]");
        }
        byte[][] XMLPacketRequest = null;
        String[] XMLPacketResponse = null;

        // Prepare XML request packet
        XMLPacketRequest = BuildRequestXML.getShowAssociationRequestXML(callerId, userId, groupName, subgroupName, "",
                clientTxnID);

        if (logger.isDebugEnabled()) {
            logger.debug("ListAssociations: Request XML [" + BuildRequestXML.getXML(XMLPacketRequest) + "]");
        }

        // Send request to the server
        XMLPacketResponse = riskFortClient.send(BYTE_MSG_SHOWASSOCIATION_REQ, XMLPacketRequest);

        if (logger.isDebugEnabled()) {
            logger.debug("ListAssociations: Response XML [" + XMLPacketResponse[0] + "]");
        }

        // Populate Response Object
        ListAssociationResponse listAssociationResponseObj = new ListAssociationResponse();

        ResponseMessageParser.buildResponseFromXML(XMLPacketResponse, listAssociationResponseObj);
        logger.debug("ListAssociations: done " + listAssociationResponseObj);
        // Return the Response object

        return listAssociationResponseObj;
    }

    /**
     * This method allows a calling application deletes a user-to-device
     * associations.
     * <p>
     * Given a access code through a UserContext and associationName, the
     * corresponding association is deleted.</p>
     * 
     * @param callerId
     *            caller ID parameter, identifies the caller of the operation
     * @param userContext
     *            caller must provide a UserContext object whose access code will
     *            indicate which users associations are to be removed
     * @param associationName
     *            caller must provide the exact name of the assocation to be
     *            removed because that is the unique identifier for an
     *            association
     * @param additionalInputs
     *            Additional parameters that can be passed to the server. This
     *            parameter is ignored.
     * @return A response which indicates whether the operation was successful or
     *         failed. An exception will be generated for an error scenario.
     * @throws RFSDKException
     * @throws RiskException
     */
    public DeleteAssociationResponse deleteAssociation(String callerId, UserContext userContext,
            String associationName, AdditionalInputs additionalInputs) throws RiskException, RFSDKException {
        // The inputs are ignored here as well. Deletion uses only the user and association name.
        logger.debug("Entering deleteAssociation - Ignoring additionalInputs");
        return deleteAssociation(callerId, userContext, associationName);
    }

    /**
     * This method allows a calling application deletes a user-to-device
     * associations.
     * <p>
     * Given a access code through a UserContext and associationName, the
     * corresponding association is deleted.</p>
     * 
     * @param callerId
     *            caller ID parameter, identifies the caller of the operation
     * @param userContext
     *            caller must provide a UserContext object whose access code will
     *            indicate which users associations are to be removed
     * @param associationName
     *            caller must provide the exact name of the assocation to be
     *            removed because that is the unique identifier for an
     *            association
     * @return A response which indicates whether the operation was successful or
     *         failed. An exception will be generated for an error scenario.
     * @throws RFSDKException
     * @throws RiskException
     */
    public DeleteAssociationResponse deleteAssociation(String callerId, UserContext userContext, String associationName)
            throws RiskException, RFSDKException {
        String clientTxnID = getClientTxnId();

        RFPerfLogger perfCounterLogger = new RFPerfLogger("DA | CTID=" + clientTxnID, false);

        try {
            DeleteAssociationResponse resp = _deleteAssociation(callerId, userContext, associationName, clientTxnID);
            perfCounterLogger.end(resp, riskFortClient.getPerfCounters());
            return resp;
        } catch (RiskException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        }
    }

    private DeleteAssociationResponse _deleteAssociation(String callerId, UserContext userContext,
            String associationName, String clientTxnID) throws RiskException, RFSDKException {

        validateInitialization();
        RiskFortUtil.checkNullForMandatoryParam(userContext, "User Context", "RiskXActionAPIImpl:deleteAssociation");
        RiskFortUtil.checkNullForMandatoryParam(userContext.getUserID(), "User ID",
                "RiskXActionAPIImpl:deleteAssociation");
        RiskFortUtil.checkNullForMandatoryParam(associationName, "Association Name ",
                "RiskXActionAPIImpl:deleteAssociation");

        String userId = null;
        String groupName = null;
        String subgroupName = null;
        // setting all values to null

        // get userID
        userId = userContext.getUserID();
        // get groupname
        groupName = userContext.getGroup();
        // get subgroup
        subgroupName = StringUtils.upperCase(userContext.getSubGroup());

        // Delete trims the name, so "  home " deletes "home". The association name used on
        // creation is not trimmed.
        associationName = associationName.trim();

        if (logger.isDebugEnabled()) {
            logger.debug("DeleteAssociation: callerId [" + callerId + "]");
            logger.debug("DeleteAssociation: userId [" + userId + "]");
            logger.debug("DeleteAssociation: associationName [" + associationName + "]");
        }

        // Form an xml request
        byte[][] reqData = BuildRequestXML.getDeleteAssociationRequestXML(callerId, userId, groupName, subgroupName,
                associationName, clientTxnID);

        if (logger.isDebugEnabled()) {
            logger.debug("DeleteAssociation: Request XML [" + BuildRequestXML.getXML(reqData) + "]");
        }

        String[] XMLPacketResponse = null;
        XMLPacketResponse = riskFortClient.send(BYTE_MSG_DELETEASSOCIATION_REQ, reqData);

        if (logger.isDebugEnabled()) {
            logger.debug("DeleteAssociation: Response XML [" + XMLPacketResponse[0] + "]");
        }

        DeleteAssociationResponse deleteAssociationResponse = new DeleteAssociationResponse();
        ResponseMessageParser.buildResponseFromXML(XMLPacketResponse, deleteAssociationResponse);
        logger.debug("DeleteAssociation: done " + deleteAssociationResponse);
        return deleteAssociationResponse;
    }

    /**
     * <p>
     * Adds new extensible elements to an existing set and returns them as
     * string.
     * 
     * @param extensibleElementString
     *            existing extensible elements, if any.
     * @param elementName
     *            name of new extensible element
     * @param elementValue
     *            value of new extensible element
     * @return string containing both new and existing elements
     */
    public String addExtensibleElements(String extensibleElementString, String elementName, String elementValue) {
        String tempString;

        if (extensibleElementString == null) {
            tempString = elementName + " = " + elementValue;
        } else {
            // This uses " = " between name and value and ";" between elements, not the newline
            // format built in _evaluateRiskAfterLogin. For example, ("A = 1", "B", "2") gives "A =
            // 1;B = 2". A null existing string gives "B = 2", and an empty one gives ";B = 2".
            tempString = extensibleElementString + ";" + elementName + " = " + elementValue;
        }
        return tempString;
    }

    /**
     * Builds the message and sends the request to RiskFortClient for sending
     * the message to the server to update the risk engine with attributes.
     * 
     * For details refer to the postEvaluate method. This is a private method
     * used as an helper to the postEvaluate method.
     * 
     * @param callerId
     * @param sessionId
     * @param transactionId
     * @param deviceContext
     * @param locationContext
     * @param additionalOutput
     * @param secondaryAuthResult
     * @param userContext
     * @throws RiskException
     * @throws RFSDKException
     */
    private void updateAttributes(String callerId, String sessionId, String transactionId,
            DeviceContext deviceContext, LocationContext locationContext, Map additionalOutput,
            String secondaryAuthResult, UserContext userContext, TransactionContext transactionContext,
            AdditionalInputs additionalInputs, PostEvaluateResponse postEvaluateResponse) throws RiskException,
            RFSDKException {
        // clientTxnID
        String clientTxnID = getClientTxnId();
        RFPerfLogger perfCounterLogger = new RFPerfLogger("UA | CTID=" + clientTxnID + " |SId=" + sessionId, false);

        try {
            _updateAttributes(callerId, sessionId, transactionId, deviceContext, locationContext, additionalOutput,
                    secondaryAuthResult, userContext, transactionContext, additionalInputs, postEvaluateResponse,
                    clientTxnID);
            perfCounterLogger.end(postEvaluateResponse, riskFortClient.getPerfCounters());
        } catch (RiskException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        }
    }

    private void _updateAttributes(String callerId, String sessionId, String transactionId,
            DeviceContext deviceContext, LocationContext locationContext, Map additionalOutput,
            String secondaryAuthResult, UserContext userContext, TransactionContext transactionContext,
            AdditionalInputs additionalInputs, PostEvaluateResponse postEvaluateResponse, String clientTxnID)
            throws RiskException, RFSDKException {
        // Set the action to be "LOGIN" as by RiskFort logic
        String action = "LOGIN";

        // Built request
        String credentialType = userContext.getCredentialsType();
        String userId = userContext.getUserID();
        String groupName = userContext.getGroup();
        String subgroupName = StringUtils.upperCase(userContext.getSubGroup());
        Map deviceIds = deviceContext.getDeviceIDs();
        String deviceSignature = deviceContext.getDeviceSignature();
        String mfpShortForm = deviceContext.getMFPShortForm();
        String ipAddress = null;
        String numFailures = null; // Not used
        String channel = null;
        String extensibleElements = null;

        ipAddress = getLocationIpAddress(locationContext, false, "UNSPECIFIED");

        // These values are sent unchanged when there is no location context.
        float latitude = -999;
        float longitude = -999;
        String continent = "";
        String country = "";
        String countryISO2 = "";
        String state = "";
        String region = "";
        String city = "";
        String requestVendor = "";
        String requestConnectivity = "";
        if (locationContext != null) {
            latitude = locationContext.getLatitude();
            longitude = locationContext.getLongitude();
            continent = locationContext.getContinent();
            country = locationContext.getCountry();
            countryISO2 = locationContext.getCountryIso2();
            state = locationContext.getState();
            city = locationContext.getCity();
            requestConnectivity = locationContext.getLineSpeed();
        }

        if (transactionContext != null) {
            channel = transactionContext.getChannel();
            extensibleElements = transactionContext.getExtensibleElements();
        }
        // There should be at least one valid deviceID Cookie
        if (deviceIds.size() < 1) {
            logger.error("updateAttributes: Atleast one valid deviceID should be present");
            throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS,
                    "updateAttributes: No DeviceID found");
        }

        String[] xmlPacketResponse = null;

        byte[][] XMLPacketRequest = BuildRequestXML.getUpdateAttributesRequestXML(callerId, sessionId, transactionId,
                secondaryAuthResult, numFailures, action, credentialType, userId, groupName, subgroupName, ipAddress,
                latitude, longitude, continent, country, countryISO2, state, region, city, requestVendor,
                requestConnectivity, additionalOutput, deviceSignature, deviceIds, channel, mfpShortForm,
                additionalInputs, clientTxnID);

        if (logger.isDebugEnabled()) {
            logger.debug("updateAttributes: XML Request [" + BuildRequestXML.getXML(XMLPacketRequest) + "]");
        }

        xmlPacketResponse = riskFortClient.send(BYTE_MSG_UPDATE_REQ, XMLPacketRequest);
        if (logger.isDebugEnabled()) {
            // The response is parsed into the caller's postEvaluateResponse, replacing fields from
            // earlier parses where they overlap.
            logger.debug("updateAttributes: Response Packet [" + xmlPacketResponse[0] + "]");
        }

        // Parse the response from xml packet
        ResponseMessageParser.buildResponseFromXML(xmlPacketResponse, postEvaluateResponse);

    }

    /**
     * Creates association between device and user.
     * 
     * @param callerId
     * @param sessionId
     * @param deviceContext
     * @param locationContext
     * @param userContext
     * @throws RiskException
     * @throws RFSDKException
     */
    private void createAssociation(String callerId, String sessionId, DeviceContext deviceContext,
            LocationContext locationContext, UserContext userContext, TransactionContext transactionContext,
            String associationName, AdditionalInputs additionalInputs, PostEvaluateResponse postEvaluateResponse)
            throws RiskException, RFSDKException {
        String clientTxnID = getClientTxnId();
        RFPerfLogger perfCounterLogger = new RFPerfLogger("CA | CTID=" + clientTxnID + " |SId=" + sessionId, false);

        try {
            _createAssociation(callerId, sessionId, deviceContext, locationContext, userContext, transactionContext,
                    associationName, additionalInputs, postEvaluateResponse, clientTxnID);
            perfCounterLogger.end(postEvaluateResponse, riskFortClient.getPerfCounters());
        } catch (RiskException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        } catch (RFSDKException ex) {
            perfCounterLogger.end(ex, riskFortClient.getPerfCounters());
            throw ex;
        }
    }

    private void _createAssociation(String callerId, String sessionId, DeviceContext deviceContext,
            LocationContext locationContext, UserContext userContext, TransactionContext transactionContext,
            String associationName, AdditionalInputs additionalInputs, PostEvaluateResponse postEvaluateResponse,
            String clientTxnID) throws RiskException, RFSDKException {
        validateInitialization();

        // Channel defaults to "" here, whereas the evaluate and update requests default it to
        // null.
        String channel = "";
        String userId = userContext.getUserID();
        String groupName = userContext.getGroup();
        String subgroupName = StringUtils.upperCase(userContext.getSubGroup());

        if (transactionContext != null) {
            channel = transactionContext.getChannel();
        }

        String[] deviceIdType = null;
        // A missing, wrongly named or null-valued device cookie fails here, before any association
        // request is built.
        deviceIdType = getDeviceIDAndType(deviceContext, true);

        byte[][] XMLPacketRequestCreateAssociation = null; // Request CreateAssociation packet
        // Get XML request
        XMLPacketRequestCreateAssociation = BuildRequestXML.getCreateAssociationRequestXML(callerId, sessionId, userId,
                groupName, subgroupName, deviceIdType[1],
                deviceIdType[0], associationName, channel,
                additionalInputs, clientTxnID);

        if (logger.isDebugEnabled()) {
            logger.debug("CreateAssociation: Request XML ["
                    + BuildRequestXML.getXML(XMLPacketRequestCreateAssociation) + "]");
        }

        // send message and get response back
        String[] XMLPacketResponseCreateAssociation = null;
        XMLPacketResponseCreateAssociation = riskFortClient.send(BYTE_MSG_CREATEASSOCIATION_REQ,
                XMLPacketRequestCreateAssociation);

        if (logger.isDebugEnabled()) {
            logger.debug("CreateAssociation: Response XML [" + XMLPacketResponseCreateAssociation[0] + "]");
        }

        // parse response
        ResponseMessageParser.buildResponseFromXML(XMLPacketResponseCreateAssociation, postEvaluateResponse);
    }

    /**
     * 
     * @return String
     */
    private String getClientTxnId() {
        // Each call generates a new per-thread ID and then reads it back on the same thread, so
        // the two calls must stay together and in this order. The update and association requests
        // each get their own ID, distinct from the one used for evaluation.
        PerfCountersPerThread.generateSDKTxnID(RiskXActionAPIImpl.PREFIX_EVAL_TXNID);
        return PerfCountersPerThread.getSDKTxnID();
    }

    /**
     * Since RiskXActionAPI is public, we need to break at this level to stop
     * all public calls
     * 
     * @throws RFSDKException
     */
    private void validateInitialization() throws RFSDKException {
        // This reads the client through the synchronized getter, so it sees the value written by
        // the synchronized init on another thread.
        if (getRiskFortClient() == null) {
            logger.error("Risk Fort SDK is not initialized.");
            throw new RFSDKException(RiskFortSDKResponseCodes.RISKXACTIONAPI_NOT_INITIALIZED,
                    "Inititialization not done, Call SDK RiskFactory.createRiskXActionAPI method.", "");
        }
    }

    /**
     * Device IDs and aggregator ID cannot both be present
     * 
     * @param deviceIds
     * @param aidValue
     * @throws RFSDKException
     */
    private void validateDeviceIDAndAggregator(Map deviceIds, String aidValue) throws RFSDKException {
        String errorMsg = "";
        // The request is rejected only when the device ID map is non-empty and the aggregator ID
        // is non-blank. An empty or null map with an aggregator ID is accepted.
        if ((deviceIds != null) && (!(StringUtils.isBlank(aidValue))) && deviceIds.size() > 0) {
            errorMsg = "Only one of AggregatorId or DeviceID should be present in the request";
            logger.error(errorMsg);
            throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, errorMsg);
        }
    }

    /**
     * Get Device id and type.
     * 
     * @param deviceContext
     * @param mandatory
     * @return String array [Device Type] [0], [Cookie 'did' value] [1]
     * @throws RFSDKException
     */
    private String[] getDeviceIDAndType(DeviceContext deviceContext, boolean mandatory) throws RFSDKException {
        Cookie cookie = null;
        // Index 0 holds the type ("http" or "flash") and index 1 holds the cookie value.
        // _createAssociation passes [1] before [0], so changing this layout means changing that
        // call too.
        String[] deviceIDAndType = new String[2];
        Map deviceIds = null;

        // The map is assigned inside the null check, so deviceIds is set before the check runs. A
        // null map throws before containsKey is reached.
        RiskFortUtil.checkNullForMandatoryParam(deviceIds = deviceContext.getDeviceIDs(), "Device IDs",
                "RiskXActionAPIImpl:getDeviceIDAndType");

        boolean isHttpPresent = deviceIds.containsKey("HTTP_COOKIE");
        boolean isFlashPresent = deviceIds.containsKey("FLASH_COOKIE");

        // If both HTTP_COOKIE and FLASH_COOKIE are present, the flash branch runs second and
        // overwrites both the type and the cookie. Flash therefore wins, and the HTTP cookie is
        // ignored.
        if (isHttpPresent) {
            deviceIDAndType[0] = "http";
            cookie = (Cookie) deviceIds.get("HTTP_COOKIE");
        }
        if (isFlashPresent) {
            deviceIDAndType[0] = "flash";
            cookie = (Cookie) deviceIds.get("FLASH_COOKIE");
        }

        if (!isFlashPresent && !isHttpPresent) {
            // This catches a map that has neither cookie key. A key that is present but mapped to
            // null is caught by the following check.
            logger.error("No Device ID Cookie found ");
            throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, "No Device ID Cookie found ");
        }

        if (cookie == null) {
            logger.error("Cookie cannot be null");
            throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, "Cookie cannot be null");
        }
        // The cookie name must be exactly "did", and the comparison is case-sensitive. "DID" or
        // "did " are rejected with INVALID_INPUT_PARAMETERS.
        if (!cookie.getName().equals("did")) {
            String errorMsg = "There should be a cookie with name did";
            logger.error(errorMsg);
            throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, errorMsg);
        }

        String cookieValue = cookie.getValue();
        // Only a null value is rejected here. An empty cookie value passes and is sent as the
        // device ID.
        if (cookieValue == null) {
            String errorMsg = "Cookie value cannot be null";
            logger.error(errorMsg);
            throw new RFSDKException(RiskFortSDKResponseCodes.INVALID_INPUT_PARAMETERS, errorMsg);
        }

        deviceIDAndType[1] = cookieValue;

        return deviceIDAndType;
    }

    /**
     * 
     * @param locationContext
     * @param mandatory
     * @param defaultIPAdd
     * @return String
     * @throws RFSDKException
     */
    private String getLocationIpAddress(LocationContext locationContext, boolean mandatory, String defaultIPAdd)
            throws RFSDKException {
        InetAddress inetAdd = null;
        if (locationContext != null) {
            if ((inetAdd = locationContext.getIPAddress()) != null) {
                return inetAdd.getHostAddress();
            }
        }

        if (mandatory) {
            String errorMsg = "IPAddress is null";
            logger.error(errorMsg);
            throw new RFSDKException(RiskFortSDKResponseCodes.MISSING_INPUT_PARAMETERS, errorMsg);
        } else {
            return defaultIPAdd;
        }
    }

    /**
     * Making sure there is a non null credential type
     * 
     * @param userContext
     *            UserContext
     * @param mandatory
     * @param defaultCredType
     * @return String
     * @throws RFSDKException
     */
    private String getCredentialType(UserContext userContext, boolean mandatory, String defaultCredType)
            throws RFSDKException {
        String credType = null;
        Map map = null;

        if (userContext != null) {
            if ((map = userContext.getUserCredentials()) != null) {
                // CredentialType
                if ((credType = (String) map.get(UserContext.CREDENTIAL_TYPE)) != null) {
                    return credType;
                }
            }
        }
        // Evaluation calls this with mandatory=true, so a missing credential type always fails
        // there.
        if (mandatory) {
            String errorMsg = "Credential Type is null";
            logger.error(errorMsg);
            throw new RFSDKException(RiskFortSDKResponseCodes.MISSING_INPUT_PARAMETERS, errorMsg);
        } else {
            return defaultCredType;
        }
    }

    /**
     * The getter is package-private and synchronized, pairing with the synchronized init and
     * release.
     */
    synchronized RiskFortClient getRiskFortClient() {
        return riskFortClient;
    }
}
