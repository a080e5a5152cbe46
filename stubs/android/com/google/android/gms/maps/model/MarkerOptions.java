/*
 * Stand-in for Google Maps' MarkerOptions (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and there are no
 * map tiles or Google service to draw from). It gathers where a marker goes and whether it can be
 * dragged, for GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private boolean draggable;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
