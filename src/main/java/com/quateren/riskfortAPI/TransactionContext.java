package com.quateren.riskfortAPI;

import java.io.Serializable;

/**
 * This class is used to pass transaction information to RiskXActionAPI
 */

public class TransactionContext implements Serializable {
	
	/**
	 * Action of the transaction being performed.
	 * "Login" for authentication action.
	 */
	private String action;
	
	
	/**
	 * An XML elements list. In hierarchy child elements inside extensibleElements.
	 * This is used to give any additional transaction/other contextual information.
	 */
	private String extensibleElements;
	
	/**
	 * Channel associated with the transaction
	 */
	private String channel;

	public String getAction() {
		return action;
	}

	/**
	 * Any value, null included, is stored as given.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	public String getExtensibleElements() {
		return extensibleElements;
	}

	/**
	 * Stored as a raw string. Nothing in this class parses or checks it as XML.
	 */
	public void setExtensibleElements(String extensibleElements) {
		this.extensibleElements = extensibleElements;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

}
