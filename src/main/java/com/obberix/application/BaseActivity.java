/*
 * Abstract base for the app's screens: onCreate builds a shared shell (toolbar, navigation drawer
 * and bottom ad box), then inflates the subclass layout from getActivityLayout into a view stub,
 * so subclasses must call super.onCreate before looking up their own views. Three inner observers
 * subscribe to the Settings, LanguagePages and MainMenu singletons to refresh the drawer header,
 * re-run setLanguages or invalidate the options menu, and onDestroy unsubscribes them.
 * checkUserLogin decides whether the drawer is built or locked and which options menu is inflated.
 * It also handles runtime permissions, snackbar messages, a pulsing progress view, app-indexing
 * calls paired in onStart/onStop, and static date formatting.
 */
package com.obberix.application;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.AdListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.obberix.application.models.History;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.MainMenu;
import com.obberix.application.models.Messages;
import com.obberix.application.models.Settings;
import com.obberix.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

abstract public class BaseActivity extends AppCompatActivity implements
	NavigationView.OnNavigationItemSelectedListener {

	public TextView tvUserName;
	public ImageView userLogo;

	private static final boolean actionBarEnabled = true;

	protected View mContainerView;
	private View mProgressView;

	public Toolbar toolbar;

	/**
	 * When true, onCreate skips setHistory so this screen is not pushed onto History; the flag is
	 * read only once, during onCreate.
	 */
	public boolean noHistory = false;

	/**
	 * Request code matched in onRequestPermissionsResult; results carrying any other code are
	 * passed only to super.
	 */
	private int PERMISSION_REQUEST_CODE = 10;
	/**
	 * Holds the callback given to getPermissions until the result arrives; it is cleared after
	 * every result with this request code, so a later request replaces an earlier pending
	 * callback.
	 */
	private Runnable grantCallback = null;

	/**
	 * Static, so one value is shared by every screen: when true, back removes the last History
	 * entry and finishes instead of calling History.back, and it stays set until something resets
	 * it.
	 */
	public static Boolean needFinishOnBackPressed = false;

	/**
	 * When true, the toolbar shows a back arrow instead of the drawer toggle and the main-menu
	 * counter is kept hidden.
	 */
	private boolean backNavigationEnabled = false;
	/**
	 * Set on the first onResume and never cleared here, so language changes reported before the
	 * first resume are ignored.
	 */
	private boolean viewsAvailable = false;
	private InterstitialAd mInterstitialAd;
	/**
	 * Set by checkUserLogin(true); once set, onResume returns right after tracking and skips the
	 * language refresh, counter and messages.
	 */
	private boolean needRedirect = false;
	/**
	 * Read by the animateProgress loop to decide whether to pulse again.
	 */
	private boolean showProgress = false;
	private NavigationUserLogo navigationUserLogo;
	private ActivityLanguages activityLanguages;
	private ActivityMainMenu activityMainMenu;

	/**
	 * Layout resource inflated into the content stub during onCreate; the stub can be inflated
	 * only once.
	 */
	abstract public int getActivityLayout();

	protected BaseActivity () {}

	/**
	 * Refreshes the drawer header's logo and user name whenever Settings notifies; both views stay
	 * null for guests because the header is built only when logged in, hence the null checks.
	 */
	private class NavigationUserLogo implements Observer {
		BaseActivity activity;
		NavigationUserLogo(BaseActivity activity) {
			this.activity = activity;
			Settings.getInstance().addObserver(this);
		}

		@Override
		public void update(Observable obs, Object arg) {
			if (userLogo != null)
				Base.getInstance().setUserLogo(userLogo);
			if (activity.tvUserName != null)
				activity.tvUserName.setText(Settings.getInstance().userName);
		}
	}

	/**
	 * Invalidates the options menu when MainMenu changes, which re-runs onPrepareOptionsMenu and
	 * so refreshes the drawer menu and the counter.
	 */
	public class ActivityMainMenu implements Observer {

		ActivityMainMenu() {
			MainMenu.getInstance().addObserver(this);
		}

		@Override
		public void update(Observable obs, Object arg) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Subclasses return the drawer item id to mark as checked; onPrepareOptionsMenu ignores zero
	 * or negative values.
	 */
	protected int getActiveMenuItemId() {
		return 0;
	}

	public void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from.
		if (view == null) {
			return;
		}
		try {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception ex) {
			Base.reportCrash(ex);
		}
	}

	public boolean isBackNavigation() {
		return backNavigationEnabled;
	}

	@Override
	public void onBackPressed() {

		// An open drawer is closed first, so back never leaves the screen while the drawer is
		// showing.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			if (needFinishOnBackPressed) {
				History.getInstance().removeLastActivityFromHistory();
				finish();
			} else {
				History.getInstance().back(this);
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// API 21 and later use activity_base; older devices use the kitkat variant of the shell.
		if (Build.VERSION.SDK_INT >= 21) {
			setContentView(R.layout.activity_base);
		} else {
			setContentView(R.layout.activity_base_kitkat);
		}

		// Makes this the current activity in Base, which the Base calls below (user logo, menus,
		// starting screens) rely on.
		Base.getInstance().setActivity(this);

		navigationUserLogo = new NavigationUserLogo(this);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setTitleTextColor(getResources().getColor(R.color.text_contrast));
		toolbar.setSubtitleTextColor(getResources().getColor(R.color.text_contrast));

		// Drawer Layout
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// The base isBackNavigation returns this same field, still false here, so back navigation
		// is enabled only by a subclass overriding isBackNavigation.
		backNavigationEnabled = isBackNavigation();
		if (!isActionBar())
			toolbar.setVisibility(View.GONE);

		// Guests get no drawer content and no redirect; the false argument keeps this check from
		// starting StartActivity.
		if (checkUserLogin(false)) {

			// With back navigation no toolbar is passed to the toggle, which leaves the toolbar's
			// navigation icon for the back arrow set further down.
			androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
				this, drawer, (backNavigationEnabled ? null : toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

				@Override
				public void onDrawerClosed(View drawerView) {
					// Re-running onPrepareOptionsMenu on close and open keeps the drawer menu,
					// counter and settings menu current.
					invalidateOptionsMenu();
				}

				public void onDrawerOpened(View drawerView) {
					invalidateOptionsMenu();
				}
			};
			drawer.addDrawerListener(toggle);
			toggle.syncState();

			// drawer items
			NavigationView navigationView = findViewById(R.id.nav_view);

			// navigation header

			View header = navigationView.inflateHeaderView(R.layout.left_nav_header);

			// Tapping the header logo opens the profile screen of the users module through Base.
			userLogo = header.findViewById(R.id.imageUserLogo);
			Base.getInstance().setUserLogo(userLogo);
			userLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle params = new Bundle();
					Base.getInstance().startModuleActivity("users", "MyProfileActivity", params);
				}
			});
			tvUserName = header.findViewById(R.id.tvUserName);

			tvUserName.setText(Settings.getInstance().userName);

			// navigation menu

			int[][] states = new int[][] {
				new int[] { -android.R.attr.state_enabled}, // disabled
				new int[] { android.R.attr.state_checked}, // checked
				new int[] { android.R.attr.state_selected}, // selected
				new int[] { android.R.attr.state_enabled} // enabled
			};

			// ColorStateList uses the first state row that matches, so order matters: an enabled,
			// selected but unchecked item skips rows one and two and gets text_selected, while a
			// checked one stops at row two with text_contrast.
			int[] colors = new int[] {
				androidx.core.content.ContextCompat.getColor(this, R.color.text_main),
				androidx.core.content.ContextCompat.getColor(this, R.color.text_contrast),
				androidx.core.content.ContextCompat.getColor(this, R.color.text_selected),
				androidx.core.content.ContextCompat.getColor(this, R.color.text_contrast)
			};

			ColorStateList myList = new ColorStateList(states, colors);
			navigationView.setItemTextColor(myList);
			navigationView.setItemIconTintList(myList);

			// Checked items get a solid background_main fill; the state_empty entry gives a
			// transparent background.
			StateListDrawable drawable = new StateListDrawable();
			drawable
				.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(androidx.core.content.ContextCompat.getColor(this, R.color.background_main)));
			drawable.addState(new int[]{android.R.attr.state_empty}, new ColorDrawable(Color.TRANSPARENT));
			navigationView.setItemBackground(drawable);

			navigationView.setNavigationItemSelectedListener(this);

			// Base fills the drawer menu; onPrepareOptionsMenu later refreshes the same menu.
			Base.getInstance().buildMainMenu(navigationView.getMenu(), getMenuInflater());

		} else {
			// Guests cannot swipe the drawer open.
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		if (backNavigationEnabled) {
			toolbar.setNavigationIcon(R.drawable.ic_back);
			// The back arrow goes through onBackPressed so the drawer and History rules apply to
			// it as well.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		if (!noHistory)
			setHistory();

		((TextView) findViewById(R.id.main_menu_indicator)).setVisibility(View.GONE);

		// content stub
		ViewStub stub = findViewById(R.id.stub);
		// The subclass layout is inflated here, after the shell, and the container and progress
		// views are looked up only afterwards so views from that layout are found too.
		stub.setLayoutResource(getActivityLayout());
		stub.inflate();

		mContainerView = findViewById(R.id.container);
		mProgressView = findViewById(R.id.progress);

		// Shows the content; the pulse started by this call runs one round and stops because
		// showProgress is false.
		showProgress(false);

		// ad mob init
		initAdMob();

		// Language changes call setLanguages(true) only after the first onResume.
		activityLanguages = new ActivityLanguages(new OnLanguageChangeListener() {
			@Override
			public void OnChange() {
				if (viewsAvailable)
					setLanguages(true);
			}
		});

		activityMainMenu = new ActivityMainMenu();
	}

	/**
	 * Ads load only when they are not hidden, the AdMob app id is non-empty and the banner list
	 * has entries; if initialization throws, no ads are shown.
	 */
	private void initAdMob() {

		Settings settings = Settings.getInstance();
		if (!settings.isHideAds()) {

			String appId = settings.getAdMobAppId();
			if (!appId.isEmpty()) {

				ArrayList<Map<String, String>> adMobBanners = settings.getAdMobBanners();
				if (!adMobBanners.isEmpty()) {

					try {
						MobileAds.initialize(this, appId);
					} catch (Exception ex) {
						return;
					}

					LinearLayout bottomLayout = findViewById(R.id.user_bottom_box);

					// The shuffle makes both the banner and the interstitial pick random among the
					// valid entries.
					Collections.shuffle(adMobBanners);

					// banners
					for (Map<String, String> banner : adMobBanners) {
						// An entry needs type "banner" and a non-empty code; the first one that
						// qualifies is added to the bottom box.
						if (!banner.containsKey("type") || !Utils.toString(banner.get("type")).equals("banner"))
							continue;
						if (!banner.containsKey("code"))
							continue;
						String adCode = Utils.toString(banner.get("code"));
						if (adCode.isEmpty())
							continue;

						// We show only one banner
						AdView adView = new AdView(this);
						adView.setAdSize(AdSize.SMART_BANNER);
						adView.setAdUnitId(adCode);
						com.google.android.gms.ads.AdRequest dRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
						adView.loadAd(dRequest);
						bottomLayout.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						break;
					}

					// interstitials
					int interstitialCount = settings.getInterstitialCount();

					for (Map<String, String> banner : adMobBanners) {
						if (!banner.containsKey("type") || !Utils.toString(banner.get("type")).equals("interstitial"))
							continue;
						if (!banner.containsKey("code"))
							continue;
						String adCode = Utils.toString(banner.get("code"));
						if (adCode.isEmpty())
							continue;

						// The "views" counter in the "admob" preferences rises once per screen
						// creation that finds a valid interstitial entry; one is requested only
						// when the count is a multiple of interstitialCount, e.g. with 3 on the
						// third, sixth and ninth views.
						SharedPreferences preferences = getSharedPreferences("admob", Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = preferences.edit();
						int viewCount = preferences.getInt("views", 0) + 1;
						ed.putInt("views", viewCount);
						ed.apply();

						if (viewCount % interstitialCount == 0) {

							// We show only one interstitial
							mInterstitialAd = new InterstitialAd(this);
							mInterstitialAd.setAdUnitId(adCode);
							com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();
							mInterstitialAd.loadAd(request);

							// The interstitial is shown as soon as it finishes loading; the
							// remaining callbacks do nothing.
							mInterstitialAd.setAdListener(new AdListener() {
								@Override
								public void onAdLoaded() {
									if (mInterstitialAd.isLoaded())
										mInterstitialAd.show();
								}

								@Override
								public void onAdFailedToLoad(int errorCode) {
								}

								@Override
								public void onAdOpened() {
								}


								@Override
								public void onAdLeftApplication() {
								}

								@Override
								public void onAdClosed() {
								}
							});
						}

						// Only the first valid interstitial entry is used, so the counter rises at
						// most once per creation.
						break;
					}

				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		((TextView) findViewById(R.id.main_menu_indicator)).setVisibility(View.GONE);

		// Inflate the menu; this adds items to the action bar if it is present.
		int menuId = R.menu.settings_menu_guest;
		// Logged-in users get settings_menu_user, guests settings_menu_guest.
		if (checkUserLogin(false)) {
			menuId = R.menu.settings_menu_user;
		}
		getMenuInflater().inflate(menuId, menu);
		return true;
	}

	@Override
	public void onDestroy () {

		// Unsubscribing stops the singletons from holding and notifying this activity once it is
		// destroyed.
		Settings.getInstance().deleteObserver(navigationUserLogo);
		LanguagePages.getInstance().deleteObserver(activityLanguages);
		MainMenu.getInstance().deleteObserver(activityMainMenu);
		super.onDestroy();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		Base base = Base.getInstance();
		base.onNavigationItemSelected(item, this);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Base base = Base.getInstance();
		// Base handles the item first; only items it rejects reach the default handling.
		if (base.onOptionsItemSelected(item.getItemId()))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Refresh main menu
		if (checkUserLogin(false)) {

			NavigationView navigationView = findViewById(R.id.nav_view);
			Base base = Base.getInstance();
			base.refreshMainMenu(navigationView.getMenu());

			TextView indicator = findViewById(R.id.main_menu_indicator);
			indicator.setVisibility(View.GONE);
			// The counter shows the MainMenu count only when it is above zero and the screen is
			// not in back-navigation mode.
			if (!backNavigationEnabled) {
				int mainMenuCount = MainMenu.getInstance().getCount();
				if (mainMenuCount > 0) {
					indicator.setText(Utils.toString(mainMenuCount));
					indicator.setVisibility(View.VISIBLE);
				}
			}

			int activeMenuItemId = getActiveMenuItemId();
			if (activeMenuItemId > 0)
				navigationView.setCheckedItem(activeMenuItemId);
		}

		Base.getInstance().refreshSettingsMenu(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
																				 String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_REQUEST_CODE) {

			// An empty result, as when the request is cancelled, counts as denied, as does any
			// entry other than 0, the granted value.
			boolean denied = grantResults.length == 0;
			for (int res : grantResults) {
				if (res != 0)
					denied = true;
			}

			if (denied) {
				// The denial text is queued in Messages and shown on whichever screen resumes
				// next, since this one backs out.
				Messages.getInstance().add("Can't get access to this function! No permissions granted");
				onBackPressed();
			} else {
				showMessage("Permissions granted! Please try again.");
				if (grantCallback != null)
					grantCallback.run();
			}
			grantCallback = null;
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Re-registers with Base because another screen may have taken over while this one was
		// paused.
		Base.getInstance().setActivity(this);

		Base.getInstance().trackActivity("Activity~" + getClass().getCanonicalName());
		viewsAvailable = true;

		if (needRedirect)
			return;

		setLanguages();

		// refresh main menu

		TextView indicator = findViewById(R.id.main_menu_indicator);
		indicator.setVisibility(View.GONE);
		if (!backNavigationEnabled) {
			if (checkUserLogin(false)) {
				int mainMenuCount = MainMenu.getInstance().getCount();
				if (mainMenuCount > 0) {
					indicator.setText(Utils.toString(mainMenuCount));
					indicator.setVisibility(View.VISIBLE);
				}
			}
		}

		// Pending messages are joined into a single snackbar.
		String [] messages = Messages.getInstance().get();
		if (messages.length > 0)
			showMessages(messages);
	}

	/**
	 * Builds an app-indexing view action titled from the framework action bar, or "Page" when
	 * getActionBar returns null, with an android-app URL for this package.
	 */
	public com.google.firebase.appindexing.Action getAction() {
		ActionBar actionBar = getActionBar();
		String title = actionBar != null ? actionBar.getTitle().toString() : "Page";
		String url = "android-app://" + Base.getInstance().getApplicationPackageName() + "/http/";
		return com.google.firebase.appindexing.builders.Actions.newView(title, Uri.parse(url).toString());
	}

	@Override
	public void onStart() {

		super.onStart();

		// Indexes the page and starts the view action; onStop ends it with a fresh getAction.
		com.google.firebase.appindexing.FirebaseAppIndex.getInstance().update(getIndexable());
		FirebaseUserActions.getInstance().start(getAction());
	}

	public com.google.firebase.appindexing.Indexable getIndexable() {
		ActionBar actionBar = getActionBar();
		String title = actionBar != null ? actionBar.getTitle().toString() : "Page";
		com.google.firebase.appindexing.builders.IndexableBuilder<com.google.firebase.appindexing.Indexable.Builder> builder = new com.google.firebase.appindexing.Indexable.Builder();
		builder.setName(title);
		builder.setUrl(getString(R.string.site_url));
		return ((com.google.firebase.appindexing.Indexable.Builder) builder).build();
	}

	@Override
	public void onStop () {

		FirebaseUserActions.getInstance().end(getAction());
		super.onStop();
	}

	/**
	 * Returns true for a logged-in user; otherwise, when redirect is true, it marks needRedirect
	 * and starts StartActivity before returning false.
	 */
	public boolean checkUserLogin(boolean redirect) {

		if (Settings.isUserLogin())
			return true;

		if (redirect) {
			needRedirect = true;
			Base.getInstance().startApplicationActivity("StartActivity");
		}

		return false;
	}

	public void setHistory() {
		// Records this screen's class name and intent extras so History can navigate back to it.
		History.getInstance().add(getClass().getCanonicalName(), getIntent().getExtras());
	}

	protected LanguagePages setLanguages() {
		return setLanguages(true);
	}

	/**
	 * The flag is unused here; the base only invalidates the menu and returns the LanguagePages
	 * singleton for overrides to use.
	 */
	protected LanguagePages setLanguages(boolean actionbar) {

		invalidateOptionsMenu();

		return LanguagePages.getInstance();
	}

	/**
	 * A class rather than an interface, with a no-op default, so callers override OnChange in an
	 * anonymous subclass.
	 */
	public class OnLanguageChangeListener {
		public void OnChange() {}
	}

	public class ActivityLanguages implements Observer {
		/**
		 * Called on every LanguagePages notification until onDestroy removes this observer.
		 */
		private OnLanguageChangeListener handler;
		ActivityLanguages(OnLanguageChangeListener handler) {
			this.handler = handler;
			LanguagePages.getInstance().addObserver(this);
		}

		@Override
		public void update(Observable observable, Object arg) {
			handler.OnChange();
		}

	}

	public void showMessage(String message) {

		// An empty message shows nothing; otherwise the whole text is coloured white in a long
		// snackbar anchored to R.id.content, with an "Action" button that has no listener.
		if (!message.isEmpty()) {

			Spannable text = new SpannableStringBuilder().append(message);

			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
			text.setSpan(colorSpan, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			Snackbar snackbar = Snackbar
				.make(findViewById(R.id.content), text, Snackbar.LENGTH_LONG)
				.setAction("Action", null);

			snackbar.show();
		}
	}

	public void showMessages(String[] messages) {

		// For example {"Saved", "Sent"} shows as "Saved, Sent".
		showMessage(TextUtils.join(", ", messages));
	}

	/**
	 * Shows the progress UI and hides the content.
	 */
	public void showProgress(final boolean showProgress) {

		this.showProgress = showProgress;

		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Visibility is set at once and again when each fade ends, so the final state matches the
		// latest call.
		mContainerView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
		mContainerView.animate().setDuration(shortAnimTime).alpha(
			showProgress ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mContainerView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
			}
		});

		mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		mProgressView.animate().setDuration(shortAnimTime).alpha(
			showProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
			}
		});

		animateProgress();
	}

	/**
	 * Scales the progress view from 0.4 to 0.3 over 500 ms, then after 1000 ms cancels and, while
	 * showProgress stays true, starts again, giving a pulse.
	 */
	private void animateProgress() {

		ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(mProgressView, "scaleX", 0.4f, 0.3f);

		scaleXAnimation.setDuration(500);
		ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(mProgressView, "scaleY", 0.4f, 0.3f);
		scaleYAnimation.setDuration(500);

		final AnimatorSet scaleDown = new AnimatorSet();
		scaleDown.playTogether(scaleXAnimation, scaleYAnimation);
		scaleDown.start();

		new Handler().postDelayed(
			new Runnable() {
				public void run () {
					scaleDown.cancel();
					if (showProgress) {
						animateProgress(); // repeat while progress is shown
					}
				}
			}, 1000);

	}

	public boolean isActionBar () {
		return true;
	}

	public boolean getPermissions(ArrayList<String> permissions) {
		return getPermissions(permissions, null);
	}

	/**
	 * Returns true when every permission is already granted; otherwise requests only the missing
	 * ones and returns false, and the callback runs later only if all of them are granted.
	 */
	public boolean getPermissions(ArrayList<String> permissions, Runnable callback) {

		ArrayList<String> noPermits = new ArrayList<>();
		for (String permission : permissions) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				noPermits.add(permission);
			}
		}

		if (noPermits.size() > 0) {

			grantCallback = callback;
			androidx.core.app.ActivityCompat.requestPermissions(this, noPermits.toArray(new String[0]),
				PERMISSION_REQUEST_CODE);
			return false;
		}

		return true;
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Reads the system status_bar_height dimension; returns 0 when the resource is not found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Today's dates format as a time such as 9:05, dates in the current year as day and short
	 * month, and older ones with a two-digit year added; any exception, including a null date, is
	 * reported and yields "".
	 */
	static public String formatDateAndTime(Date date_created) {

		String result = "";
		try {
			Date now = new Date();
			SimpleDateFormat dateCompareFormat = new SimpleDateFormat ("yyyyMMdd", Locale.getDefault());
			SimpleDateFormat dateReadFormat;
			if (dateCompareFormat.format(date_created).equals(dateCompareFormat.format(now)))
				dateReadFormat = new SimpleDateFormat ("H:mm", Locale.getDefault());
			else {
				Calendar nowCalendar = Calendar.getInstance();
				nowCalendar.setTime(now);
				Calendar createdCalendar = Calendar.getInstance();
				createdCalendar.setTime(date_created);
				if (nowCalendar.get(Calendar.YEAR) == createdCalendar.get(Calendar.YEAR))
					dateReadFormat = new SimpleDateFormat ("d MMM", Locale.getDefault());
				else
					dateReadFormat = new SimpleDateFormat ("d MMM, yy", Locale.getDefault());
			}

			result = dateReadFormat.format(date_created);

		} catch (Exception e) {
			Base.reportCrash(e);
		}

		return result;
	}

	static public String formatDateAndTime(String created) {

		// Expects "yyyy-MM-dd HH:mm:ss"; on a parse failure the null date is passed on and the
		// other overload returns "".
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date_created = null;
		try {
			date_created = dateFormat.parse(created);
		} catch (ParseException e) {
			Base.reportCrash(e);
		}

		return formatDateAndTime(date_created);
	}

}
