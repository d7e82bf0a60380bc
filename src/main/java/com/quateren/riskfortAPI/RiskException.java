package com.quateren.riskfortAPI;

/**
 * The class <code>RiskException</code> with response code and optional transaction ID.
 *
 */
public class RiskException extends Exception {

  private final String responseCode;
  private final String reasonCode;
  private final String transactionId;

  private static final long serialVersionUID = 1L;

  public RiskException(String responseCode, String reasonCode, String errorMessage) {
    this(responseCode, reasonCode, errorMessage, null, null);
  }

  public RiskException(String responseCode, String reasonCode, String errorMessage,
      String transactionId) {
    this(responseCode, reasonCode, errorMessage, transactionId, null);
  }

  public RiskException(String responseCode, String reasonCode, String errorMessage,
      String transcationId, Throwable cause) {
    super(errorMessage, cause);

    this.responseCode = responseCode;
    this.transactionId = transcationId;
    this.reasonCode = reasonCode;
  }

  /**
   * Creates <code>RiskException</code> with given response code, reason code, error message and
   * throwable cause without any transaction ID.
   */
  public RiskException(String responseCode, String reasonCode, String errorMessage,
      Throwable cause) {
    this(responseCode, reasonCode, errorMessage, null, cause);
  }

  /**
   * Returns response code.
   *
   * @return <code>String</code> responseCode
   */
  public String getResponseCode() {
    return responseCode;
  }

  /**
   * Returns transaction ID.
   *
   * @return <code>String</code> transactionId
   */
  public String getTransactionId() {
    return transactionId;
  }

  /**
   * Returns reason code.
   *
   * @return <code>String</code> reasonCode
   */
  public String getReasonCode() {
    return reasonCode;
  }

}
