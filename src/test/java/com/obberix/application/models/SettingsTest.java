/*
 * Checks that Settings.save hands each key of an init reply to the app's models: login state,
 * active modules, language pages and user types. A later save that sets a key to false clears what
 * that key filled. Each test calls started() first and works on the shared Settings singleton.
 */
package com.obberix.application.models;

import static com.obberix.app.TestApp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obberix.app.AppTestCase;
import com.obberix.app.TestApp;
import com.obberix.application.Base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

	/** A reply's data as the app's parsers hand it to Settings.save. */
	private static Map<String, Object> data(String json) {
		// Gson reads the single-quoted JSON leniently and returns nested objects as maps, so save
		// gets map-shaped values.
		return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
	}

	@Test
	public void saveStoresEachKeyAndFalseClearsIt() {
		started();
		Settings settings = Settings.getInstance();
		settings.save(data("{'userData': {'id': '7', 'output_name': 'Zoe'},"
			+ " 'modules': {'users': true, 'kisses': false, 'im': '1', 'videochat': true},"
			+ " 'l': {'btn_login': 'Enter'},"
			+ " 'properties': {'userTypes': {'option': {'couple': 'Couple'}}}}"));
		assertTrue(Settings.isUserLogin());
		// kisses is false, so it is left out of the active modules.
		assertEquals(Arrays.asList("im", "users"), Arrays.asList(Base.getActiveModules()));
		assertEquals("Enter", LanguagePages.getInstance().get("btn_login", ""));
		assertEquals(Collections.singletonMap("couple", "Couple"), UserTypes.getInstance().get());

		// This second reply sets userData and l to false, which logs the user out and empties the
		// language pages; modules now lists users alone, and only users stays active.
		settings.save(data("{'userData': false, 'l': false, 'modules': {'users': true}}"));
		assertFalse(Settings.isUserLogin());
		assertEquals("", LanguagePages.getInstance().get("btn_login", ""));
		assertEquals(Arrays.asList("users"), Arrays.asList(Base.getActiveModules()));
	}

	@Test
	public void languagesFalseLeavesAnEmptyListToActivate() {
		started();
		Settings.getInstance().save(data("{'languages': false}"));
		// what the app calls after saving an init reply
		Languages.getInstance().setActiveLanguage(1);
		assertTrue(Languages.getInstance().get().isEmpty());
	}
}
