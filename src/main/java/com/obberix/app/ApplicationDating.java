/*
 * Runs the Android application for the dating client. On start it reads API and sign-in settings
 * from string resources, starts BackendService, begins the BeldeTro chat setup, maps menu item ids
 * to language keys, then makes the mobile init call. A successful init registers IndicatorsRequest
 * and AccountRequest with BackendManager, and starts or stops that manager by login state. Their
 * handlers update the static per-module counters, the MainMenu indicators and the stored account
 * balance. buildMainMenu assembles the drawer from the active modules and attaches a hidden
 * counter view to each item, which refreshMainMenu later fills, so a menu must be built before it
 * is refreshed. The BeldeTro methods run init, then login, then create user, then login user, and
 * share the beldetroInited, beldeTroLogged and beldetroUserId fields across their callbacks.
 */
package com.obberix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.core.view.MenuItemCompat;

import com.beldetro.pro.core.AppSettings;
import com.beldetro.pro.core.BeldeTro;
import com.beldetro.pro.exceptions.BeldeTroException;
import com.google.android.gms.analytics.Tracker;
import com.inscripts.cometchatpulse.demo.Activity.BeldeTroActivity;
import com.obberix.app.api.MobileApiClient;
import com.obberix.app.modules.media.models.MediaSlider;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.app.modules.users.models.AuthUser;
import com.obberix.app.modules.users.models.User;
import com.obberix.application.Base;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.DefaultObservable;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.MainMenu;
import com.obberix.application.models.Notifications;
import com.obberix.application.models.Settings;
import com.obberix.application.models.Slider;
import com.obberix.application.util.Utils;
import com.obberix.backend.BackendService;
import com.obberix.backend.models.ARequest;
import com.obberix.backend.models.BackendManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.res.BaseApplication;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ApplicationDating extends BaseApplication {

	/**
	 * Static counters hold the last count seen for each indicator, shared process-wide.
	 * IndicatorsRequest.handler compares each new count with its counter and shows a toast only
	 * when the count grows. A count of zero resets the counter, so the next non-zero count
	 * notifies again.
	 */
	public static int newFilesCountForNotify = 0;
	public static int newFriendsCountForNotify = 0;
	public static int newMessagesCountForNotify = 0;
	public static int newKissesCountForNotify = 0;
	public static int newGuestsCountForNotify = 0;
	public static int newTicketsCountForNotify = 0;
	public static int newChatsCountForNotify = 0;
	public static int newGiftsCountForNotify = 0;
	/**
	 * Sent as the appid header by beldetroCreateUser and passed to BeldeTro.init.
	 */
	private String beldetroAppId = "YOUR_BELDETRO_APP_ID";
	private String licenseKey = "YOUR_BELDETRO_LICENSE_KEY";
	/**
	 * Sent as the apikey header by beldetroCreateUser and passed to BeldeTro.login.
	 */
	private String apiKey = "YOUR_BELDETRO_API_KEY";
	/**
	 * Returned by getDependencies. onCreate checks this fixed list, not the server's active
	 * modules, to decide which module menu ids get language keys.
	 */
	protected String[] dependencies = new String[] {
		"blacklist",
		"countries",
		"favourites",
		"file_uploads",
		"friendlist",
		"im",
		"kisses",
		"like_me",
		"media",
		"my_guests",
		"nearest_users",
		"packages",
		"payments",
		"services",
		"spam",
		"tickets",
		"users",
		"users_connections",
		"users_payments",
		"virtual_gifts",
	};

	/**
	 * Maps a main menu item id to a language key. The key gives the item's translated title and
	 * also names the MainMenu indicator shown in its counter.
	 */
	private HashMap<Integer, String> mainMenuOptions = new HashMap<Integer, String>();
	/**
	 * Maps a settings menu item id to a language key, used only for translated titles.
	 */
	private HashMap<Integer, String> settingsMenuOptions = new HashMap<Integer, String>();

	/**
	 * Set once BeldeTro.init succeeds. beldetroLogin does nothing until it is true.
	 */
	public boolean beldetroInited = false;
	/**
	 * True after a BeldeTro login succeeds and false after a failed login or a completed logout.
	 * Both beldetroLaunch overloads do nothing while it is false.
	 */
	public boolean beldeTroLogged = false;
	/**
	 * Id of the user last pushed to the chat service, 0 when none. beldetroLogin uses it to skip
	 * repeat work for the same user.
	 */
	public int beldetroUserId = 0;

	/**
	 * Polled request that asks the users module for the current balance and stores it when it
	 * differs from the one held in AuthUser.
	 */
	public class AccountRequest extends ARequest {

		public void handler(Map<String, Object> data) {

			// The reply is nested under "getAccount". If that map or its "account" key is missing,
			// the stored balance is left untouched.
			Map<String, Object> result = Utils.getMapItem(data, "getAccount");
			if (result == null || !result.containsKey("account")) {
				return;
			}
			Double account = Utils.toDouble(result.get("account"));
			// The comparison runs before setAccount, so the event names the direction of change.
			// For example, a stored 10.0 and a new 7.5 logs a write-off.
			if (AuthUser.getInstance().getAccount() > account) {
				Base.getInstance().trackEvent("Event", "Write off funds from account");
			} else if (AuthUser.getInstance().getAccount() < account) {
				Base.getInstance().trackEvent("Event", "Added funds on account");
			}
			// The balance is written only when it changed, so polls that return the same value
			// store nothing.
			if (AuthUser.getInstance().getAccount() != account) {

				AuthUser.getInstance().setAccount(account);

				Map<String, Object> userData = Settings.getInstance().getUserData();
				// With no saved user data, a new map is created so the balance is still persisted.
				if (userData == null) {
					userData = new com.google.gson.internal.LinkedTreeMap<String, Object>();
				}

				// Both branches end by putting the new balance under "account" before the save.
				if (android.os.Build.VERSION.SDK_INT >= 24) {
					userData.put("account", account);
				} else {
					if (!userData.containsKey("account")) {
						userData.remove("account");
					}
					userData.put("account", account);
				}

				Settings.getInstance().saveUserData(userData);
			}
		}

		public String getName() {
			return "user";
		}

		/**
		 * Payload sent with each poll: module, model and method route the call, and "user" lists
		 * the sub-call.
		 */
		public Map<String, Object> getData() {

			Map<String, Object> data = new HashMap<String, Object>();

			data.put("module", "users");
			data.put("model",  "users_model");
			data.put("method", "get_account");
			data.put("user", new String[] {"get_account"});

			return data;
		}
	}

	/**
	 * Polled request that asks for counts of new items per active module, then turns the counts
	 * into menu badges, toasts, analytics events and the launcher badge.
	 */
	public class IndicatorsRequest extends ARequest {

		public void handler(Map<String, Object> data) {

			// Keys here must equal the language keys stored in mainMenuOptions, because
			// refreshMainMenuItem looks up an item's indicator by that key. For example, "im" is
			// the key for nav_messages.
			HashMap<String, String> indicators = new HashMap<String, String>();

			MainMenu menu = MainMenu.getInstance();
			LanguagePages languages = LanguagePages.getInstance();

			int count;
			// Each block runs only when its module is active and the reply contains its key, so a
			// missing key leaves that counter as it was.
			List<String> activeModules = Arrays.asList(Base.getActiveModules());

			if (activeModules.contains("file_uploads") && data.containsKey("newFiles")) {
				count = Utils.toInt(data.get("newFiles"));
				// For example, stored 2 and new 3 shows a toast and stores 3. A second 3 shows
				// nothing. A drop to 1 stores 1 silently, and a later 2 shows a toast again.
				if (count > 0) {
					indicators.put("uploads", Utils.toString(count));
					if (count > ApplicationDating.newFilesCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_files", getString(R.string.new_files)));
						Base.getInstance().trackEvent("Event", "New file received");
					}
					ApplicationDating.newFilesCountForNotify = count;
				} else {
					ApplicationDating.newFilesCountForNotify = 0;
				}
			}

			if (activeModules.contains("friendlist") && data.containsKey("newFriends")) {
				count = Utils.toInt(data.get("newFriends"));
				if (count > 0) {
					indicators.put("friends", Utils.toString(count));
					if (count > ApplicationDating.newFriendsCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_friends", getString(R.string.new_friends)));
						Base.getInstance().trackEvent("Event", "New friend");
					}
					ApplicationDating.newFriendsCountForNotify = count;
				} else {
					ApplicationDating.newFriendsCountForNotify = 0;
				}
			}

			if (activeModules.contains("im") && data.containsKey("newMessages")) {
				count = Utils.toInt(data.get("newMessages"));

				// The message count is also set on the launcher icon, and a count of zero clears
				// that badge.
				if (count > 0) {
					indicators.put("im", Utils.toString(count));
					// Launcher icon badge
					ShortcutBadger.applyCount(ApplicationDating.this.getApplicationContext(), count);
					if (count > ApplicationDating.newMessagesCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_messages", getString(R.string.new_messages)));
						Base.getInstance().trackEvent("Event", "New message");
					}
					ApplicationDating.newMessagesCountForNotify = count;
				} else {
					ApplicationDating.newMessagesCountForNotify = 0;
					ShortcutBadger.removeCount(ApplicationDating.this.getApplicationContext());
				}
			}

			if (activeModules.contains("kisses") && data.containsKey("newKisses")) {
				count = Utils.toInt(data.get("newKisses"));
				if (count > 0) {
					indicators.put("kisses", Utils.toString(count));
					if (count > ApplicationDating.newKissesCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_kisses", getString(R.string.new_kisses)));
						Base.getInstance().trackEvent("Event", "New kiss");
					}
					ApplicationDating.newKissesCountForNotify = count;
				} else {
					ApplicationDating.newKissesCountForNotify = 0;
				}
			}

			if (activeModules.contains("my_guests") && data.containsKey("newGuests")) {
				count = Utils.toInt(data.get("newGuests"));
				if (count > 0) {
					indicators.put("my_guests", Utils.toString(count));
					if (count > ApplicationDating.newGuestsCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_guests", getString(R.string.new_guests)));
						Base.getInstance().trackEvent("Event", "New guest");
					}
					ApplicationDating.newGuestsCountForNotify = count;
				} else {
					ApplicationDating.newGuestsCountForNotify = 0;
				}
			}

			if (activeModules.contains("tickets") && data.containsKey("newTickets")) {
				count = Utils.toInt(data.get("newTickets"));
				if (count > 0) {
					indicators.put("tickets", Utils.toString(count));
					if (count > ApplicationDating.newTicketsCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_tickets", getString(R.string.new_tickets)));
						Base.getInstance().trackEvent("Event", "New ticket");
					}
					ApplicationDating.newTicketsCountForNotify = count;
				} else {
					ApplicationDating.newTicketsCountForNotify = 0;
				}
			}

			// Videochats differ from the other modules: the counter changes on any difference,
			// including a drop to zero, and each change calls DefaultObservable.setChanges. A
			// toast still appears only on an increase.
			if (activeModules.contains("videochat") && data.containsKey("newChats")) {
				count = Utils.toInt(data.get("newChats"));
				if (count > 0) {
					indicators.put("videochats", Utils.toString(count));
				}
				if (count != ApplicationDating.newChatsCountForNotify) {
					if (count > ApplicationDating.newChatsCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_chats", getString(R.string.new_chats)));
						Base.getInstance().trackEvent("Event", "New videochat");
					}
					ApplicationDating.newChatsCountForNotify = count;
					DefaultObservable.getInstance().setChanges();
				}
			}

			if (activeModules.contains("virtual_gifts") && data.containsKey("newGifts")) {
				count = Utils.toInt(data.get("newGifts"));
				if (count > 0) {
					indicators.put("virtual_gifts", Utils.toString(count));
					if (count > ApplicationDating.newGiftsCountForNotify) {
						Notifications.getInstance().toast(languages.get("new_gifts", getString(R.string.new_gifts)));
						Base.getInstance().trackEvent("Event", "New virtual gift");
					}
					ApplicationDating.newGiftsCountForNotify = count;
				} else {
					ApplicationDating.newGiftsCountForNotify = 0;
				}
			}

			// A poll with every count at zero clears all indicators instead of setting an empty
			// map.
			if (indicators.size() > 0) {
				menu.setIndicators(indicators);
			} else {
				menu.clearIndicators();
			}
		}

		public String getName() {
			return "indicators";
		}

		/**
		 * Builds the list of counts to request, using the same module checks as the handler. The
		 * request names use underscores, such as "new_files", while the reply keys are camel case,
		 * such as "newFiles".
		 */
		public Map<String, Object> getData() {

			Map<String, Object> data = new HashMap<String, Object>();

			data.put("module", "mobile");
			data.put("model",  "mobile_model");
			data.put("method", "get_indicators");

			ArrayList<String> indicators = new ArrayList<String>();

			List<String> activeModules = Arrays.asList(Base.getActiveModules());

			if (activeModules.contains("file_uploads")) {
				indicators.add("new_files");
			}
			if (activeModules.contains("friendlist")) {
				indicators.add("new_friends");
			}
			if (activeModules.contains("im")) {
				indicators.add("new_messages");
			}
			if (activeModules.contains("kisses")) {
				indicators.add("new_kisses");
			}
			if (activeModules.contains("tickets")) {
				indicators.add("new_tickets");
			}
			if (activeModules.contains("my_guests")) {
				indicators.add("new_guests");
			}
			if (activeModules.contains("videochat")) {
				indicators.add("new_chats");
			}
			if (activeModules.contains("virtual_gifts")) {
				indicators.add("new_gifts");
			}

			data.put("indicators", indicators.toArray(new String[0]));

			return data;
		}
	}

	/**
	 * Casts Base.mInstance, so the cast holds only when the running application object is this
	 * class.
	 */
	public static ApplicationDating getInstance() {
		return (ApplicationDating)Base.mInstance;
	}

	public Tracker get(AnalyticsTrackers.Target trackerId) {
		return AnalyticsTrackers.getInstance().get(trackerId);
	}

	/**
	 * Looks up the translated title with the item's current title as the fallback. Ids missing
	 * from the map keep their title.
	 */
	private String getMainMenuTitle(MenuItem item) {
		Integer id = item.getItemId();
		if (mainMenuOptions.containsKey(id)) {
			return LanguagePages.getInstance().get(
				mainMenuOptions.get(id),
				item.getTitle().toString()
			);
		} else {
			return item.getTitle().toString();
		}
	}

	private String getSettingsMenuTitle(MenuItem item) {
		Integer id = item.getItemId();
		if (settingsMenuOptions.containsKey(id)) {
			return LanguagePages.getInstance().get(
				settingsMenuOptions.get(id),
				item.getTitle().toString()
			);
		} else {
			return item.getTitle().toString();
		}
	}

	/**
	 * Sets the translated title, makes the item checkable and attaches a RelativeLayout whose only
	 * child is an invisible TextView. refreshMainMenuItem reads that child at index 0, so the
	 * layout must stay in this shape.
	 */
	private void buildMenuItems(MenuItem item, Context context, RelativeLayout.LayoutParams params) {
		item.setTitle(getMainMenuTitle(item));
		item.setCheckable(true);
		// Action view holding the hidden counter badge of the item
		RelativeLayout layout = new RelativeLayout(this);
		TextView nav_counter = new TextView(context);
		nav_counter.setLayoutParams(params);
		nav_counter.setBackgroundColor(ContextCompat.getColor(context, R.color.background_main));
		nav_counter.setGravity(Gravity.CENTER_VERTICAL);
		nav_counter.setPadding(8, 8, 8, 8);
		nav_counter.setVisibility(View.INVISIBLE);
		layout.addView(nav_counter);
		MenuItemCompat.setActionView(item, layout);
	}

	/**
	 * Rebuilds the whole drawer. Home comes first, then module items at the top level, then the
	 * Activities and Account submenus, and finally every item at every depth is decorated and
	 * filled with the current indicators.
	 */
	@Override
	public void buildMainMenu(final Menu menu, MenuInflater inflater) {
		menu.clear();

		List<String> activeModules = Arrays.asList(Base.getActiveModules());

		// Home
		inflater.inflate(R.menu.main_menu_home, menu);

		// Friends
		if (activeModules.contains("friendlist")) {
			// Each module adds its own items through a static buildMenu(String, Menu,
			// MenuInflater) found by reflection and called with a null receiver. Any reflection
			// failure goes to Base.reportCrash, and the rest of the menu still builds without that
			// item.
			try {
				Class
					.forName(getPackageName() + ".modules.friendlist.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_friends", menu, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No friendlist module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No friendlist buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No friendlist module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No friendlist module target", e);
			}
		}

		// Favourites
		if (activeModules.contains("favourites")) {
			try {
				Class
					.forName(getPackageName() + ".modules.favourites.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_favourites", menu, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No favourites module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No favourites buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No favourites module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No favourites module target", e);
			}
		}
		
		// Nearest
		if (activeModules.contains("nearest_users")) {
			try {
				// Nearest users, uploads and tickets all go through the users Module and differ
				// only in the key passed.
				Class
					.forName(getPackageName() + ".modules.users.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "nearest_users", menu, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No users module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No users buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No users module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No users module target", e);
			}
		}

		// My guests
		if (activeModules.contains("my_guests")) {
			try {
				Class
					.forName(getPackageName() + ".modules.my_guests.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_my_guests", menu, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No my_guests module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No my_guests buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No my_guests module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No my_guests module target", e);
			}
		}

		// Blacklist
		if (activeModules.contains("blacklist")) {
			try {
				Class
					.forName(getPackageName() + ".modules.blacklist.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_blacklist", menu, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No blacklist module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No blacklist buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No blacklist module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No blacklist module target", e);
			}
		}

		// Activities
		SubMenu activities = menu.addSubMenu("Activities");

		// Likes
		if (activeModules.contains("like_me")) {
			try {
				Class
					.forName(getPackageName() + ".modules.like_me.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_like_me", activities, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No like_me module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No like_me buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No like_me module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No like_me module target", e);
			}
		}

		// Kisses
		if (activeModules.contains("kisses")) {
			try {
				Class
					.forName(getPackageName() + ".modules.kisses.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_kisses", activities, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No kisses module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No kisses buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No kisses module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No kisses module target", e);
			}
		}

		// Virtual gifts
		if (activeModules.contains("virtual_gifts")) {
			try {
				Class
					.forName(getPackageName() + ".modules.virtual_gifts.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_virtual_gifts", activities, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No virtual_gifts module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No virtual_gifts buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No virtual_gifts module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No virtual_gifts module target", e);
			}
		}

		// Messenger
		if (activeModules.contains("im")) {
			try {
				Class
					.forName(getPackageName() + ".modules.im.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_messages", activities, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No im module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No im buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No im module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No im module target", e);
			}
		}
		
		// Videochats
		if (activeModules.contains("videochat")) {
			try {
				Class
					.forName(getPackageName() + ".modules.videochat.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_videochat", activities, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No videochat module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No videochat buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No videochat module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No videochat module target", e);
			}
		}
		
		// Uploads
		if (activeModules.contains("file_uploads")) {
			try {
				Class
					.forName(getPackageName() + ".modules.users.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_uploads", activities, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No users module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No users buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No users module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No users module target", e);
			}
		}

		// Account
		SubMenu account = menu.addSubMenu("Account");

		// Tickets
		if (activeModules.contains("tickets")) {
			try {
				Class
					.forName(getPackageName() + ".modules.users.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_tickets", account, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No users module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No users buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No users module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No users module target", e);
			}
		}

		// Payments
		if (activeModules.contains("users_payments")) {
			try {
				Class
					.forName(getPackageName() + ".modules.users_payments.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_account", account, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No users_payments module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No users_payments buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No users_payments module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No users_payments module target", e);
			}

			// users_payments adds its two items in two separate calls, so a failure in the first
			// does not stop the second.
			try {
				Class
					.forName(getPackageName() + ".modules.users_payments.models.Module")
					.getDeclaredMethod("buildMenu", String.class, Menu.class, MenuInflater.class)
					.invoke(null, "main_menu_services", account, inflater);
			} catch (ClassNotFoundException e) {
				Base.reportCrash("No users_payments module", e);
			} catch (NoSuchMethodException e) {
				Base.reportCrash("No users_payments buildMenu", e);
			} catch (IllegalAccessException e) {
				Base.reportCrash("No users_payments module access", e);
			} catch (InvocationTargetException e) {
				Base.reportCrash("No users_payments module target", e);
			}
		}

		// Settings
		inflater.inflate(R.menu.main_menu_settings, account);

		// A single params object centres every counter vertically inside its action view.
		Context context = Base.getInstance().getApplicationContext();
		RelativeLayout.LayoutParams nav_counter_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		nav_counter_params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Covers the top level only; buildMainSubmenu recurses into the submenus.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			buildMenuItems(item, context, nav_counter_params);
			buildMainSubmenu(item, context, nav_counter_params);
		}
		// Fills the new counters straight away from the indicators MainMenu already holds.
		refreshMainMenu(menu);
	}

	/**
	 * Decorates every item under parentItem at any depth. Items without a submenu return at once.
	 */
	public void buildMainSubmenu(MenuItem parentItem, Context context, RelativeLayout.LayoutParams nav_counter_params) {
		SubMenu menu = parentItem.getSubMenu();
		if (menu == null) {
			return;
		}
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			buildMenuItems(item, context, nav_counter_params);
			buildMainSubmenu(item, context, nav_counter_params);
		}
	}

	/**
	 * Registers a chat user through a blocking HTTPS POST with a JSON body, so the calling thread
	 * waits until the reply is read or a timeout expires. Any exception returns false, and only
	 * status 200 returns true.
	 */
	public boolean beldetroCreateUser(int uid, String name, String avatar, String link, String role) {

		int responseCode = 0;
		String responseMessage = "";

		try {

			URL url = new URL(String.format("https://api-%s.beldetro.io/v2.0/users", "us"));


			HttpsURLConnection connection =
				(HttpsURLConnection) url.openConnection();
			// Allows up to 15 s to connect and 10 s for each read.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("appid", beldetroAppId);
			connection.setRequestProperty("apikey", apiKey);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");

			JSONObject jsonParam = new JSONObject();
			jsonParam.put("uid",    uid);
			jsonParam.put("name",   name);
			jsonParam.put("avatar", avatar);
			jsonParam.put("url",    link);
			jsonParam.put("role",   role);

			// Closing the writer finishes the request body before getResponseCode sends the
			// request and reads the status.
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
			writer.write(jsonParam.toString());
			writer.flush();
			writer.close();
			os.close();	

			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();

			String responseData = new String();
			String line;

			InputStream responseStream;
			// HttpURLConnection throws from getInputStream on error statuses, so a 4xx body is
			// read from getErrorStream. A 5xx status still goes to getInputStream, which throws,
			// and the method returns false.
			if (responseCode >= 400 && responseCode <= 499) {
				responseStream = connection.getErrorStream();
			} else {
				responseStream = connection.getInputStream();
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));

			// The body is read in full before disconnecting. Only the status code decides the
			// result.
			while ((line = br.readLine()) != null) {
				responseData += line;
			}
			br.close();
			connection.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Any other success code, such as 201, also returns false.
		return (responseCode == 200);
	}

	/**
	 * Asks BeldeTro for the user whose id is the decimal string of id, and reports the outcome to
	 * listener.
	 */
	public void beldetroGetUser(int id, BeldeTro.CallbackListener listener) {
		BeldeTro.getUser(
			Utils.toString(id),
			listener
		);
	}

	/**
	 * Initialises BeldeTro for the "us" region with presence for all users. On success it sets
	 * beldetroInited and goes straight on to beldetroLogin. An error leaves the flag false, so
	 * every later login call does nothing.
	 */
	public void beldetroInit() {
		String region = "us";
		AppSettings appSettings=new AppSettings.AppSettingsBuilder().subscribePresenceForAllUsers().setRegion(region).build();
		BeldeTro.init(getApplicationContext(),beldetroAppId,appSettings, new BeldeTro.CallbackListener<String>() {
			@Override
			public void onSuccess(String successMessage) {
				beldetroInited = true;
				beldetroLogin();
			}

			@Override
			public void onError(BeldeTroException e) {
			}
		});
	}

	
	/**
	 * Opens the chat screen only after a successful login. The activity is used only to build the
	 * intent.
	 */
	public void beldetroLaunch(Activity activity){
		if (!beldeTroLogged) {
			return;
		}
		Log.d("DATINGPRO", "beldetro1");
		Intent i = new Intent(activity, BeldeTroActivity.class);
		startActivity(i);
	}

	/**
	 * Opens the chat screen with EXTRA_UID set to userId. It does not check beldeTroLogged, so
	 * callers must check it first.
	 */
	public void beldetroLaunchUser(Activity activity, int userId){
		Log.d("DATINGPRO", "beldetro2");
		Intent i = new Intent(activity, BeldeTroActivity.class);
		i.putExtra(BeldeTroActivity.EXTRA_UID, Utils.toString(userId));
		startActivity(i);
	}

	/**
	 * Links the signed-in user to the chat service once. For example, the first call for user 42
	 * creates and logs in user 42, and a second call for 42 returns early. An id of 0 also returns
	 * early and stores 0.
	 */
	public void beldetroLogin() {
		if (!beldetroInited) {
			return;
		}

		Log.d("DATINGPRO", "beldetro login 1");
		User user = AuthUser.getInstance().load();
		int id = user.getId();
		if (id == 0 || beldetroUserId == id) {
			beldetroUserId = id;
			return;
		}
		beldetroUserId = id;
		String name = user.getName();
		String avatar = user.getUserLogoUrl();
		String link = getString(R.string.site_url) + "users/view/" + id;
		String role = user.getUserType().getCode();
		// The login attempt follows whatever the create call returns.
		beldetroCreateUser(id, name, avatar, link, role);
		beldetroLoginUser();
	}

	/**
	 * Does nothing until beldetroUserId is positive. The login callbacks set or clear
	 * beldeTroLogged.
	 */
	public void beldetroLoginUser() {
		if (beldetroUserId <= 0) {
			return;
		}
		BeldeTro.login(Utils.toString(beldetroUserId), apiKey, new BeldeTro.CallbackListener<com.beldetro.pro.models.User>() {
			@Override
			public void onSuccess(com.beldetro.pro.models.User user) {
				Log.d("DATINGPRO", "beldetro login 1");
				beldeTroLogged = true;
			}

			@Override
			public void onError(BeldeTroException e) {
				Log.d("DATINGPRO", "beldetro login " + e.getMessage());
				beldeTroLogged = false;
			}
		});
	}

	/**
	 * A successful logout clears both the flag and beldetroUserId, so the next beldetroLogin
	 * creates and logs in the user again.
	 */
	public void beldetroLogout() {
		if (!beldeTroLogged) {
			return;
		}
		BeldeTro.logout(new BeldeTro.CallbackListener<String>() {
			public void onSuccess(String successMessage) {
				beldeTroLogged = false;
				beldetroUserId = 0;
			}

			public void onError(BeldeTroException e) {
			}
		});
	}

	@Override
	public String getApplicationPackageName() {
		return getPackageName();
	}

	@Override
	public String[] getDependencies() {
		return dependencies;
	}

	/**
	 * Points the stub at the slider layout before inflating it. A ViewStub can be inflated only
	 * once, so each stub serves one slider.
	 */
	@Override
	public Slider getMediaSlider(int viewId, String items, ViewStub viewStub) {
		viewStub.setLayoutResource(R.layout.content_slider);
		return new MediaSlider(viewId, items, viewStub.inflate());
	}

	@Override
	public int getUserId() {
		return AuthUser.getInstance().getId();
	}

	/**
	 * Runs init with a handler that ignores the result.
	 */
	public void init() {
		init(new MobileResponseHandler() {
			@Override
			public void onSuccess() {
			}
		});
	}

	/**
	 * Forwards failure and finish to the caller. On success it registers both polled requests,
	 * then starts the backend for a logged-in user, or stops it and clears the stored user
	 * otherwise, and calls the caller's onSuccess last.
	 */
	@Override
	public void init(final MobileResponseHandler handler) {
		new MobileApiClient().init(new MobileResponseHandler() {
			@Override
			public void onFailure(String[] errors) {
				handler.onFailure(errors);
			}

			@Override
			public void onFinish() {
				handler.onFinish();
			}

			@Override
			public void onSuccess(Map<String, Object> data) {
				BackendManager.addRequest(new IndicatorsRequest());
				BackendManager.addRequest(new AccountRequest());
				if (Settings.isUserLogin()) {
					BackendManager.getInstance().start();
				} else {
					BackendManager.getInstance().stop();
					AuthUser.getInstance().clear();
					Settings.getInstance().clearUserData();
				}
				handler.onSuccess();
			}
		});
	}

	/**
	 * Ends only the chat session.
	 */
	@Override
	public void logout() {
		beldetroLogout();
	}

	/**
	 * The API URL and sign-in ids are set before the backend service starts and before init runs.
	 * beldetroInit finishes asynchronously.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		setApiUrl(getString(R.string.api_url));
		setFacebookAppId(getString(R.string.facebook_app_id));
		setGoogleAppId(getString(R.string.google_client_id));
		setFirebaseSignId(getString(R.string.firebase_auth_id));
		setApplicationName(getString(R.string.application_name));

		startService(new Intent(this, BackendService.class));

		beldetroInit();

		// Every module the app knows: on a first start the server's modules arrive with init, after this
		List<String> activeModules = Arrays.asList(getDependencies());
		// Module item ids are looked up by name with getIdentifier, which returns 0 when no such
		// id exists.
		mainMenuOptions.put(R.id.nav_home, "find_people");
		if (activeModules.contains("users")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_search",       "id", getPackageName().toString()), "search");
		}
		if (activeModules.contains("like_me")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_like_me",      "id", getPackageName().toString()), "menu_like_me");
		}
		if (activeModules.contains("kisses")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_kisses",        "id", getPackageName().toString()), "kisses");
		}
		if (activeModules.contains("virtual_gifts")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_virtual_gifts", "id", getPackageName().toString()), "virtual_gifts");
		}
		if (activeModules.contains("users")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_profile",       "id", getPackageName().toString()), "page_my_profile");
		}
		if (activeModules.contains("im")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_messages",      "id", getPackageName().toString()), "im");
		}
		if (activeModules.contains("friendlist")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_friends",       "id", getPackageName().toString()), "friends");
		}
		if (activeModules.contains("favourites")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_favourites",   "id", getPackageName().toString()), "favourites");
		}
		if (activeModules.contains("users_payments")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_account",       "id", getPackageName().toString()), "page_account");
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_services",      "id", getPackageName().toString()), "services");
		}
		mainMenuOptions.put(R.id.nav_settings, "settings");
		if (activeModules.contains("nearest_users")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_nearest_users", "id", getPackageName().toString()), "title_nearest_users");
		}
		if (activeModules.contains("my_guests")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_my_guests", "id", getPackageName().toString()), "my_guests");
		}
		if (activeModules.contains("file_uploads")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_uploads", "id", getPackageName().toString()), "uploads");
		}
		if (activeModules.contains("videochat")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_videochats", "id", getPackageName().toString()), "videochats");
		}
		if (activeModules.contains("blacklist")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_blacklist", "id", getPackageName().toString()), "blacklist");
		}
		if (activeModules.contains("tickets")) {
			mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_tickets", "id", getPackageName().toString()), "tickets");
		}

		// Change email, change password and logout titles are translated only when the users
		// module is listed, while the language item is always translated.
		if (activeModules.contains("users")) {
			settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_change_email", "id", getPackageName().toString()), "btn_change_email");
			settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_change_password", "id", getPackageName().toString()), "btn_change_password");
		}
		settingsMenuOptions.put(R.id.action_select_language, "btn_change_lang");
		if (activeModules.contains("users")) {
			settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_logout", "id", getPackageName().toString()), "btn_logout");
		}

		init();

		AnalyticsTrackers.initialize(getApplicationContext());
	}

	/**
	 * Starts the screen for the chosen drawer item. The first matching branch wins, and the module
	 * ids are looked up by name on every call.
	 */
	@Override
	public void onNavigationItemSelected(MenuItem item, Activity activity) {
		List<String> activeModules = Arrays.asList(Base.getActiveModules());
		int id = item.getItemId();
		if (id == R.id.nav_home) {
			Base.getInstance().startApplicationActivity("MainActivity");
		} else if (activeModules.contains("users") && getApplicationContext().getResources().getIdentifier("nav_search", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("users", "SearchActivity");
		} else if (activeModules.contains("nearest_users") && getApplicationContext().getResources().getIdentifier("nav_nearest_users", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("users", "NearestUsersActivity");
		} else if (activeModules.contains("like_me") && getApplicationContext().getResources().getIdentifier("nav_like_me", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
		} else if (activeModules.contains("kisses") && getApplicationContext().getResources().getIdentifier("nav_kisses", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("kisses", "KissesActivity");
		} else if (activeModules.contains("my_guests") && getApplicationContext().getResources().getIdentifier("nav_my_guests", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("my_guests", "MyGuestsActivity");
		} else if (activeModules.contains("file_uploads") && getApplicationContext().getResources().getIdentifier("nav_uploads", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("users", "UploadsActivity");
		} else if (activeModules.contains("virtual_gifts") && getApplicationContext().getResources().getIdentifier("nav_virtual_gifts", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("virtual_gifts", "VirtualGiftsActivity");
		} else if (activeModules.contains("users") && getApplicationContext().getResources().getIdentifier("nav_profile", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("users", "MyProfileActivity");
		} else if (getApplicationContext().getResources().getIdentifier("nav_messages", "id", getPackageName().toString()) == id) {
			if (activity != null) {
				beldetroLaunch(activity);
			}
		} else if (activeModules.contains("videochat") && getApplicationContext().getResources().getIdentifier("nav_videochats", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("videochat", "VideoChatsListActivity");
		} else if (activeModules.contains("friendlist") && getApplicationContext().getResources().getIdentifier("nav_friends", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("friendlist", "FriendsActivity");
		} else if (activeModules.contains("favourites") && getApplicationContext().getResources().getIdentifier("nav_favourites", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("favourites", "FavouritesActivity");
		} else if (activeModules.contains("tickets") && getApplicationContext().getResources().getIdentifier("nav_tickets", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("users", "TicketsActivity");
		} else if (activeModules.contains("users_payments") && getApplicationContext().getResources().getIdentifier("nav_account", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("users_payments", "AccountActivity");
		} else if (activeModules.contains("users_payments") && getApplicationContext().getResources().getIdentifier("nav_services", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
		} else if (activeModules.contains("blacklist") && getApplicationContext().getResources().getIdentifier("nav_blacklist", "id", getPackageName().toString()) == id) {
			Base.getInstance().startModuleActivity("blacklist", "BlacklistActivity");
		} else if (id == R.id.nav_settings) {
			History.getInstance().clear();
			Base.getInstance().startApplicationActivity("SettingsActivity");
		}
	}

	/**
	 * Returns true when the id opened a screen and false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(int id) {

		// Compares with the app's own R.id.home.
		if (id == R.id.home) {

			Base.getInstance().startApplicationActivity("MainActivity");
			return true;
		}
		if (id == R.id.action_change_email) {
			Base.getInstance().startModuleActivity("users", "ChangeEmailActivity");
			return true;
		}
		if (id == R.id.action_change_password) {
			Base.getInstance().startModuleActivity("users", "ChangePasswordActivity");
			return true;
		}
		if (id == R.id.action_select_language) {
			Base.getInstance().startApplicationActivity("LanguageActivity");
			return true;
		}
		if (id == R.id.action_logout) {
			Base.getInstance().startModuleActivity("users", "LogoutActivity");
			return true;
		}

		return false;
	}

	/**
	 * Updates titles and counters across the whole menu tree without rebuilding it.
	 */
	@Override
	public void refreshMainMenu(Menu menu) {
		MainMenu mainMenu = MainMenu.getInstance();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			refreshMainMenuItem(mainMenu, item);
			refreshMainSubmenu(item, mainMenu);
		}
	}

	/**
	 * Needs the action view from buildMenuItems. For example, with indicators {"im":"3"},
	 * nav_messages maps to "im" and shows a visible "3". An empty indicator string hides the
	 * counter, and getIndicator is expected to return a string, never null.
	 */
	public void refreshMainMenuItem(MainMenu mainMenu, MenuItem item) {
		item.setTitle(getMainMenuTitle(item));
		Integer id = item.getItemId();
		RelativeLayout rl = (RelativeLayout) MenuItemCompat.getActionView(item);
		TextView nav_counter = (TextView) rl.getChildAt(0);
		if (mainMenuOptions.containsKey(id)) {
			String indicator = mainMenu.getIndicator(mainMenuOptions.get(id));
			nav_counter.setText(indicator);
			if (!indicator.isEmpty()) {
				nav_counter.setVisibility(View.VISIBLE);
			} else {
				nav_counter.setVisibility(View.INVISIBLE);
			}
		} else {
			nav_counter.setVisibility(View.INVISIBLE);
		}
	}

	public void refreshMainSubmenu(MenuItem parentItem, MainMenu mainMenu) {
		SubMenu menu = parentItem.getSubMenu();
		if (menu == null) {
			return;
		}
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			refreshMainMenuItem(mainMenu, item);
			refreshMainSubmenu(item, mainMenu);
		}
	}

	/**
	 * Updates titles only, at the top level only.
	 */
	@Override
	public void refreshSettingsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setTitle(getSettingsMenuTitle(item));
		}
	}

	/**
	 * Logs only the message; the exception is not logged.
	 */
	@Override
	public void reportAppCrash(String message, Exception e) {
		Log.e("DATINGAPP", message);
	}

	@Override
	public void reportAppCrash(Exception e) {
		e.printStackTrace();
	}

	@Override
	public void reportAppCrash(String message) {
		Log.e("DATINGAPP", message);
	}

	/**
	 * Loads the large avatar at 200x200 px without using Picasso's memory cache, so each call
	 * reloads it. The dummy logo shows while loading and on error. A load error while offline
	 * opens ConnectActivity.
	 */
	@Override
	public void setUserLogo(ImageView view) {

		RequestCreator requestCreator;
		requestCreator = Picasso.get().load(AuthUser.getInstance().getIcon().getImagePath("big"));
		requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
		requestCreator.placeholder(R.drawable.user_logo_dummy);
		requestCreator.error(R.drawable.user_logo_dummy);
		requestCreator.resize(200, 200);
		requestCreator.into(view, new Callback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(Exception e) {
				if (!Utils.isConnectedToInternet()) {
					Base.getInstance().startBaseActivity("ConnectActivity");
				}
			}
		});
	}

	/**
	 * Opens a conversation with userId once logged in. If the chat service knows the user, the
	 * conversation opens at once. Otherwise the profile is fetched from the API, the chat user is
	 * created from it, and the conversation opens only when that create call returns true.
	 */
	@Override
	public void beldetroLaunch(Activity activity, int userId){
		if (!beldeTroLogged) {
			return;
		}
		beldetroGetUser(
			userId,
			new BeldeTro.CallbackListener<com.beldetro.pro.models.User>() {
				@Override
				public void onSuccess(com.beldetro.pro.models.User user) {
					beldetroLaunchUser(activity, userId);
				}

				@Override
				public void onError(BeldeTroException e) {
					UsersApiClient.getInstance().getUser(
						userId,
						new UsersResponseHandler() {
							@Override
							public void onSuccess(User user) {
								if (beldetroCreateUser(
									userId,
									user.getName(),
									user.getUserLogoUrl(),
									getString(R.string.site_url) + "users/view/" + userId,
									user.getUserType().getCode()
								)) {
									beldetroLaunchUser(activity, userId);
								}
							}
						}
					);
				}
			}
		);
	}
}
