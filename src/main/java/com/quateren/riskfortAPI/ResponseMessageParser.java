/*
 * Turns a server reply into fields on a BaseRiskFortResponse subclass. The reply is an XML string
 * plus a message-id string. buildResponseFromXML parses the XML and reads the header codes through
 * getNodeValueFromXML, which throws unless the response code is SUCCESS. It then switches on the
 * numeric message id to a builder that casts the response object to the subtype it expects and
 * fills it. So the caller must pass the subtype that matches the message id. The per-thread date
 * format is the only state shared between calls.
 */
package com.quateren.riskfortAPI;

import com.quateren.xml.XMLUtils;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.xml.parsers.DocumentBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ResponseMessageParser implements RiskFortConstants {

  static Logger logger = LogManager.getLogger(ResponseMessageParser.class);

  /**
   * SimpleDateFormat keeps mutable parse state and is not thread-safe, so each thread lazily gets
   * its own instance with a 24-hour year-month-day hour:minute:second pattern.
   */
  private static ThreadLocal<SimpleDateFormat> serverDateFormat =
      ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

  /**
   * Finds every RECORD element anywhere in the document and builds one UserDeviceAssociation per
   * record, in document order. For example, two RECORD elements give an array of length 2. Each
   * record is filled from its TAG, STATUS, DATE and DEVICEID children, and any other child node is
   * skipped.
   */
  public static void listAssociationBuildResponseFromXML(Document document,
      BaseRiskFortResponse baseRiskFortResponse) throws RFSDKException {
    // The cast sits outside the try block, so a response object of the wrong subtype fails here
    // with ClassCastException instead of an RFSDKException.
    ListAssociationResponse listAssociationResp = (ListAssociationResponse) baseRiskFortResponse;

    logger.debug("listAssociationBuildResponseFromXML: transactionId ["
        + listAssociationResp.getTransactionId() + "]");

    try {
      int associationCount = 0;
      NodeList nodes = document.getElementsByTagName("RECORD");

      if (nodes == null) {
        logger.error("listAssociationBuildResponseFromXML: "
            + "No record for the userID returned by RiskServer");
        throw new RFSDKException(RiskFortSDKResponseCodes.USER_RECORD_NOT_FOUND,
            "No record for the userID returned by RiskFort",
            listAssociationResp.getTransactionId());
      } else {
        associationCount = nodes.getLength();
        // An empty result is treated as an error (USER_RECORD_NOT_FOUND), so callers never receive
        // a zero-length association array.
        if (associationCount == 0) {
          logger.error("listAssociationBuildResponseFromXML: "
              + "No record for the userID returned by RiskServer");
          throw new RFSDKException(RiskFortSDKResponseCodes.USER_RECORD_NOT_FOUND,
              "No record for the userID found", listAssociationResp.getTransactionId());
        }

        UserDeviceAssociation[] userDeviceAssociation = new UserDeviceAssociation[associationCount];
        for (int i = 0; i < associationCount; i++) {
          userDeviceAssociation[i] = new UserDeviceAssociation();

          NodeList childNodes = nodes.item(i).getChildNodes();

          // If a record repeats a child tag, the later one overwrites the earlier value on the
          // same association.
          for (int j = 0; j < childNodes.getLength(); j++) {

            String testName = childNodes.item(j).getNodeName();
            String testValue = XMLUtils.getNodeText(childNodes.item(j));

            if (testName.compareTo("TAG") == 0) {
              userDeviceAssociation[i].setAssociationName(testValue);
            }
            if (testName.compareTo("STATUS") == 0) {
              // A non-numeric STATUS throws NumberFormatException, which the generic handler below
              // reports as XML_PARSE_ERROR.
              userDeviceAssociation[i].setStatus(Integer.parseInt(testValue));
            }
            if (testName.compareTo("DATE") == 0) {
              // A DATE that does not match the server pattern throws ParseException and ends in
              // XML_PARSE_ERROR. When it does match, both the parsed Date and the raw text are
              // stored.
              Date d = serverDateFormat.get().parse(testValue);
              userDeviceAssociation[i].setCreationDate(d);
              userDeviceAssociation[i].setCreationDate(testValue);
            }
            if (testName.compareTo("DEVICEID") == 0) {
              // A null text is replaced with an empty string so the cookie is still created; the
              // cookie name is always "did".
              if (testValue == null) {
                testValue = "";
              }
              userDeviceAssociation[i].setDeviceID(new Cookie("did", testValue));
            }
          }
        }
        listAssociationResp.setUserDeviceAssociation(userDeviceAssociation);
      }
    } catch (RFSDKException rEx) {
      logger.error("listAssociationBuildResponseFromXML: RiskFort Exception");
      throw rEx;
    } catch (Exception e) {
      String errmessage = "ListAssociation BuildResponseFromXML Error: Message = " + e.getMessage()
          + ", Error = " + e.toString();
      logger.error(errmessage, e);
      throw new RFSDKException(RiskFortSDKResponseCodes.XML_PARSE_ERROR, errmessage,
          listAssociationResp.getTransactionId(), e);
    }
  }

  /**
   * Fills a RiskAssessment from elements searched for anywhere in the document, not only under the
   * header. When a tag occurs more than once, each loop keeps the text of the last occurrence.
   * Missing tags leave the empty-string defaults, which the setters below still receive, except
   * where a guard skips them.
   */
  protected static void riskAssessmentBuildResponseFromXML(Document doc,
      BaseRiskFortResponse baseRiskFortResponse) throws RFSDKException {
    String errmessage = "";
    RiskAssessment riskAssessment = (RiskAssessment) baseRiskFortResponse;

    try {
      String Action = "";
      String riskScore = "";
      String deviceID = "";
      String aggregatorID = "";
      String latitude = "";
      String longitude = "";
      String continent = "";
      String country = "";
      String countryIso2 = "";
      String region = "";
      String state = "";
      String city = "";
      String connectionType = "";
      String lineSpeed = "";
      String sessionId = "";
      // These two start as null, not "", so absent elements reach their setters as null; the debug
      // log prints them as empty.
      String matchedRuleMnemonic = null;
      String ruleAnnotation = null;

      NodeList nodes = doc.getElementsByTagName("DEVICEID");
      for (int i = 0; i < nodes.getLength(); i++) {
        deviceID = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("AGGREGATORINFO");
      for (int i = 0; i < nodes.getLength(); i++) {
        aggregatorID = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("RISKSCORE");
      for (int i = 0; i < nodes.getLength(); i++) {
        riskScore = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("ACTION");
      for (int i = 0; i < nodes.getLength(); i++) {
        Action = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("SESSIONID");
      for (int i = 0; i < nodes.getLength(); i++) {
        sessionId = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("LAT");
      for (int i = 0; i < nodes.getLength(); i++) {
        latitude = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("LONG");
      for (int i = 0; i < nodes.getLength(); i++) {
        longitude = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("CONTINENT");
      for (int i = 0; i < nodes.getLength(); i++) {
        continent = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("REGION");
      for (int i = 0; i < nodes.getLength(); i++) {
        region = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("COUNTRY");
      for (int i = 0; i < nodes.getLength(); i++) {
        country = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("COUNTRYCODE");
      for (int i = 0; i < nodes.getLength(); i++) {
        countryIso2 = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("STATE");
      for (int i = 0; i < nodes.getLength(); i++) {
        state = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("CITY");
      for (int i = 0; i < nodes.getLength(); i++) {
        city = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("CONNECTIONTYPE");
      for (int i = 0; i < nodes.getLength(); i++) {
        connectionType = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("LINESPEED");
      for (int i = 0; i < nodes.getLength(); i++) {
        lineSpeed = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("MATCHEDRULEMNEMONIC");
      for (int i = 0; i < nodes.getLength(); i++) {
        matchedRuleMnemonic = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("RULEANNOTATION");
      for (int i = 0; i < nodes.getLength(); i++) {
        ruleAnnotation = XMLUtils.getNodeText(nodes.item(i));
      }

      nodes = doc.getElementsByTagName("ADDITIONALOUT");

      String key = "";
      String value = "";

      // Every child node of every ADDITIONALOUT element goes into the map under its node name. A
      // name seen twice keeps the later value, and earlier entries already in the map are only
      // overwritten, never cleared.
      for (int i = 0; i < nodes.getLength(); i++) {
        NodeList addOutNodes = nodes.item(i).getChildNodes();

        for (int j = 0; j < addOutNodes.getLength(); j++) {
          key = addOutNodes.item(j).getNodeName();
          value = XMLUtils.getNodeText(addOutNodes.item(j));

          riskAssessment.getAdditionalOutput().put(key, value);
        }
      }

      if ((nodes != null) && (logger.isDebugEnabled())) {
        logger.debug("riskAnalysisBuildResponseFromXML: DeviceID [" + deviceID + "]");
        logger.debug("riskAnalysisBuildResponseFromXML:  AggregatorID [" + aggregatorID + "]");
        logger.debug("riskAnalysisBuildResponseFromXML: RiskScore [" + riskScore + "]");
        logger.debug("riskAnalysisBuildResponseFromXML: Action [" + Action + "]");
        logger.debug("riskAnalysisBuildResponseFromXML: SessionId [" + sessionId + "]");
        logger.debug("riskAnalysisBuildResponseFromXML: Latitude [" + latitude + "]");
        logger.debug("riskAnalysisBuildResponseFromXML: Longitude [" + longitude + "]");
        logger.debug("riskAnalysisBuildResponseFromXML: Matched Rule Mnemonic ["
            + ((matchedRuleMnemonic == null) ? "" : matchedRuleMnemonic) + "]");
        logger.debug("riskAnalysisBuildResponseFromXML: Rule Annotation ["
            + ((ruleAnnotation == null) ? "" : ruleAnnotation) + "]");
      }

      // An empty device or aggregator id leaves the field on the response unchanged instead of
      // blanking it.
      if (!"".equals(deviceID)) {
        riskAssessment.setDeviceID(deviceID);
      }

      if (!"".equals(aggregatorID)) {
        riskAssessment.setAggregatorID(aggregatorID);
      }

      riskAssessment.setRiskAdvice(Action);

      try {
        // The score is parsed as a double and then truncated toward zero, so "72.9" becomes 72 and
        // "-0.5" becomes 0. A missing RISKSCORE leaves "", which fails to parse and raises
        // INTERNAL_ERROR, so the score is effectively mandatory.
        riskAssessment.setRiskScore((int) Double.parseDouble(riskScore));
      } catch (Exception e) {
        logger.error("riskAssessmentBuildResponseFromXML: Score conversion to double failed", e);
        throw new RFSDKException(RiskFortSDKResponseCodes.INTERNAL_ERROR,
            "Invalid riskscore in response", riskAssessment.getTransactionId(), e);
      }

      // Latitude and longitude are optional; only a present but malformed value raises
      // INTERNAL_ERROR.
      if (!"".equals(latitude)) {
        try {
          riskAssessment.setLatitude(Float.parseFloat(latitude));
        } catch (Exception e) {
          logger.debug("riskAssessmentBuildResponseFromXML: latitude conversion to float failed", e);
          throw new RFSDKException(RiskFortSDKResponseCodes.INTERNAL_ERROR,
              "Invalid latitude in response", riskAssessment.getTransactionId(), e);
        }
      }

      if (!"".equals(longitude)) {
        try {
          riskAssessment.setLongitude(Float.parseFloat(longitude));
        } catch (Exception e) {
          logger.debug("riskAssessmentBuildResponseFromXML: longitude conversion to float failed",
              e);
          throw new RFSDKException(RiskFortSDKResponseCodes.INTERNAL_ERROR,
              "Invalid longitude in response", riskAssessment.getTransactionId(), e);
        }
      }

      // These setters write into the assessment's location context only when it is non-null. Empty
      // strings are passed through and overwrite earlier values.
      riskAssessment.setContinent(continent);
      riskAssessment.setCountry(country);
      riskAssessment.setCountryIso2(countryIso2);
      riskAssessment.setState(state);
      riskAssessment.setRegion(region);
      riskAssessment.setCity(city);
      riskAssessment.setConnectionType(connectionType);
      riskAssessment.setLineSpeed(lineSpeed);
      riskAssessment.setMatchedRuleMnemonic(matchedRuleMnemonic);
      riskAssessment.setRuleAnnotation(ruleAnnotation);
    } catch (RFSDKException ex) {
      logger.error("riskAssessmentBuildResponseFromXML: Riskfort Exception");
      throw ex;
    } catch (Exception e) {
      errmessage = "BuildEvaluateResponseFromXML Error: Message = " + e.getMessage() + ", Error = "
          + e.toString();
      logger.error("riskAssessmentBuildResponseFromXML: Exception", e);
      throw new RFSDKException(RiskFortSDKResponseCodes.BUILDRESPONSE_ERROR, errmessage,
          riskAssessment.getTransactionId(), e);
    }
  }

  /**
   * Reads nothing from the document: the header fields were already copied by getNodeValueFromXML.
   * It only adds the response's own transaction id to its id list.
   */
  public static void riskUpdateAttributesResponseFromXML(Document document,
      BaseRiskFortResponse baseRiskFortResponse) throws RFSDKException {
    PostEvaluateResponse riskUpdateAttributesResponse =
        (PostEvaluateResponse) baseRiskFortResponse;
    riskUpdateAttributesResponse.addTransactionIds(
        riskUpdateAttributesResponse.getTransactionId());
  }

  /**
   * Scans only the direct children of the root element's first child. On every call it copies
   * REASONCODE, RESPONSECODE, ERRORSTRING and TRANSACTIONID into the response. It returns the text
   * of the child named nodeName, the last one if repeated, or null if none. It throws
   * RiskException carrying the server's codes whenever the response code is not SUCCESS.
   */
  public static String getNodeValueFromXML(Document doc, String nodeName,
      BaseRiskFortResponse baseRiskFortResponse) throws RiskException, RFSDKException {

    try {
      // A root element with no children makes node null, and the NullPointerException on the next
      // line becomes ERROR_PARSING_DATA.
      Node node = doc.getDocumentElement().getFirstChild();

      NodeList list = node.getChildNodes();
      int length = list.getLength();
      String nodeValue = null;
      String reasonCode = null;
      String responseCode = null;
      String errorMessage = null;
      String txnId = null;

      for (int i = 0; i < length; i++) {
        node = list.item(i);
        String name = node.getNodeName();
        if ("REASONCODE".equals(name)) {
          reasonCode = XMLUtils.getNodeText(node);
          baseRiskFortResponse.setReasonCode(reasonCode);
        } else if ("RESPONSECODE".equals(name)) {
          responseCode = XMLUtils.getNodeText(node);
          baseRiskFortResponse.setResponseCode(responseCode);
        } else if ("ERRORSTRING".equals(name)) {
          errorMessage = XMLUtils.getNodeText(node);
          baseRiskFortResponse.setErrorMessage(errorMessage);
        } else if ("TRANSACTIONID".equals(name)) {
          txnId = XMLUtils.getNodeText(node);
          baseRiskFortResponse.setTransactionId(txnId);
          // TRANSACTIONID is consumed by its own branch, so the final else-if never sees it; this
          // check lets a caller still request it as nodeName.
          if (nodeName.equals(name)) {
            nodeValue = txnId;
          }
        } else if (nodeName.equals(name)) {
          nodeValue = XMLUtils.getNodeText(node);
        }
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Response code:" + responseCode + " ErrorMsg:" + errorMessage + nodeName
            + " : " + nodeValue);
      }

      // SUCCESS.equals(null) is false, so a header without RESPONSECODE is treated as a failure
      // with a null response code.
      if (!RiskFortSDKResponseCodes.SUCCESS.equals(responseCode)) {
        throw new RiskException(responseCode, reasonCode, errorMessage, txnId);
      }
      baseRiskFortResponse.setResponseCode(RiskFortSDKResponseCodes.SUCCESS);

      return nodeValue;
    } catch (RiskException e) {
      throw e;
    } catch (Exception e) {
      // The stack trace goes to standard error in addition to the wrapped cause.
      e.printStackTrace();
      throw new RFSDKException(RiskFortSDKResponseCodes.ERROR_PARSING_DATA,
          "Error on parsing xml", e);
    }
  }

  /**
   * Expects element 0 to hold the XML text and element 1 the message id as a decimal integer
   * string. The header is validated first, then the body is built according to the message id.
   * Every failure reaches the caller as a RiskException or an exception rethrown from the called
   * builders.
   */
  public static void buildResponseFromXML(String[] xmlStringArray,
      BaseRiskFortResponse baseRiskFortResponse) throws RiskException {
    // Defaults to XML_PARSE_ERROR, so any failure before the message id is resolved is reported
    // with that code.
    String responseCode = RiskFortSDKResponseCodes.XML_PARSE_ERROR;
    String errorMessage = "";
    String transactionId = null;
    String sessionId = null;

    try {
      int quaterenPacketMessageId = 0;
      DocumentBuilder builder = XMLUtils.getDocumentBuilder();
      InputSource input = new InputSource(new StringReader(xmlStringArray[0]));
      Document doc = builder.parse(input);
      // A non-SUCCESS header stops processing here, before the message id or the body is examined.
      transactionId = getNodeValueFromXML(doc, "TRANSACTIONID", baseRiskFortResponse);

      // getNodeValueFromXML returns null when the header has no TRANSACTIONID element, which this
      // mandatory check is given.
      RiskFortUtil.checkNullForMandatoryParam(transactionId, "TRANSACTIONID",
          "ResponseMethod:" + "buildResponseFromXML");

      // This second call walks the header again and re-sets the same codes. SESSIONID is taken
      // only from the header's direct children.
      sessionId = getNodeValueFromXML(doc, "SESSIONID", baseRiskFortResponse);
      baseRiskFortResponse.setTransactionId(transactionId);
      baseRiskFortResponse.setSessonId(sessionId);

      try {
        // A message id that is not a decimal integer is reported with XML_PARSE_ERROR and the
        // transaction id already read.
        quaterenPacketMessageId = Integer.parseInt(xmlStringArray[1]);

        if (logger.isDebugEnabled()) {
          logger.debug("QuaterenPacket MessageID [" + quaterenPacketMessageId + "]");
        }
      } catch (Exception ex) {
        logger.error("buildResponseFromXML: Cannot convert Messge ID in the QuaterenPacket to "
            + "integer messageId [" + xmlStringArray[1] + "]");
        errorMessage = "buildResponseFromXML: Cannot convert Messge ID in "
            + "the QuaterenPacket to integer messageId [" + xmlStringArray[1] + "]";
        throw new RFSDKException(responseCode, errorMessage, transactionId, ex);
      }

      // The case constants come from the implemented RiskFortConstants interface. Create and
      // delete association replies need nothing beyond the header already copied.
      switch (quaterenPacketMessageId) {
        case BYTE_MSG_EVALUATE_REQ: // risk assessment
          riskAssessmentBuildResponseFromXML(doc, baseRiskFortResponse);
          break;

        case BYTE_MSG_UPDATE_REQ: {// update attributes
          riskUpdateAttributesResponseFromXML(doc, baseRiskFortResponse);
          break;
        }

        case BYTE_MSG_CREATEASSOCIATION_REQ: {
          break;
        }

        case BYTE_MSG_DELETEASSOCIATION_REQ: {
          break;
        }
        case BYTE_MSG_SHOWASSOCIATION_REQ: {// list association
          listAssociationBuildResponseFromXML(doc, baseRiskFortResponse);
          break;
        }

        // An unknown id raises INVALID_MESSAGE_TYPE; the RiskException handler below rethrows it
        // unchanged.
        default:
          responseCode = RiskFortSDKResponseCodes.INVALID_MESSAGE_TYPE;
          errorMessage = "Invalid Message Type in response.";
          logger.error("buildResponseFromXML: messageId [" + quaterenPacketMessageId
              + "] not supported");
          throw new RiskException(responseCode, null, errorMessage, transactionId);
      }
    } catch (RiskException rEx) {
      logger.error("buildResponseFromXML: RiskFort Exception ");
      throw rEx;
    } catch (Exception e) {
      e.printStackTrace();
      errorMessage = "buildResponseFromXML Error: Message = " + e.getMessage() + ", Error = "
          + e.toString();
      logger.error("buildResponseFromXML: Exception", e);
      throw new RiskException(responseCode, null, errorMessage, transactionId, e);
    }
  }
}
