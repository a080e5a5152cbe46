package com.obberix.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obberix.app.AnalyticsTrackers;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.LanguagePages;
import com.obberix.application.models.Settings;
import com.obberix.application.models.Slider;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;

/**
 * The app's own Application: the single instance (mInstance), the router that opens screens by
 * name, the configuration read from resources by the subclass, the active module list and crash
 * reporting. The app-specific parts (menus, init, logout, chat, user logo) are abstract hooks.
 */
abstract public class Base extends Application {

	private static final String TAG = "Base";

	/**
	 * Set in onCreate; ApplicationDating.getInstance() casts it to the subclass.
	 */
	public static Base mInstance;

	private String apiUrl = "";
	private String facebookAppId = "";
	private String googleAppId = "";
	private String firebaseSignId = "";
	private String applicationName = "";

	/**
	 * Server modules intersected with getDependencies(); null until first computed.
	 */
	private String[] activeModules;

	/**
	 * The activity in front, registered by BaseActivity in onCreate and onResume.
	 */
	private BaseActivity mActivity;

	public static Base getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Picasso's own provider is not started under every host, so its instance is set here.
		Picasso.setSingletonInstance(new Picasso.Builder(this).build());
	}

	// Hooks implemented by the application

	abstract public void init(MobileResponseHandler handler);

	abstract public void logout();

	abstract public void buildMainMenu(Menu menu, MenuInflater inflater);

	abstract public void refreshMainMenu(Menu menu);

	abstract public void refreshSettingsMenu(Menu menu);

	abstract public void onNavigationItemSelected(MenuItem item, Activity activity);

	abstract public boolean onOptionsItemSelected(int id);

	abstract public Slider getMediaSlider(int viewId, String items, ViewStub viewStub);

	abstract public void beldetroLaunch(Activity activity, int userId);

	abstract public void setUserLogo(ImageView view);

	abstract public String getApplicationPackageName();

	abstract public String[] getDependencies();

	abstract public int getUserId();

	abstract public void reportAppCrash(String message, Exception e);

	abstract public void reportAppCrash(Exception e);

	abstract public void reportAppCrash(String message);

	// Configuration

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}

	public String getGoogleAppId() {
		return googleAppId;
	}

	public void setGoogleAppId(String googleAppId) {
		this.googleAppId = googleAppId;
	}

	public String getFirebaseSignId() {
		return firebaseSignId;
	}

	public void setFirebaseSignId(String firebaseSignId) {
		this.firebaseSignId = firebaseSignId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	// Modules

	/**
	 * Modules that the server enabled (as stored by Settings.saveModules) and that the application
	 * depends on, in the order of getDependencies().
	 */
	public static String[] getActiveModules() {
		Base base = getInstance();
		if (base.activeModules == null) {
			base.setActiveModules();
		}
		return base.activeModules;
	}

	public void setActiveModules() {
		ArrayList<String> modules = new ArrayList<>();
		Set<String> serverModules = Settings.getInstance().getModules();
		if (serverModules != null) {
			for (String module : getDependencies()) {
				if (serverModules.contains(module)) {
					modules.add(module);
				}
			}
		}
		activeModules = modules.toArray(new String[0]);
	}

	// Router

	public void setActivity(BaseActivity activity) {
		mActivity = activity;
	}

	/**
	 * Opens <package>.modules.<module>.<activity> and finishes the current activity.
	 */
	public void startModuleActivity(String module, String activity) {
		startModuleActivity(module, activity, null);
	}

	public void startModuleActivity(String module, String activity, Bundle bundle) {
		startActivity(getApplicationPackageName() + ".modules." + module + "." + activity, bundle);
	}

	/**
	 * Opens <package>.<name>, e.g. com.obberix.app.MainActivity.
	 */
	public void startApplicationActivity(String name) {
		startApplicationActivity(name, null);
	}

	public void startApplicationActivity(String name, Bundle bundle) {
		startActivity(getApplicationPackageName() + "." + name, bundle);
	}

	/**
	 * Opens com.obberix.application.<name>.
	 */
	public void startBaseActivity(String name) {
		startActivity(Base.class.getName().replace(".Base", ".") + name, null);
	}

	/**
	 * Opens the activity with the given canonical class name (History keys) and finishes the
	 * current one, unless that one was marked "no_finish" in its intent.
	 */
	public void startActivity(String className, Bundle bundle) {
		BaseActivity.needFinishOnBackPressed = false;
		if (openActivity(className, bundle) && mActivity != null
			&& !mActivity.getIntent().getBooleanExtra("no_finish", false)) {
			mActivity.finish();
		}
	}

	/**
	 * Keeps the current activity open under the new one; back in the new one then just finishes
	 * it (BaseActivity.onBackPressed).
	 */
	public void startActivityWithoutFinishing(String module, String activity, Bundle bundle) {
		BaseActivity.needFinishOnBackPressed = true;
		openActivity(getApplicationPackageName() + ".modules." + module + "." + activity, bundle);
	}

	private boolean openActivity(String className, Bundle bundle) {
		Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			reportCrash("No activity " + className, e);
			return false;
		}
		Context context = (mActivity != null) ? mActivity : this;
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * Started from the Application there is no activity task to join.
	 */
	@Override
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	// Analytics

	public void trackEvent(String category, String action) {
		Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

	public void trackActivity(String name) {
		Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
		tracker.setScreenName(name);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// Crash reports

	public static void reportCrash(String message) {
		Log.e(TAG, message);
		if (mInstance != null) {
			mInstance.reportAppCrash(message);
		}
	}

	public static void reportCrash(Throwable e) {
		Log.e(TAG, e.toString(), e);
		if (mInstance != null) {
			mInstance.reportAppCrash(asException(e));
		}
	}

	public static void reportCrash(String message, Throwable e) {
		Log.e(TAG, message, e);
		if (mInstance != null) {
			mInstance.reportAppCrash(message, asException(e));
		}
	}

	private static Exception asException(Throwable e) {
		return (e instanceof Exception) ? (Exception) e : new Exception(e);
	}

	// Helpers

	/**
	 * Generic error text for a failed API call, translated when the language texts hold one.
	 */
	public static String[] getApiError() {
		return new String[] {
			LanguagePages.getInstance().get("error_api", "Server error. Please try again later.")
		};
	}

	public static SharedPreferences getApplicationSharedPreferences(String name, int mode) {
		return getInstance().getApplicationContext().getSharedPreferences(name, mode);
	}

	public static int dipToPixels(Context context, float dip) {
		return (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static ByteArrayInputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(format, 100, bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}

	public static Bitmap getBitmapFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * A random number from 0 to max - 1.
	 */
	public static int getRandomInteger(int max) {
		return new Random().nextInt(max);
	}
}
