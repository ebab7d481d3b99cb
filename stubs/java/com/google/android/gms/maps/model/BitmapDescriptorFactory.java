/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory, not served
 * in this old form.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static final float HUE_AZURE = 210.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, 0);
	}
}
