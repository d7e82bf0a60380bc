package com.quateren.riskfortAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the information of the response for evaluate transaction.
 *
 * This class provides methods to get the risk score value, the advice value, the location
 * information.
 *
 */
public class RiskAssessment extends BaseRiskFortResponse {

  private static final long serialVersionUID = -4665969064738664079L;
  public static final String RISK_ADVICE_ALLOW = "ALLOW";
  public static final String RISK_ADVICE_ALERT = "ALERT";
  public static final String RISK_ADVICE_INCREASEAUTH = "INCREASEAUTH";
  public static final String RISK_ADVICE_DENY = "DENY";
  protected int riskScore;
  protected String riskAdvice;
  private String deviceID_;
  private String aggregatorId;

  private final DeviceContext deviceContext_;
  private LocationContext locationContext_;
  private final UserContext userContext;
  private final TransactionContext transactionContext;
  private String ruleAnnotation;
  private String matchedRuleMnemonic;
  private Map additionalOutput;


  protected RiskAssessment(
      DeviceContext deviceContext,
      LocationContext locationContext,
      UserContext userContext,
      TransactionContext transactionContext) {
    deviceContext_ = deviceContext;
    locationContext_ = locationContext;
    this.userContext = userContext;
    additionalOutput = new HashMap();
    this.transactionContext = transactionContext;
  }

  /**
   * Returns the DeviceContext object.
   *
   * @return DeviceContext object.
   */
  public DeviceContext getDeviceContext() {
    return deviceContext_;
  }

  /**
   * Returns the deviceId value which is send in the response.
   *
   * @return Device ID in the output.
   */
  public String getOutputDeviceId() {
    return deviceID_;
  }

  protected String getAggregatorId() {
    return aggregatorId;
  }

  /**
   * Returns the LocationContext object.
   *
   * @return LocationContext object.
   */
  public LocationContext getLocationContext() {
    return locationContext_;
  }

  /**
   * Returns the riskAdvice value sent in the response.
   *
   * @return Returns riskAdvice value.
   */
  public String getRiskAdvice() {
    return riskAdvice;
  }

  /**
   * Returns the riskScore sent in the response.
   *
   * @return Risk Score value.
   */
  public int getRiskScore() {
    return riskScore;
  }

  /**
   * Returns the UserContext object.
   *
   * @return UserContext object.
   */
  public UserContext getUserContext() {
    return userContext;
  }

  /**
   * Returns the TransactionContext object.
   *
   * @return TransactionContext object.
   */
  public TransactionContext getTransactionContext() {
    return transactionContext;
  }

  protected void setDeviceID(String deviceID) {
    deviceID_ = deviceID;
  }

  protected void setAggregatorID(String aggregator) {
    aggregatorId = aggregator;
  }

  protected void setRiskAdvice(String riskAdvice_) {
    riskAdvice = riskAdvice_;
  }

  protected void setRiskScore(int riskScore_) {
    riskScore = riskScore_;
  }

  protected void setLatitude(float latitude) {
    if (locationContext_ != null) {
      locationContext_.setLatitude(latitude);
    }
  }

  protected void setLongitude(float longitude) {
    if (locationContext_ != null) {
      locationContext_.setLongitude(longitude);
    }
  }

  protected void setContinent(String continent) {
    if (locationContext_ != null) {
      locationContext_.setContinent(continent);
    }
  }

  protected void setCountry(String country) {
    if (locationContext_ != null) {
      locationContext_.setCountry(country);
    }
  }

  protected void setCountryIso2(String countryIso2) {
    if (locationContext_ != null) {
      locationContext_.setCountryIso2(countryIso2);
    }
  }

  protected void setState(String state) {
    if (locationContext_ != null) {
      locationContext_.setState(state);
    }
  }

  protected void setRegion(String region) {
    if (locationContext_ != null) {
      locationContext_.setRegion(region);
    }
  }

  protected void setCity(String city) {
    if (locationContext_ != null) {
      locationContext_.setCity(city);
    }
  }

  protected void setConnectionType(String connType) {
    if (locationContext_ != null) {
      locationContext_.setConnectionType(connType);
    }
  }

  protected void setLineSpeed(String lineSpeed) {
    if (locationContext_ != null) {
      locationContext_.setLineSpeed(lineSpeed);
    }
  }

  /**
   * Returns the ruleAnnotation sent in the response.
   *
   * @return Returns ruleAnnontation value.
   */
  public String getRuleAnnotation() {
    return ruleAnnotation;
  }

  /**
   * Sets the ruleAnnotation.
   */
  protected void setRuleAnnotation(String ruleAnnotation) {
    this.ruleAnnotation = ruleAnnotation;
  }

  /**
   * Returns the matchedRuleMnemonic sent in the response.
   *
   * @return Returns the matchedRuleMnemonic value.
   */
  public String getMatchedRuleMnemonic() {
    return matchedRuleMnemonic;
  }

  /**
   * Sets the matchedRuleMnemonic.
   */
  protected void setMatchedRuleMnemonic(String matchedRuleMnemonic) {
    this.matchedRuleMnemonic = matchedRuleMnemonic;
  }

  /**
   * Gets additionalOutput.
   *
   * <p>
   * The additionalOutput is a map of key value pairs taken from the additional output section
   * of the response.
   * </p>
   *
   * @return additionalOutput.
   */
  public Map getAdditionalOutput() {
    return additionalOutput;
  }


  @Override
  public String toString() {

    String userName = null;
    if (userContext != null) {
      userName = userContext.getUserID();
    }
    String maskedUserName = RiskFortUtil.maskExceptFirstLast4Digits(userName);
    return "RiskAssessment:" + "TxnID = " + transactionId + ", User Name = " + maskedUserName
        + ", Score = " + riskScore + ", Advice = " + riskAdvice + "\n";
  }
}
