/*
 * Stand-in for the map vendor's map SDK: what a marker added to a map shows: its position, its title and
 * whether it is drawn.
 */
package com.amap.api.maps.model;

public class MarkerOptions {

	private LatLng position;
	private String title;
	private boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVisible() {
		return visible;
	}
}
