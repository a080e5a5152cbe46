/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and
 * there are no map tiles or Google service to draw from). Nothing is drawn, so a descriptor only
 * records the hue asked for.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** The default marker tinted to hue, in degrees from 0 up to 360. */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
