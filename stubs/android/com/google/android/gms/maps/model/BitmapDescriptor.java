/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and there are
 * no map tiles or Google service to draw from). It names a marker image without holding one; the
 * only kind made here is the default marker tinted to a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
