/*
 * Stand-in for Google Maps' Marker (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and there are no map
 * tiles or Google service to draw from). A marker GoogleMap.addMarker placed: it keeps its
 * position, whether it can be dragged, and its icon. Each marker is its own key (identity).
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final boolean draggable;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		draggable = options.isDraggable();
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
