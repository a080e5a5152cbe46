/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and there
 * are no map tiles or Google service to draw from). It is the callback SupportMapFragment.getMapAsync
 * hands its GoogleMap to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
