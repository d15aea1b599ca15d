/*
 * Stand-in for the map vendor's location SDK: receives each location (or error) a location client reports.
 */
package com.amap.api.location;

public interface AMapLocationListener {

	void onLocationChanged(AMapLocation location);
}
