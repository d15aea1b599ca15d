/*
 * Stand-in for the map vendor's map SDK: how a map would show the device's own location (the kind of display
 * and the time between location updates); it keeps what it is given.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {

	private int myLocationType;
	private long interval;

	public MyLocationStyle myLocationType(int type) {
		this.myLocationType = type;
		return this;
	}

	public MyLocationStyle interval(long interval) {
		this.interval = interval;
		return this;
	}
}
