/*
 * Stand-in for the map vendor's map SDK: the map view. It renders no map: it draws a plain placeholder naming
 * the map type, the camera's centre and zoom, and each visible marker's title and position. The camera is kept
 * across a saved instance state.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapView extends View {

	private static final String KEY_CAMERA = "com.amap.api.maps.MapView.camera";

	private final AMap map = new AMap(this);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			double[] camera = savedInstanceState.getDoubleArray(KEY_CAMERA);
			if (camera != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
			}
		}
	}

	/** The placeholder has no renderer to resume. */
	public void onResume() {
	}

	/** The placeholder has no renderer to pause. */
	public void onPause() {
	}

	public void onDestroy() {
		map.markers.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		if (map.cameraTarget != null) {
			outState.putDoubleArray(KEY_CAMERA, new double[] {
					map.cameraTarget.latitude, map.cameraTarget.longitude, map.cameraZoom });
		}
	}

	public AMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(0xE3, 0xEC, 0xDF));
		List<String> lines = new ArrayList<String>();
		lines.add(map.mapType == AMap.MAP_TYPE_NORMAL ? "Normal map" : "Map type " + map.mapType);
		if (map.cameraTarget == null) {
			lines.add("Camera not placed");
		} else {
			lines.add("Centre " + format(map.cameraTarget) + String.format(Locale.US, ", zoom %.1f", map.cameraZoom));
		}
		for (MarkerOptions marker : map.markers) {
			if (marker.isVisible()) {
				lines.add("Marker " + (marker.getTitle() == null ? "" : marker.getTitle() + " ")
						+ (marker.getPosition() == null ? "" : "at " + format(marker.getPosition())));
			}
		}
		float lineHeight = textPaint.getFontSpacing();
		float y = getPaddingTop() + lineHeight;
		for (String line : lines) {
			canvas.drawText(line, getPaddingLeft() + lineHeight / 2, y, textPaint);
			y += lineHeight;
		}
	}

	private static String format(LatLng position) {
		return String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude);
	}
}
