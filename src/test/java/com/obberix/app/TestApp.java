package com.obberix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.obberix.api.ApiClient;
import com.obberix.app.modules.users.api.UsersApiClient;
import com.obberix.app.modules.users.handlers.UsersResponseHandler;
import com.obberix.application.Base;
import com.obberix.application.BaseActivity;
import com.obberix.application.handlers.MobileResponseHandler;
import com.obberix.application.models.Settings;
import com.obberix.backend.models.BackendManager;
import com.obberix.host.AppHost;
import com.obberix.stub.DatingApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the dating API stand-in on the app's api_url (started in a @BeforeClass,
 * before the app's Application is created), a fresh app for each test, waiting for replies, and
 * following the screens the app opens.
 */
public final class TestApp {

	public static DatingApiServer api;

	/** The app's singletons; Robolectric keeps static fields from one test to the next. */
	private static final String[] SINGLETONS = {
		"com.obberix.api.ApiClient",
		"com.obberix.app.modules.users.api.UsersApiClient",
		"com.obberix.app.modules.users.models.AuthUser",
		"com.obberix.app.modules.countries.api.CountriesApiClient",
		"com.obberix.application.models.Settings",
		"com.obberix.application.models.Language",
		"com.obberix.application.models.Languages",
		"com.obberix.application.models.LanguagePages",
		"com.obberix.application.models.UserTypes",
		"com.obberix.application.models.MainMenu",
		"com.obberix.application.models.Messages",
		"com.obberix.application.models.History",
		"com.obberix.backend.api.BackendApiClient",
		"com.obberix.backend.models.BackendManager",
		"com.squareup.picasso.Picasso",
		// would wait for the end of a message shown by the last test's screen before it shows another
		"com.google.android.material.snackbar.SnackbarManager",
	};

	private TestApp() {
	}

	/** In a @BeforeClass: the stand-in is up before the app's Application starts. */
	public static void startServer() throws Exception {
		api = new DatingApiServer();
		api.start(DatingApiServer.DEFAULT_PORT);
	}

	public static void stopServer() {
		api.stop();
	}

	/**
	 * In an @After of every test class that starts the app: a new process starts without the
	 * singletons (Robolectric gives each test new storage but keeps static fields).
	 */
	public static void forgetApp() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName(name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					if (field.get(null) instanceof BackendManager) {
						((BackendManager) field.get(null)).stop();
					}
					if (field.get(null) instanceof ApiClient) {
						finishCalls((ApiClient) field.get(null));
					}
					field.set(null, null);
				}
			}
		}
		BaseActivity.needFinishOnBackPressed = false;
	}

	/**
	 * Lets the calls still running end now, while their replies go to this test's main looper, which
	 * is then cleared: a reply landing in the next test would sign it in (the last user's data).
	 */
	private static void finishCalls(ApiClient client) throws Exception {
		Field async = ApiClient.class.getDeclaredField("asyncClient");
		async.setAccessible(true);
		ExecutorService pool = ((AsyncHttpClient) async.get(client)).getThreadPool();
		pool.shutdown();
		pool.awaitTermination(30, TimeUnit.SECONDS);
	}

	/** Runs the main looper, where the HTTP client delivers its replies, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("no " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** App start done: the token was had and mobile/init's data stored. */
	public static void started() {
		waitFor("mobile/init", () -> Settings.getInstance().getModules() != null);
	}

	/** Signs in as the app's login does (token, then init). */
	public static void signIn(String email, String password) {
		started();
		UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
			@Override
			public void onSuccess() {
				Base.getInstance().init(new MobileResponseHandler());
			}
		});
		waitFor("sign-in of " + email, Settings::isUserLogin);
	}

	/** Waits until the app opens a screen of this type (passing over others) and shows it. */
	public static <T extends Activity> T opened(Class<T> type) {
		List<Intent> found = new ArrayList<>();
		List<String> others = new ArrayList<>();
		try {
			waitFor(type.getSimpleName(), () -> {
				Intent next;
				while (found.isEmpty() && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (next.getComponent().getClassName().equals(type.getName())) {
						found.add(next);
					} else {
						others.add(next.getComponent().getShortClassName());
					}
				}
				return !found.isEmpty();
			});
		} catch (AssertionError e) {
			throw new AssertionError("no " + type.getSimpleName() + " opened; the app opened " + others);
		}
		return AppHost.show(Robolectric.buildActivity(type, found.get(0))).get();
	}

	/** The row of a list at this position, scrolled into view. */
	public static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The next screen the app opened (without showing it), null for none. */
	public static Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The app's current API token. */
	public static String token() {
		return ApiClient.getInstance().getToken();
	}

	/** Opens a screen by name as Base does and shows it. */
	public static <T extends Activity> T open(Class<T> type) {
		Base.getInstance().startActivity(type.getName(), null);
		return opened(type);
	}

	/** Whether a visible view of the screen shows the text (labels, rows, messages, field errors). */
	public static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	public static boolean shows(View view, String text) {
		if (!view.isShown()) {
			return false;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			if (textView.getText().toString().contains(text) || (textView.getError() != null && textView.getError().toString().contains(text))) {
				return true;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
