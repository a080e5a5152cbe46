/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and there are no
 * map tiles or Google service to draw from). It holds the move CameraUpdateFactory worked out: a
 * new target, a new zoom, or both; a part left null keeps the camera's current value.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
