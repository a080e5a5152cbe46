package com.obberix.app.modules.users;

import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Nearby people: the device stands in Paris, the member asks for people within 10 km. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest extends AppTestCase {

	@Test
	public void findPeopleNearParis() {
		signIn("boris@example.com", "secret1");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		NearestUsersActivity nearest = open(NearestUsersActivity.class);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.8584);
		paris.setLongitude(2.2945);
		paris.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(paris);
		waitFor("location", () -> shows(nearest, "48.858400"));
		((EditText) nearest.findViewById(R.id.editRange)).setText("10");
		nearest.findViewById(R.id.btn_find_people_near).performClick();
		NearestUsersListActivity list = opened(NearestUsersListActivity.class);
		waitFor("people in Paris", () -> shows(list, "Anna") && shows(list, "Nikolai"));
		assertFalse(shows(list, "Clara"));
	}
}
