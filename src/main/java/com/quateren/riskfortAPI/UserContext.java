package com.quateren.riskfortAPI;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *<p>
 * This class is used to specify the basic information of the user, along with the credential
 * used by the user. The various credentials which can be used are 
 * <code>CREDENTIAL_ARCOTID</code> and <code>CREDENTIAL_USERIDPASSWORD</code>.
 */

public class UserContext implements Serializable {

	/**
	 * Changing this value makes UserContext objects serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -5791573843929798275L;
	
	/**
	 * The user id is used to identify the unique user attempting the transaction.
	 */
	private String userId_;
	
	/**
	 * The local cache of the user credentials added to this user context
	 */
	private Map userCredentials_ = new HashMap();
	
	/**
	 * Keys under which the credential type, group and subgroup are stored
	 * in the user credentials.
	 */
	static String CREDENTIAL_TYPE = "CREDENTIAL_TYPE";
	static String USER_GROUP = "USER_GROUP";
	static String USER_SUBGROUP = "USER_SUBGROUP";

	/**
	 * This is a constant, which represents the User ID - Password Credential. This has to be used while
	 * calling the <code> setCredentialType </code> method in <code> UserContext </code>,
	 * when a User ID - Password credential is added to the user context.
	 */
	static String CREDENTIAL_USERIDPASSWORD = "USERIDPASSWORD";
	
	/**
	 * This is a constant, which represents the Quateren Credential. This has to be used while calling
	 * the <code> setCredentialType </code> method in <code> UserContext </code>,
	 * when a QuaterenID credential is added to the user context.
	 */
	static String CREDENTIAL_ARCOTID = "ARCOTID";
	
	/**
	 * Constructs a new <code> UserContext </code> object.
	 */
	public UserContext() {
		// by Default set the credentials type as Quateren credentials.
		setCredentialType(CREDENTIAL_ARCOTID);
	}
	
	/**
	 * Method to get user id from <code> UserContext </code>
	 * 
	 * @return String
	 */
	public String getUserID() {
		return userId_;
	}

	/**
	 * Get a credentials Type.
	 * @return Credentials type
	 */
	protected String getCredentialsType() {
		// Not null for a new context, because the constructor stores CREDENTIAL_ARCOTID. It is
		// null only if setCredentialType was given null.
		return (String)userCredentials_.get(CREDENTIAL_TYPE);
	}

	protected Map getUserCredentials() {
		// Returns the map itself, not a copy, so changes made through it change this context.
		return userCredentials_;
	}

	/**
	 * Sets the user id into the <code> UserContext </code> object
	 * 
	 * @param String userId
	 */
	public void setUserId(String userId) {
		userId_ = userId;
	}

	/**
	 * This method sets type of the credentials being added in the <code> UserContext </code> object
	 * 
	 * @param String credentialType : It can accept only the following values <br>
	 * 
	 * <code>	CREDENTIAL_USERIDPASSWORD</code> 
	 * <code>	CREDENTIAL_ARCOTID</code>
	 * 
	 */
	protected void setCredentialType(String credentialType) {
		// Replaces any earlier type. Nothing here limits it to the two listed values.
		userCredentials_.put(CREDENTIAL_TYPE, credentialType);
	}

	/**
	 * This method sets the <ORG> element inside the <USER> element.
	 * 
	 * @param String org
	 */		
	public void setOrg(String org) {
		userCredentials_.put(USER_GROUP, org);
	}

	/**
	 * This method sets the <GROUP> element inside the <USER> element.
	 * 
	 * @param String userGroup
	 */
	public void setGroup(String userGroup) {
		userCredentials_.put(USER_GROUP, userGroup);
	}
	
	/**
	 * This method sets the <SUBGROUP> element inside the <USER> element.
	 * 
	 * @param String userSubGroup
	 */
	public void setSubGroup(String userSubGroup) {
		userCredentials_.put(USER_SUBGROUP, userSubGroup);
	}
	
	/**
	 * This method gets the <ORG> element value.
	 * 
	 * @return String
	 */
	public String getOrg() {
		return (String)userCredentials_.get(USER_GROUP);
	}

	/**
	 * This method gets the <GROUP> element value.
	 * 
	 * @return String
	 */
	public String getGroup() {
		return (String)userCredentials_.get(USER_GROUP);
	}
	
	/**
	 * This method gets the <SUBGROUP> element value.
	 * 
	 * @return String
	 */
	public String getSubGroup() {
		return (String)userCredentials_.get(USER_SUBGROUP);
	}
}
