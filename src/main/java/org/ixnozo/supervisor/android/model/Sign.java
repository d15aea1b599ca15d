/*
 * Serializable record of one sign entry: place name, street and a latitude/longitude pair, plus
 * token, school id, user name and time text. Token and school id can only be set, and user name
 * and time only read, so those values move in or out only through reflection or serialization.
 */
package org.ixnozo.supervisor.android.model;

import java.io.Serializable;

public class Sign implements Serializable {

	/**
	 * Kept at 1 so objects stored earlier through ACache.put still read back; changing it makes
	 * ACache.getAsObject return null for those older entries.
	 */
	private static final long serialVersionUID = 1L;

	private String token;
	private String schoolId;
	private String userName;
	private String time;
	private String placeName;
	private String street;
	private double latitude;
	private double longitude;

	public void setToken(String token) {
		this.token = token;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getUserName() {
		return userName;
	}

	public String getTime() {
		return time;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
