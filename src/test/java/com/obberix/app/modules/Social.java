package com.obberix.app.modules;

import static com.obberix.app.TestApp.api;
import static com.obberix.app.TestApp.opened;
import static com.obberix.app.TestApp.shows;
import static com.obberix.app.TestApp.waitFor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.obberix.app.modules.users.ProfileActivity;
import com.obberix.application.Base;
import com.obberix.stub.State;

import org.robolectric.fakes.RoboMenu;

/** What the tests of favourites, blacklist, spam, kisses and gifts share: members, profiles, menus. */
public final class Social {

	private Social() {
	}

	public static State.Member member(String email) {
		synchronized (api.state) {
			return api.state.memberByEmail(email);
		}
	}

	/** Opens a member's profile as the app's lists do, once it shows them. */
	public static ProfileActivity profile(String email) {
		State.Member member = member(email);
		Bundle extras = new Bundle();
		extras.putInt("id", member.id);
		Base.getInstance().startModuleActivity("users", "ProfileActivity", extras);
		ProfileActivity profile = opened(ProfileActivity.class);
		waitFor("profile of " + member.nickname, () -> shows(profile, member.nickname));
		return profile;
	}

	/** Whether the screen's menu, prepared now, shows the item. */
	public static boolean menuShows(Activity screen, int itemId) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(itemId).isVisible();
	}
}
