/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and there
 * are no map tiles or Google service to draw from). The moves are worked out on the Web Mercator
 * world of 256-pixel tiles the real map uses, so a bounds update gives the zoom that fits it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	private static final double TILE_SIZE = 256;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	/**
	 * Centres on the bounds and takes the largest zoom at which they fit in a width x height area
	 * less padding on each side. Point-sized bounds give the largest zoom.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lonSpan < 0) {
			lonSpan += 360;
		}
		double xSpan = lonSpan / 360;
		double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);

		double zoom = MAX_ZOOM;
		if (xSpan > 0) {
			zoom = Math.min(zoom, log2((width - 2 * padding) / (xSpan * TILE_SIZE)));
		}
		if (ySpan > 0) {
			zoom = Math.min(zoom, log2((height - 2 * padding) / (ySpan * TILE_SIZE)));
		}
		zoom = Math.max(MIN_ZOOM, zoom);

		return new CameraUpdate(bounds.getCenter(), (float) zoom);
	}

	/** Latitude as a fraction of the Mercator world's height, growing northwards. */
	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
