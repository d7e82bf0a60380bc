/*
 * Serializable holder for a client's IP address and geolocation details: coordinates, continent,
 * country and its ISO2 code, region, state, city, connection type and line speed. Only the IP
 * address has a public setter. The other fields are filled through protected setters from this
 * package or subclasses, and public getters read them back.
 */
package com.quateren.riskfortAPI;

import java.io.Serializable;
import java.net.InetAddress;

public class LocationContext implements Serializable {

	/**
	 * Generated Serialized Version UID
	 */
	private static final long serialVersionUID = -958330084261617261L;
	
	/**
	 * -999 lies outside every valid latitude and longitude, and it stays until a setter replaces
	 * it.
	 */
	private float latitude = -999, longitude = -999;
	/**
	 * Text fields default to empty strings, so their getters return an empty string rather than
	 * null when nothing was set; ipAddress alone starts null.
	 */
	private String continent = "", country = "", countryIso2 = "", region = "", state = "", city = "";
	private String connectionType = "";
	private String lineSpeed = "";
	private InetAddress ipAddress;
	
	public InetAddress getIPAddress() {
		return ipAddress;
	}
	
	/**
	 * Sets the IP address
	 * @param ipAddress
	 */
	public void setIpAddress (InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public float getLatitude() {
		return latitude;
	}
	
	protected void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	
	public float getLongitude() {
		return longitude;
	}
	
	protected void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	
	public String getContinent() {
		return continent;
	}
	
	protected void setContinent(String continent) {
		this.continent = continent;
	}
	
	public String getCountry() {
		return country;
	}
	
	protected void setCountry(String country) {
		this.country = country;
	}
	
	public String getCountryIso2() {
		return countryIso2;
	}
	
	protected void setCountryIso2(String countryIso2) {
		this.countryIso2 = countryIso2;
	}
	
	public String getRegion() {
		return region;
	}
	
	protected void setRegion(String region) {
		this.region = region;
	}
	
	public String getState() {
		return state;
	}
	
	protected void setState(String state) {
		this.state = state;
	}
	
	public String getCity() {
		return city;
	}
	
	protected void setCity(String city) {
		this.city = city;
	}
	
	public String getConnectionType() {
		return connectionType;
	}
	
	protected void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public String getLineSpeed() {
		return lineSpeed;
	}

	protected void setLineSpeed(String lineSpeed) {
		this.lineSpeed = lineSpeed;
	}
}
