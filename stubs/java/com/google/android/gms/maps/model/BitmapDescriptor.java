/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor, not served in
 * this old form: a marker's icon, as a drawable resource or a default marker's hue.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final int resourceId;
	public final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
