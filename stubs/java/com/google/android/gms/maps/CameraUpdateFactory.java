/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory, not served in this
 * old form. zoomTo is what a person's pinch does to the camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
