/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is not served here, and there
 * are no map tiles or Google service to draw from). It is the callback SupportMapFragment.getMapAsync
 * hands its GoogleMap to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
