package com.beldetro.pro.models;

import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A malformed user text is logged (android.util.Log, so Robolectric) and gives a user with no
 * fields set. A plain Application: the rule needs no app start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MalformedUserJsonTest {

	@Test
	public void malformedTextGivesAnEmptyUser() {
		User user = User.fromJson("{\"uid\": ");
		assertNull(user.getUid());
		assertNull(user.getName());

		CurrentUser me = CurrentUser.fromJson("not json");
		assertNull(me.getUid());
		assertNull(me.getAuthToken());
	}
}
