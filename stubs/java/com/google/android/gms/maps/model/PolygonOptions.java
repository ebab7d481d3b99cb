/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.PolygonOptions, not served in this
 * old form.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Never read back; getters such as getFillColor are missing here.
	 */
	private int strokeColor, fillColor;
	private float strokeWidth;

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
