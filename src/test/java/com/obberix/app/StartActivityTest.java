package com.obberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obberix.application.Base;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@After
	public void forgetApp() throws Exception {
		TestApp.forgetApp();
	}

	@Test
	public void landingShowsSignUpSignInAndLanguage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationDating);
		assertTrue(Base.getInstance() instanceof ApplicationDating);

		// setup runs the activity through its lifecycle up to visible, so isShown can hold for its
		// views.
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

		for (int id : new int[] {R.id.sign_up, R.id.sign_in, R.id.language}) {
			TextView view = activity.findViewById(id);
			assertEquals(View.VISIBLE, view.getVisibility());
			assertTrue(view.isShown());
			assertTrue(view.hasOnClickListeners());
			assertTrue(view.getText().length() > 0);
		}
		assertEquals("Sign up", ((TextView) activity.findViewById(R.id.sign_up)).getText().toString());
	}
}
