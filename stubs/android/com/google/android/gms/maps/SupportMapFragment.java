/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps is served, but draws only through the Google Play services app, which this machine lacks, and there
 * are no map tiles or Google service to draw from). It is a real androidx Fragment, so a layout's
 * <fragment android:name="com.google.android.gms.maps.SupportMapFragment"> inflates it; its view
 * is a blank surface, and its GoogleMap only keeps the map type, markers and camera it is given.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No tiles to draw, so the map surface stays empty.
		return new FrameLayout(inflater.getContext());
	}

	/** The callback is run later on the main thread, once the current work there is done. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
