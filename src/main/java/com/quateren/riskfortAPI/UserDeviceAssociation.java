package com.quateren.riskfortAPI;

import java.util.Date;

import javax.servlet.http.Cookie;

/**
 * This class represents a single association of a User with his device.
 */
public class UserDeviceAssociation {

	static final String STATUS_INACTIVE = "STATUS_INACTIVE";
	static final String STATUS_ACTIVE = "STATUS_ACTIVE";
	String associationName;
	String creationDateStr;
	Date creationDate;
	String status;
	Cookie deviceID;

	/** Returns the association name */
	public String getAssociationName() {
		return associationName;
	}

	/** Returns the date when the association was created. */
	public Date getCreationDate() {
		return creationDate;
	}

	/** Returns the current status of this association. */
	public String getStatus() {
		return status;
	}

	/** Returns the device ID of this association */
	public Cookie getDeviceID() {
		return deviceID;
	}

	protected void setAssociationName(String associationName) {
		this.associationName = associationName;
	}

	protected void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Keeps the text only in creationDateStr. getCreationDate still returns the Date from the
	 * other overload, or null.
	 */
	protected void setCreationDate(String creationDate) {
		this.creationDateStr = creationDate;
	}

	protected void setStatus(int status) {
		// Only 0 and 1 are mapped. Any other value leaves the previous status, which is null if
		// never set.
		if (status == 0) {
			this.status = STATUS_INACTIVE;
		}
		if (status == 1) {
			this.status = STATUS_ACTIVE;
		}
	}

	protected void setDeviceID(Cookie deviceID) {
		this.deviceID = deviceID;
	}
	
}
