/*
 * Stand-in for the map vendor's map SDK: the map shown by a MapView. It keeps the map type, the camera's centre
 * and zoom and the markers, and has its view redrawn when they change.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView view;
	int mapType = MAP_TYPE_NORMAL;
	LatLng cameraTarget;
	float cameraZoom;
	final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	AMap(MapView view) {
		this.view = view;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		view.invalidate();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
		view.invalidate();
	}
}
