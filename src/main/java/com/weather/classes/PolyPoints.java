/*
 * Holds one latitude and longitude pair, set only by the constructor; DataAccessServer builds one
 * for each Point element it parses.
 */
package com.weather.classes;

/**
 * One vertex of a warning's polygon.
 */
public class PolyPoints {
	private double latitude;
	private double longitude;

	public PolyPoints(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
