package com.quateren.riskfortAPI;

import com.quateren.riskfort.mfp.MFPBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DeviceContext captures the Signature and device identifiers of Device/ Browser/ Machine.
 */

public class DeviceContext implements Serializable  {

  private static final long serialVersionUID = -3383246160451811101L;

  public static final String HTTP_COOKIE = "HTTP_COOKIE";
  public static final String FLASH_COOKIE = "FLASH_COOKIE";
	  
  /**
   * Keyed by HTTP_COOKIE or FLASH_COOKIE only; setDeviceIDAsCookie drops any other type.
   */
  private Map deviceIDs_ = new HashMap();
  private String aidValue_;
  private String deviceSignature_;
  private String mfpShortForm_;
  
 /**
  *   
  * Returns a copy of the device identifiers as cookies
  * @return Map
  */
  public Map getDeviceIDs() {
      // Builds fresh Cookie objects from the stored name and value, so changes by the caller never
      // reach deviceIDs_.
      Map devIDs_NonMutable = new HashMap();

      Iterator itr = deviceIDs_.entrySet().iterator();

      while( itr.hasNext() ) {
          Map.Entry e = (Map.Entry)itr.next();
          devIDs_NonMutable.put(e.getKey(),new Cookie(((SerializableCookie)e.getValue()).getName(),((SerializableCookie)e.getValue()).getValue()));
      }

      
      return devIDs_NonMutable;

  }

  /**
   *   
   * Returns the device signature.
   * @return String
   */
   public String getDeviceSignature() {
       return deviceSignature_;
   
   }

  /**
   * This method set the device Identifier as cookie to DeviceContext
 * @param idType TYPE of the deviceID generated.Following strings are acceptable DeviceContext.HTTP_COOKIE , DeviceContext.FLASH_COOKIE.
 * @param deviceID Cookie: DeviceID generated at client (Passed as input by client code)
 */
   public void setDeviceID( String idType, String deviceID ) {
	   // Every device ID is stored under the cookie name "did", whatever its type.
	   setDeviceIDAsCookie( idType, new Cookie("did", deviceID) );
   }

  /**
   * To build the Device signature using MFPBuilder; the default signature is stored as an empty string
   *
   */
   public void buildDeviceSignature( String signatureJSON,Map httpHeaders,Map extraInfo) {
       // With all three inputs null, MFPBuilder is not called and the signature becomes the empty
       // string.
       if(signatureJSON == null && httpHeaders == null && extraInfo == null)
       {
    	   logger.error( "Could not build the device Signature since all the given inputs are NULL" );
     	   deviceSignature_="";
       }
       else
       {
    	   deviceSignature_=MFPBuilder.buildSignature(signatureJSON,httpHeaders,extraInfo);
    	   // A built signature equal to DEFAULT_JSON, ignoring case, is treated as no signature
    	   // and stored as the empty string.
    	   if(deviceSignature_.equalsIgnoreCase(DEFAULT_JSON))
    	   {
    		   deviceSignature_ ="";
    	   }
       }
       
   }

   /** 
    *  Set the Aggregator ID
    *@param aidValue AggregatorID
    */  
  	public void setAggregatorID( String aidValue ) {
  		aidValue_ = aidValue;
  	}

  	public String getAggregatorID() {
        return aidValue_ ;
  	}
  
  	public String getMFPShortForm() {
  	
        return mfpShortForm_ ;
  	}

  	public void setMFPShortForm( String mfpShortForm) {
  		this.mfpShortForm_ = mfpShortForm;
  	}

  	protected void setDeviceSignature( String deviceSignature ) {
	    deviceSignature_ = deviceSignature;
	}
  	
  	protected void setDeviceIDAsCookie( String idType, Cookie deviceIDCookie ) {
  		// A second call with the same type replaces the earlier cookie; unknown types are only
  		// logged.
  		if (HTTP_COOKIE.equals(idType)||FLASH_COOKIE.equals(idType)) {
  			// Only name and value are copied; other cookie attributes are not kept.
  			deviceIDs_.put( idType, new SerializableCookie(deviceIDCookie.getName(),deviceIDCookie.getValue())); 
  		} else {
  		    logger.error( "Invalid cookie type " + idType );
  		}
   	} 
  	private static Logger logger =  LogManager.getLogger(DeviceContext.class) ;

  	private static final String DEFAULT_JSON="{\"navigator\":{\"appName\":\"NA\", " +
  											 "\"platform\":\"NA\", \"systemLanguage\":\"NA\",\"appVersion\":\"NA\"}, " +
  											 "\"screen\":{\"availHeight\":708, \"availWidth\":1024, " +
  											 "\"height\":768, \"width\":1024}}";
	

  	/**
  	 * Holds only a cookie name and value so deviceIDs_ can be serialized with DeviceContext.
  	 */
  	private static final class SerializableCookie implements Serializable
  	{
		private static final long serialVersionUID = 5149338505620700754L;
		private String mName;
    	  private String mValue;
    	  public SerializableCookie( String name, String value )
    	  {
    	    mName = name;
    	    mValue = value;
    	  }
    	  public String getName() {
    		  return mName;
          }
    	  public String getValue() {  
    		  return mValue;
		  }      
      
  	} 



}
