/*
 * Stand-in for the map vendor's location SDK: a location report. Error code 0 means a location was found; any
 * other code comes with its text and no position.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	/** The location came from the GPS provider. */
	static final int LOCATION_TYPE_GPS = 1;
	/** The location came from the network provider. */
	static final int LOCATION_TYPE_NETWORK = 6;

	private int errorCode;
	private String errorInfo = "success";
	private int locationType;
	private String address = "";
	private String street = "";
	private String streetNum = "";

	AMapLocation(Location location, int locationType) {
		super(location);
		this.locationType = locationType;
	}

	AMapLocation(int errorCode, String errorInfo) {
		super("");
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	void setAddress(String address, String street, String streetNum) {
		this.address = address;
		this.street = street;
		this.streetNum = streetNum;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public int getLocationType() {
		return locationType;
	}

	public String getAddress() {
		return address;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNum() {
		return streetNum;
	}
}
