package com.obberix.app;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.open;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.signIn;
import static com.obberix.app.TestApp.started;
import static com.obberix.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.obberix.app.modules.users.ChangeEmailActivity;
import com.obberix.app.modules.users.ChangePasswordActivity;
import com.obberix.app.modules.users.LogoutActivity;
import com.obberix.app.modules.users.SearchActivity;
import com.obberix.app.modules.users.SendTicketActivity;
import com.obberix.application.Base;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Settings;
import com.obberix.stub.Texts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppTestCase {

	@Test
	public void appStartStoresLanguageTextsAndModules() {
		started();
		// After start the stored language is en, and two languages are offered.
		assertEquals("en", Settings.getInstance().getLanguage().get("code"));
		assertEquals(2, Settings.getInstance().getLanguages().size());
		assertEquals(Texts.app("en").get("find_people"), LanguagePages.getInstance().get("find_people", ""));
		// The modules the app activated must equal its declared dependencies, in the same order.
		assertEquals(Arrays.asList(((ApplicationDating) Base.getInstance()).getDependencies()), Arrays.asList(Base.getActiveModules()));
		assertFalse(Settings.isUserLogin());
		synchronized (api.state) {
			assertEquals(0, api.state.sessions.get(TestApp.token()).userId);
		}
	}

	@Test
	public void languageChoiceChangesTexts() {
		started();
		// Built straight through Robolectric rather than open, then its language link is clicked.
		Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.language).performClick();
		LanguageActivity languages = opened(LanguageActivity.class);
		RecyclerView rows = languages.findViewById(R.id.languages);
		// The rows come from a reply, so the Russian row must show before the rows are scanned.
		waitFor("language rows", () -> shows(languages, "Русский"));
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).findViewById(R.id.language_name)).getText().toString().equals("Русский")) {
				rows.getChildAt(i).findViewById(R.id.language_item).performClick();
			}
		}
		// The title turns Russian once the new texts are loaded.
		waitFor("Russian title", () -> Texts.app("ru").get("page_settings_change_lang").equals(String.valueOf(languages.getSupportActionBar().getTitle())));
		assertEquals("ru", Settings.getInstance().getLanguage().get("code"));
		synchronized (api.state) {
			assertEquals(2, api.state.sessions.get(TestApp.token()).langId);
		}
		languages.onBackPressed();
		// Going back reaches a start screen whose sign-up button is in Russian.
		assertTrue(shows(opened(StartActivity.class), Texts.app("ru").get("btn_register")));
	}

	@Test
	public void homeFeedPagesThroughUsers() {
		signIn("boris@example.com", "secret1");
		MainActivity main = open(MainActivity.class);
		RecyclerView users = main.findViewById(R.id.users);
		// Twelve users plus one extra row at position 12 holding the More button.
		waitFor("first page", () -> users.getAdapter().getItemCount() == 12 + 1);
		assertTrue(shows(main, "Nikolai"));
		TestApp.row(users, 12).findViewById(R.id.btMore).performClick();
		// The second page adds one user, Anna, who takes position 12 and pushes the extra row to
		// 13.
		waitFor("second page", () -> users.getAdapter().getItemCount() == 13 + 1);
		assertTrue(shows(TestApp.row(users, 12), "Anna"));
		// After the last page the extra row's More button is gone.
		assertEquals(View.GONE, TestApp.row(users, 13).findViewById(R.id.btMore).getVisibility());
	}

	@Test
	public void drawerAndOverflowOpenScreensWithBadges() {
		api.backend.indicator("new_kisses", member -> 3);
		signIn("daniel@example.com", "secret1");
		MainActivity main = open(MainActivity.class);
		TextView badge = main.findViewById(R.id.main_menu_indicator);
		waitFor("badge", () -> badge.isShown() && badge.getText().toString().equals("3"));
		Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
		// The drawer's kisses item shows its count in the first child of its action view.
		TextView kisses = (TextView) ((RelativeLayout) MenuItemCompat.getActionView(drawer.findItem(R.id.nav_kisses))).getChildAt(0);
		assertEquals("3", kisses.getText().toString());
		assertEquals(View.VISIBLE, kisses.getVisibility());
		api.backend.indicator("new_kisses", member -> 0);

		int[] items = {R.id.nav_search, R.id.nav_settings, R.id.nav_home};
		Class<?>[] screens = {SearchActivity.class, SettingsActivity.class, MainActivity.class};
		// items[i] must open screens[i]; nextStarted takes each started screen in turn without
		// showing it.
		for (int i = 0; i < items.length; i++) {
			assertTrue(drawer.performIdentifierAction(items[i], 0));
			assertEquals(screens[i].getName(), TestApp.nextStarted().getComponent().getClassName());
		}
		Menu overflow = main.toolbar.getMenu();
		items = new int[] {R.id.action_change_email, R.id.action_change_password, R.id.action_select_language, R.id.action_logout};
		screens = new Class<?>[] {ChangeEmailActivity.class, ChangePasswordActivity.class, LanguageActivity.class, LogoutActivity.class};
		for (int i = 0; i < items.length; i++) {
			// Each overflow item must be visible before it is clicked.
			assertTrue(overflow.findItem(items[i]).isVisible());
			assertTrue(overflow.performIdentifierAction(items[i], 0));
			assertEquals(screens[i].getName(), TestApp.nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void settingsHubOpensItsScreensAndPushSwitchesStay() {
		signIn("felix@example.com", "secret1");
		SettingsActivity settings = open(SettingsActivity.class);
		RecyclerView rows = settings.findViewById(R.id.settings);
		// Seven rows; position 0 is not clicked, so screens[i] belongs to row i + 1.
		waitFor("settings rows", () -> rows.getAdapter().getItemCount() == 7);
		assertTrue(shows(settings, Texts.app("en").get("text_push_notifications")));
		Class<?>[] screens = {ChangeEmailActivity.class, ChangePasswordActivity.class, LanguageActivity.class,
			SendTicketActivity.class, PushNotificationsActivity.class, LogoutActivity.class};
		for (int i = 0; i < screens.length; i++) {
			TestApp.row(rows, i + 1).findViewById(R.id.settings_box).performClick();
			assertEquals(screens[i].getName(), TestApp.nextStarted().getComponent().getClassName());
		}

		PushNotificationsActivity push = open(PushNotificationsActivity.class);
		ListView list = push.findViewById(R.id.lvNotificationList);
		SwitchCompat messages = list.getChildAt(0).findViewById(R.id.itemSwitch);
		assertTrue(messages.isChecked());
		// Turning the first switch off writes the string false to Settings.
		messages.performClick();
		assertEquals("false", Settings.getInstance().getPushMessages());
		// A new screen reads the saved state: the first switch stays off and the second stays on.
		push = open(PushNotificationsActivity.class);
		list = push.findViewById(R.id.lvNotificationList);
		assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.itemSwitch)).isChecked());
		assertTrue(((SwitchCompat) list.getChildAt(1).findViewById(R.id.itemSwitch)).isChecked());
	}
}
