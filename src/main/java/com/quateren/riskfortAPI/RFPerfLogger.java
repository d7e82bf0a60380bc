/*
 * Times one SDK operation and writes a single info line with its outcome. The constructor builds
 * the message prefix from the thread name and operation, then calls start, which optionally logs a
 * begin line and records the start time. Each end overload appends some of the transaction ID,
 * elapsed milliseconds, counter text from PerfCounters and, for exceptions, the response and
 * reason codes, then logs the message.
 */
package com.quateren.riskfortAPI;

import com.quateren.core.util.PerfCounters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RFPerfLogger {
	static Logger logger =  LogManager.getLogger(RFPerfLogger.class);

	private String methodName = "";
	/**
	 * logMsg is only appended to, never reset, so calling end twice on one instance logs the first
	 * end's fields again before the second's.
	 */
	private String logMsg = "";
	private long startTime = 0;
	private long endTime = 0;
	
	public RFPerfLogger(String methodName, boolean doLog) {
		this.methodName = methodName;
		logMsg = "[" + Thread.currentThread().getName() + "]Txn-End : Operation="	+ methodName;
		start(doLog);
	}
	
	/**
	 * Calling start again resets the start time but leaves logMsg unchanged.
	 */
	public void start(boolean doLog) {
		if (doLog) {
		logger.info("[" + Thread.currentThread().getName() + "]Txn-Begin : Operation="+ methodName);
		}
		this.startTime = System.currentTimeMillis();
	}
	
	void log(String txnId, PerfCounters perfCounters) {
		this.endTime = System.currentTimeMillis();
		logMsg += " | TxnId="	+ txnId;
		logMsg += " | Time=" + (endTime - startTime);
		logMsg += " | " + perfCounters.countersInfo();
		logger.info(logMsg);
	}
	

	
	public void end(RiskAssessment riskAssessment,PerfCounters perfCounters) {
		log(riskAssessment.getTransactionId(),perfCounters);
	}

	/**
	 * Uses getActualTransactionId because PostEvaluateResponse.getTransactionId returns the
	 * session ID instead.
	 */
	public void end(PostEvaluateResponse postEvaluateResponse, PerfCounters perfCounters) {
		log(postEvaluateResponse.getActualTransactionId(), perfCounters);
	}
	
	/**
	 * Adds only the elapsed time, with no transaction ID or counters.
	 */
	public void end(PostEvaluateResponse postEvalRes) {
		this.endTime = System.currentTimeMillis();
		logMsg += " | Time=" + (endTime - startTime);
		logger.info(logMsg);
	}
	
	public void end(RiskException e) {
		this.endTime = System.currentTimeMillis();
		logMsg += " | TxnId=" + e.getTransactionId();
		logMsg += " | Time=" + (endTime - startTime);
		logMsg += " | Response Code=" + e.getResponseCode();
		logMsg += " | Reason Code=" + e.getReasonCode();
		logMsg += " | Exception= " + e.getMessage();
		logger.info(logMsg);
	}
	
	/**
	 * Unlike the RiskException overloads, this logs no transaction ID or reason code, only the
	 * response code and message.
	 */
	public void end(RFSDKException e) {
		this.endTime = System.currentTimeMillis();
		logMsg += " | Time=" + (endTime - startTime);
		logMsg += " | Response Code=" +  e.getResponseCode();
		logMsg += " | Exception= " + e.getMessage();
		logger.info(logMsg);
	}
	
	public void end(RiskException e,PerfCounters perfCounters) {
		this.endTime = System.currentTimeMillis();
		logMsg += " | TxnId=" + e.getTransactionId();
		logMsg += " | Time=" + (endTime - startTime);
		logMsg += " | " + perfCounters.countersInfo();
		logMsg += " | Response Code=" + e.getResponseCode();
		logMsg += " | Reason Code=" + e.getReasonCode();
		logMsg += " | Exception= " + e.getMessage();
		logger.info(logMsg);
	}
	public void end(RFSDKException e,PerfCounters perfCounters) {
		this.endTime = System.currentTimeMillis();
		logMsg += " | Time=" + (endTime - startTime);
		logMsg += " | " + perfCounters.countersInfo();
		logMsg += " | Response Code=" +  e.getResponseCode();
		logMsg += " | Exception= " + e.getMessage();
		logger.info(logMsg);
	}
	public void end(DeleteAssociationResponse resp,PerfCounters perfCounters) {
		log(resp.getTransactionId(), perfCounters);
	}
	public void end(ListAssociationResponse resp,PerfCounters perfCounters) {
		log(resp.getTransactionId(), perfCounters );
	}
}
