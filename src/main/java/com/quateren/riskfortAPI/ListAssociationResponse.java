package com.quateren.riskfortAPI;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
  * 
  * This Class Represents Data Holder for Response to List Association request 
  */

public class ListAssociationResponse extends BaseRiskFortResponse {
	
   /**
    * Set by setUserDeviceAssociation; the array is returned as is, not copied.
    */
   UserDeviceAssociation[] userDeviceAssociation;
   
   /**
    * To get a list of all associations among the user and Device  
    * @return List of  user Device associations
    */
   
   public UserDeviceAssociation[] getAllAssociations() {
       return userDeviceAssociation;
   }
   
   protected void setUserDeviceAssociation( UserDeviceAssociation[] userDeviceAssociation ) {
       this.userDeviceAssociation = userDeviceAssociation;
   }

	/**
	 * Although BaseRiskFortResponse is Serializable, these hooks make both writing and reading
	 * this class throw NotSerializableException.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
      throw new NotSerializableException(getClass().getName() + " is not serializable.");
    }
    private void readObject(ObjectInputStream in) throws IOException {
      throw new NotSerializableException(getClass().getName() + " is not serializable.");
    }
}
