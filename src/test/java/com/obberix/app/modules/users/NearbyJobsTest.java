/*
 * Covers the nearby-people feature under Robolectric. The first test grants location permissions,
 * enables the GPS provider and feeds a fix through the LocationManager shadow. It types a 10 km
 * range and checks who is listed. The second test skips the picker: it starts
 * NearestUsersListActivity through Base with latitude, longitude and range in a Bundle. It then
 * opens the map, waits for Google Maps' callback, taps the single marker and picks a member from
 * the dialog it shows.
 */
package com.obberix.app.modules.users;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.nextStarted;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.application.Base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Nearby people: the device stands in Paris, the member asks for people within 10 km. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest extends AppTestCase {

	@Test
	public void findPeopleNearParis() {
		signIn("boris@example.com", "secret1");
		// Permissions are granted before the activity is opened, so its location request is
		// allowed from the start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider, the simulated fix from this provider would not be
		// delivered.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		NearestUsersActivity nearest = open(NearestUsersActivity.class);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.8584);
		paris.setLongitude(2.2945);
		paris.setTime(System.currentTimeMillis());
		// The shadow hands this fix to the location listeners that the activity has registered.
		shadowOf(locations).simulateLocation(paris);
		// The screen prints the latitude with six decimals, so "48.858400" appearing shows the fix
		// has arrived before the range is typed.
		waitFor("location", () -> shows(nearest, "48.858400"));
		((EditText) nearest.findViewById(R.id.editRange)).setText("10");
		nearest.findViewById(R.id.btn_find_people_near).performClick();
		NearestUsersListActivity list = opened(NearestUsersListActivity.class);
		waitFor("people in Paris", () -> shows(list, "Anna") && shows(list, "Nikolai"));
		// Checked only after both expected names appear, so the list has finished loading when the
		// absence is asserted.
		assertFalse(shows(list, "Clara"));
	}

	/** From the list, the map: Anna and Nikolai share Paris, so one marker; its tap lists both and opens the one picked. */
	@Test
	public void pickSomeoneOnTheMap() {
		signIn("boris@example.com", "secret1");
		Bundle around = new Bundle();
		// Latitude and longitude travel as strings and the range as an int, under the keys "lat",
		// "lon" and "range".
		around.putString("lat", "48.8584");
		around.putString("lon", "2.2945");
		around.putInt("range", 10);
		Base.getInstance().startModuleActivity("users", "NearestUsersListActivity", around);
		NearestUsersListActivity list = opened(NearestUsersListActivity.class);
		waitFor("people in Paris", () -> shows(list, "Nikolai"));
		shadowOf(list).clickMenuItem(R.id.action_map);
		NearestUsersMapActivity screen = opened(NearestUsersMapActivity.class);
		// The map sits two levels deep: the activity's fragment in mapContainer holds a
		// SupportMapFragment with the id map.
		MapFragment users = (MapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
		// A list holds the GoogleMap handed to the async callback, because a lambda cannot assign
		// a local variable.
		List<GoogleMap> map = new ArrayList<>();
		((SupportMapFragment) users.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::add);
		// Both the callback and the markers arrive later. A single marker means the two members at
		// one spot share it.
		waitFor("a marker", () -> !map.isEmpty() && map.get(0).getMarkers().size() == 1);
		// The marker lies at 48.8566 while the query was made at 48.8584. The 0.0018 difference is
		// inside the 0.01 tolerance.
		assertEquals(48.8566, map.get(0).getMarkers().get(0).getPosition().latitude, 0.01);
		map.get(0).clickMarker(map.get(0).getMarkers().get(0));
		// Tapping the marker shows a dialog, and its usersListView lists the members at that spot.
		ListView people = ShadowDialog.getLatestDialog().findViewById(R.id.usersListView);
		assertEquals(2, people.getCount());
		// The dialog's order is not fixed, so the position of the chosen member is taken as 0 or 1
		// from the first item.
		int pick = "Nikolai".equals(people.getItemAtPosition(0)) ? 0 : 1;
		shadowOf(people).performItemClick(pick);
		// nextStarted returns the next intent the app started. Its "id" extra must be the chosen
		// member's id.
		assertEquals(api.state.memberByEmail("nikolai@example.com").id, nextStarted().getIntExtra("id", 0));
	}
}
